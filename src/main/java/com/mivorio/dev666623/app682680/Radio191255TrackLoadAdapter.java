/*
 * Forwards a loaded track, with its item, to the owner's showTrackInfo. On error, codes -3 and -1
 * store the passed text in lastBadHtml; other codes match no case and change nothing.
 */
package com.mivorio.dev666623.app682680;

final class Radio191255TrackLoadAdapter implements StreamInfoTask.TrackLoadListener { 
	
	final Radio191255 radio;
	final AudioItem item;

    Radio191255TrackLoadAdapter(Radio191255 owner, AudioItem items) { 
    	this.radio = owner;
    	this.item = items;
    }

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int errorType) {
		switch (errorType){
			case -3 :
			case -1 :
				radio.lastBadHtml = badHtml;
				break;		
		}
		
	}      
}
