/*
 * Listener bound to one Radio191275 and one AudioItem: a loaded track info is handed with the item
 * to Radio191275.access$3100, and on error the message string is kept in lastBadHtml only for
 * codes -3 and -1, any other code being ignored.
 */
package com.mivorio.dev666623.app682680;

final class Radio191275$15 implements TrackInfoLoader.TrackLoadListener
{
    final  Radio191275 this$0;
    final AudioItem item;

     Radio191275$15(Radio191275 radio191275, AudioItem audioitem)
    {
        this.this$0 = radio191275;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        Radio191275.access$3100(this$0, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        }
    }
}
