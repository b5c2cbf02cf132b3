/*
 * Callbacks through which PlayerService pushes track titles, durations and elapsed/remaining times
 * to a screen, which also supplies the seek bar.
 */
package lannotra.bestmusic;

import android.widget.SeekBar;

public interface PlayerStatusReceiver {
	void onPlayerStart(int initialDuration);

	void onPlayerStatusChanged(String timeSpent, String timeLeft,
			int seekBarProgress, boolean playing);

	void onPlayerNextTrack(String title, boolean hasNext, boolean hasPrev);
	
	SeekBar getSeekBar();
}
