package com.mivorio.dev666623.app682680;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio191282 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio191282 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with empty metadata fields and does not wait
        // for a lookup result.
        this.radio.removeDialog(3);
        this.radio.cancelTrackInfoTimeout();
        this.radio.updateTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoText();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
