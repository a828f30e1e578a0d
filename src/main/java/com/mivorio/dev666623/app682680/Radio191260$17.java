package com.mivorio.dev666623.app682680;

/**
 * Closes dialog 3 and shows a toast that the item's track info could not be fetched.
 */
final class Radio191260$17 implements Runnable {
    final Radio191260 radio;
    final AudioItem item;

    Radio191260$17(Radio191260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.showToast(this.radio.getString(R.string.unable_to_get_track_info, this.item.title));
    }
}
