/*
 * Track-load listener bound to one Radio191266 and one AudioItem: a loaded TrackInfo2 is passed on
 * together with the item to Radio191266.access$3100, while most errors are ignored.
 */
package com.mivorio.dev666623.app682680;

    final class Radio191266$15
            implements StreamInfoTask.TrackLoadListener
    {

        final Radio191266 radio;
        final AudioItem item;

        @Override
        public final void onTrackLoaded(TrackInfo2 trackinfo2)
        {
            Radio191266.access$3100(radio, item, trackinfo2);
        }

        @Override
        public final void onError(String html, int code)
        {
            switch(code)
            {
                default:
                    return;

                // Only codes -3 and -1 keep the returned HTML in radio.lastBadHtml; any other code
                // returns without storing anything.
                case -3: 
                case -1: 
                    radio.lastBadHtml = html;
                    break;
            }
        }

        Radio191266$15(Radio191266 radio, AudioItem audioitem)
        {
            this.radio = radio;
            item = audioitem;
        }
}
