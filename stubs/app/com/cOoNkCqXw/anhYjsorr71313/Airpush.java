/*
 * Stand-in for the Airpush ad SDK, which is not rebuilt: no ads, no network; it only logs what
 * the app asks of it.
 */
package com.cOoNkCqXw.anhYjsorr71313;

import android.content.Context;
import android.util.Log;

public class Airpush {
	public Airpush(Context context) {
	}

	public void startAppWall() {
		Log.i("Airpush", "startAppWall");
	}
}
