/*
 * Shoutcast track-info callback bound to a Radio191272 and an AudioItem: it forwards results to
 * radio.showTrackInfo, and on failure codes -3 and -1 it keeps the returned html in
 * radio.lastBadHtml, ignoring other codes.
 */
package com.mivorio.dev666623.app682680;

final class Radio191272$15 implements TrackInfoShoutcast.Callback
{
    
    final Radio191272 radio;
    final AudioItem item;
    
    Radio191272$15(Radio191272 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onFailure(String html, int i) {
        switch (i) {
        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            break;
        default: 
            break;
        }
    }
}
