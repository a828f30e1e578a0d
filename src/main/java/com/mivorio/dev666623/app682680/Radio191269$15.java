/*
 * Forwards the result of loading one track: a loaded TrackInfo2 goes to Radio191269.access$3100
 * along with the AudioItem captured at construction, and some errors keep the returned HTML on the
 * Radio191269 instance.
 */
package com.mivorio.dev666623.app682680;

final class Radio191269$15 implements TrackLoader.TrackLoadListener {
    final /* synthetic */ Radio191269 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio191269$15(Radio191269 radio191269, AudioItem item) {
        this.this$0 = radio191269;
        this.val$audioItem = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 loadedInfo) {
        Radio191269.access$3100(this.this$0, this.val$audioItem, loadedInfo);
    }

    @Override
    public final void onError(String html, int networkError) {
        // Only error codes -1 and -3 store the HTML in lastBadHtml; any other code leaves it
        // unchanged.
        if (networkError != -3) {
            if (networkError == -1) {
                this.this$0.lastBadHtml = html;
                return;
            }
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
