/*
 * Handles FIREZOOM messages from RadarActivity by animating its static map to animateLat and
 * animateLon, then running callZoom; FIREZOOM must match RadarActivity's value.
 */
package com.raltavia.predatorfree;

import android.os.Handler;
import android.os.Message;

class SplashHandler extends Handler {
	public static final int FIREZOOM = 0;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case FIREZOOM:

			Runnable runZoom = new Runnable() {
				public void run() {
					RadarActivity.callZoom();
				}
			};

			RadarActivity.map.getController().animateTo(
					RadarActivity.getPoint(RadarActivity.animateLat,
							RadarActivity.animateLon), runZoom);

			break;
		}

		super.handleMessage(msg);
	}
}
