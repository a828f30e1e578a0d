/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev666623.app682680;

import android.widget.Toast;

final class RadioRunnable18 implements Runnable {
	
		private final Radio191277 radio;
		
		RadioRunnable18(final Radio191277 radio) {
			this.radio = radio;
		}
		
		@Override
		public void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 
						   Toast.LENGTH_LONG).show();
		}
	}
