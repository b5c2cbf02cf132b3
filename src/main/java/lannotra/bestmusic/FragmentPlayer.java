/*
 * Shows the current track's caption, elapsed and remaining time, a seek bar, and play, previous
 * and next buttons for PlayerService. While resumed, it binds with flag 0, so it attaches only to
 * a service that is already running, and it registers itself as the service's
 * PlayerStatusReceiver. The service then pushes times, position, track changes and duration
 * through those callbacks, and clicks go back to the service through the controller.
 */
package lannotra.bestmusic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Player controls. They act only through the service binder, which is set once the connection
 * completes; until then they do nothing.
 */
public class FragmentPlayer extends SherlockFragment implements
		View.OnClickListener, ServiceConnection, PlayerStatusReceiver {
	private TextView caption;
	private TextView spent;
	private TextView left;
	private SeekBar seekBar;
	private ToggleButton play;
	private Button prev;
	private Button next;

	private Intent playerIntent;
	private PlayerService.PlayerController controller;
	private SherlockFragmentActivity activity;

	public FragmentPlayer() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The retained instance keeps controller across configuration changes; the views are
		// looked up again in onViewCreated.
		setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_player, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		activity = getSherlockActivity();
		playerIntent = new Intent(activity, PlayerService.class);
		play = (ToggleButton) view.findViewById(R.id.button_play);
		play.setOnClickListener(this);
		prev = (Button) view.findViewById(R.id.button_prev);
		prev.setOnClickListener(this);
		next = (Button) view.findViewById(R.id.button_next);
		next.setOnClickListener(this);
		caption = (TextView) view.findViewById(R.id.text_caption);
		spent = (TextView) view.findViewById(R.id.text_spent);
		left = (TextView) view.findViewById(R.id.text_left);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// Seeking stays disabled until onPlayerStart supplies a duration.
		seekBar.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_prev:
			if (controller != null)
				controller.prev();
			break;
		case R.id.button_play:
			// If there is no controller or the player cannot pause, the click has already flipped
			// the toggle, so toggling again restores its checked state.
			if (controller != null && controller.canPause()) {
				if (controller.isPlaying()) {
					controller.pause();
				} else {
					controller.start();
				}
			} else {
				play.toggle();
			}
			break;
		case R.id.button_next:
			if (controller != null)
				controller.next();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Bound here and unbound in onPause, so the two calls must stay paired; status callbacks
		// arrive only while resumed.
		activity.bindService(playerIntent, this, 0);
	}

	@Override
	public void onPause() {
		activity.unbindService(this);
		super.onPause();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		controller = (PlayerService.PlayerController) service;
		// Registering here is what starts status updates to this fragment.
		controller.setPlayerStatusReceiver(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	}

	@Override
	public void onPlayerStatusChanged(String spentTime, String leftTime,
			int pos, boolean playing) {
		spent.setText(spentTime);
		left.setText(leftTime);
		// pos uses the same scale as the maximum that onPlayerStart sets from the track duration.
		seekBar.setProgress(pos);
		play.setChecked(playing);
	}

	@Override
	public void onPlayerNextTrack(String caption, boolean next, boolean prev) {
		this.caption.setText(caption);
		// A new track disables seeking until onPlayerStart enables it; next and prev set whether
		// those buttons can be pressed.
		seekBar.setEnabled(false);
		this.next.setEnabled(next);
		this.prev.setEnabled(prev);
	}

	@Override
	public void onPlayerStart(int duration) {
		seekBar.setEnabled(true);
		seekBar.setProgress(0);
		// For the new track, the bar is reset to zero and its range becomes 0 to duration.
		seekBar.setMax(duration);
	}

	@Override
	public SeekBar getSeekBar() {
		return seekBar;
	}
}
