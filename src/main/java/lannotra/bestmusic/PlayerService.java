/*
 * Plays Playlist tracks through one MediaPlayer and exposes control through the PlayerController
 * binder that onBind returns. controller.init sets the data source and prepares asynchronously.
 * onPrepared then starts playback as a foreground service, informs the PlayerStatusReceiver and
 * starts a thread that moves the seek bar once a second. Seek bar changes come back through
 * onProgressChanged, which seeks on user drags and reports elapsed and remaining time. The init
 * and preparing flags, shared by these methods, mark a loaded track and a pending prepare. The
 * receiver setters must run first: setPlaylistReceiver creates the playlist and
 * setPlayerStatusReceiver supplies the seek bar.
 */
package lannotra.bestmusic;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.MediaController;
import android.widget.SeekBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PlayerService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	private PlayerController controller;
	/**
	 * True from onPrepared until the next track resets the player or the service is destroyed; it
	 * gates pausing, seek bar refreshes and status reports.
	 */
	private boolean init = false;
	/**
	 * True from init until onPrepared; while it is set, further init calls do nothing.
	 */
	private boolean preparing = false;

	private MediaPlayer currentPlayer;
	private int currentTrack;
	private TrackDescriptor currentTrackDescriptor;

	private Playlist playlist;
	/**
	 * The newest refresh thread; older threads exit once they see this field has changed.
	 */
	private Thread updatePlayerView;
	private PlayerStatusReceiver playerStatusReceiver;
	private TrackDescriptorReceiver playlistReceiver;
	private TrackDescriptorReceiver searchResultsReceiver;
	private final String TAG = "PlayerService";
	private SearchResults searchResults;
	private SeekBar seekBar;
	private WifiManager.WifiLock wifiLock;

	@Override
	public void onCreate() {
		Log.i(TAG, "Created");
		// One player is reused for every track and reset between tracks.
		currentPlayer = new MediaPlayer();
		currentPlayer.setOnPreparedListener(this);
		currentPlayer.setOnCompletionListener(this);
		currentPlayer.setOnSeekCompleteListener(this);

		// A partial wake lock keeps the CPU running for playback with the screen off. The wifi
		// lock is acquired in start and released in pause, after the last track and on destroy;
		// it is not counted, so one release undoes any number of starts.
		currentPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		wifiLock.setReferenceCounted(false);

		controller = new PlayerController();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroyed");
		// The refresh thread reads the player, so it ends before the player is released.
		init = false;
		if (updatePlayerView != null)
			try {
				updatePlayerView.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		wifiLock.release();
		currentPlayer.release();
		currentPlayer = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same controller object.
		return controller;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The flag is set before start, so canPause and the refresh thread see a loaded track.
		init = true;
		// start needs currentTrackDescriptor, which init set before preparing.
		controller.start();

		onPlayerStart();

		// refreshes the seek bar once a second while a track is loaded
		updatePlayerView = new Thread(new Runnable() {
			@Override
			public void run() {
				// This needs seekBar from setPlayerStatusReceiver before the first prepare
				// completes. A newer track's thread takes over from this one.
				while (init && updatePlayerView == Thread.currentThread()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A thread that was replaced or stopped while asleep leaves the player alone.
					if (init && updatePlayerView == Thread.currentThread())
						seekBar.setProgress(currentPlayer.getCurrentPosition());
				}
			}
		});
		updatePlayerView.start();
		// The flag is cleared only now, so init calls made while a prepare is pending are dropped.
		preparing = false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	public class PlayerController extends Binder implements MediaController.MediaPlayerControl {
		@Override
		public boolean canPause() {
			return init;
		}

		@Override
		public boolean canSeekBackward() {
			return currentTrack != 0;
		}

		@Override
		public boolean canSeekForward() {
			// With a playlist of 5, tracks 0 to 3 have a next track and track 4 does not.
			return currentTrack != playlist.size() - 1;
		}

		@Override
		public int getAudioSessionId() {
			return currentPlayer.getAudioSessionId();
		}

		@Override
		public int getBufferPercentage() {
			return 0;
		}

		@Override
		public int getCurrentPosition() {
			return currentPlayer.getCurrentPosition();

		}

		@Override
		public int getDuration() {
			return currentPlayer.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return currentPlayer.isPlaying();
		}

		@Override
		public void pause() {
			currentPlayer.pause();
			// Passing true also removes the notification posted by start.
			stopForeground(true);
			wifiLock.release();
		}

		@Override
		public void seekTo(int pos) {
			currentPlayer.seekTo(pos);
		}

		@Override
		public void start() {
			currentPlayer.start();

			CharSequence contentTitle = getResources().getString(
					R.string.app_name) + " is playing";
			CharSequence contentText = currentTrackDescriptor.toString();

			Notification notification = new NotificationCompat.Builder(
					PlayerService.this)
					.setTicker(contentTitle)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(
							PendingIntent.getActivity(PlayerService.this, 0,
									new Intent(PlayerService.this,
											MainActivity.class), 0)).build();
			// Id 1 is reused, so each start replaces the same notification instead of adding one.
			startForeground(1, notification);
			wifiLock.acquire();
		}

		/**
		 * pos must be an index within the playlist, because playlist.get is called with it
		 * directly.
		 */
		public void init(int pos) {
			if (preparing)
				return;
			preparing = true;
			if (init) {
				// reset returns a prepared player to idle so a new data source can be set.
				currentPlayer.reset();
				init = false;
			}

			currentTrack = pos;
			currentTrackDescriptor = playlist.get(currentTrack);
			// The screen shows the new title and the next/previous availability before loading
			// begins.
			onPlayerNextTrack();
			try {
				currentPlayer.setDataSource(playlist.get(currentTrack).getUrl());
				// prepareAsync returns at once; playback continues in onPrepared.
				currentPlayer.prepareAsync();
				return;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only if setDataSource threw: the error is logged and the next init is taken.
			preparing = false;
		}

		public void setPlayerStatusReceiver(PlayerStatusReceiver receiver) {
			playerStatusReceiver = receiver;
			seekBar = playerStatusReceiver.getSeekBar();
			seekBar.setOnSeekBarChangeListener(PlayerService.this);
			// A screen that attaches while a track is loaded is sent the current title and
			// duration straight away.
			if (init) {
				onPlayerNextTrack();
				onPlayerStart();
			}
		}

		public void setSearchResultsReceiver(TrackDescriptorReceiver receiver) {
			// A search already running switches to the new receiver, and later searches use it
			// too.
			if (searchResults != null)
				searchResults.setReceiver(receiver);
			searchResultsReceiver = receiver;
		}

		public void setPlaylistReceiver(TrackDescriptorReceiver receiver) {
			playlistReceiver = receiver;
			// The first call creates the playlist; later calls make it rescan for the new
			// receiver.
			if (playlist != null)
				playlist.setReceiver(receiver);
			else
				playlist = new Playlist(receiver);
		}

		public void next() {
			// next and prev act only while a track is loaded, and they rely on the caller having
			// checked canSeekForward or canSeekBackward.
			if (init)
				init(currentTrack + 1);
		}

		public void prev() {
			if (init)
				init(currentTrack - 1);
		}

		public void search(String query) {
			// A new query cancels the previous search before replacing it.
			if (searchResults != null)
				searchResults.cancel();
			if (searchResultsReceiver != null)
				searchResults = new SearchResults(query, searchResultsReceiver);
			else
				searchResults = new SearchResults(query);

		}

		public int getCurrentTrack() {
			// Integer.MIN_VALUE signals that no track is loaded.
			return (init) ? currentTrack : Integer.MIN_VALUE;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback advances automatically through the playlist; after the last track only the wifi
		// lock is released.
		if (controller.canSeekForward())
			controller.init(currentTrack + 1);
		else
			wifiLock.release();
	}

	public void onPlayerStart() {
		playerStatusReceiver.onPlayerStart(currentPlayer.getDuration());
	}

	public void onPlayerNextTrack() {
		// The report is skipped when currentTrack lies past the end, for example while a rescan
		// has emptied the list.
		if (currentTrack < playlist.size()) {
			playerStatusReceiver.onPlayerNextTrack(playlist.get(currentTrack)
					.toString(), controller.canSeekForward(),
					controller.canSeekBackward());
			if (playlistReceiver != null)
				((PlaylistAdapter) playlistReceiver).setPlaying(currentTrack);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The refresh thread's setProgress also lands here with fromUser false, so status is
		// reported about once a second; only drags seek the player.
		if (init) {
			if (fromUser)
				currentPlayer.seekTo(progress);
			// Positions in ms are shown as minutes:seconds in UTC, so 75000 of 200000 gives
			// "01:15" and "-02:05" in any zone. Minutes wrap after an hour.
			SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss",
					Locale.US);
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			int current = currentPlayer.getCurrentPosition();
			int total = currentPlayer.getDuration();
			Date time = new Date();
			time.setTime(current);
			String spent = timeFormat.format(time);
			time.setTime(total - current);
			String left = "-" + timeFormat.format(time);
			playerStatusReceiver.onPlayerStatusChanged(spent, left, progress,
				currentPlayer.isPlaying());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
