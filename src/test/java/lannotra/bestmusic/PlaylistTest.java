/*
 * Exercises the Playlist tab and the player. Tests write tagged or untagged mp3s into App.dir,
 * open the tab through the action bar, and drive rows, long clicks, the play buttons and the seek
 * bar. They check the shadowed MediaPlayer, the service's foreground notification, and the caption
 * and time views. Timing relies on Host.start's 200000 ms duration, so the time texts and track
 * completion follow from that number.
 */
package lannotra.bestmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private MainActivity activity;
	private ListView list;

	/** Starts the app and selects the Playlist tab, as the user would. */
	private void openPlaylist() throws Exception {
		activity = Host.start().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		list = Host.list(activity, 1);
		// The list fills from a background rescan, so this waits for at least one row; a
		// placeholder row counts.
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
	}


	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Passes position as the id too; idle delivers what the click posted.
	 */
	private void tap(int position) {
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playlistListsEveryMp3WithItsTags() throws Exception {
		Host.mp3(new File(App.dir), "a.mp3", "Artist A", "Song A", "Album A");
		Host.mp3(new File(App.dir), "B.MP3", "Artist B", "Song B", "Album B");
		Host.mp3(new File(App.dir), "untagged.Mp3", null, null, null);
		// Extensions match whatever their case, since B.MP3 and untagged.Mp3 are listed while
		// notes.txt is not.
		new File(App.dir, "notes.txt").createNewFile();
		openPlaylist();
		assertEquals(3, list.getAdapter().getCount());
		String rows = "";
		for (int i = 0; i < 3; i++)
			rows += Host.row(list, i) + "\n";
		System.out.print("Playlist:\n" + rows);
		assertTrue(rows.contains("Artist A - Song A / Album A\n"));
		assertTrue(rows.contains("Artist B - Song B / Album B\n"));
		// A file with no tags shows its file name and an empty second line.
		assertTrue(rows.contains("untagged.Mp3 / \n"));

		// Leaving the tab and coming back before the first rescan ends starts two rescans.
		for (int tab : new int[] { 0, 1, 0, 1 })
			activity.getSupportActionBar().setSelectedNavigationItem(tab);
		// Gives both rescans time on their threads; the count of 3 afterwards shows the second
		// rescan did not duplicate rows.
		Thread.sleep(300);
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void rowNameFallsBackToWhicheverTagIsThere() throws Exception {
		Host.mp3(new File(App.dir), "artist.mp3", "Only Artist", null, null);
		Host.mp3(new File(App.dir), "title.mp3", null, "Only Title", "");
		openPlaylist();
		// Scan order is not fixed, so both rows are joined and each text is searched for wherever
		// it lands.
		String rows = Host.row(list, 0) + "\n" + Host.row(list, 1);
		assertTrue(rows.contains("Only Artist / "));
		assertTrue(rows.contains("Only Title / "));
	}

	@Test
	public void emptyFolderShowsPlaceholderThatIgnoresTaps() throws Exception {
		openPlaylist();
		// With no mp3s the adapter still holds one placeholder row.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(Host.row(list, 0).startsWith("No music found - "));
		tap(0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// No data source and no dialog show that both the tap and the long click were ignored.
		assertEquals(null, Host.player.getDataSource());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// A folder that can't be listed: a file stands in its place.
		new File(App.dir).delete();
		new File(App.dir).createNewFile();
		// Switching away and back starts a rescan, which must fall back to the placeholder when
		// the path cannot be listed.
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertTrue(Host.row(list, 0).startsWith("No music found - "));
	}

	private boolean wifiHeld() {
		// Reads PlayerService's private wifiLock by reflection and reports whether it is held.
		return ((WifiManager.WifiLock) ReflectionHelpers.getField(Host.service, "wifiLock")).isHeld();
	}

	@Test
	public void playbackPlaysTappedRowAndMovesAlong() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a half-hour offset shows whether the time texts shift with the zone; finally
		// restores the old default so other tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			playAndMoveAlong();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void playAndMoveAlong() throws Exception {
		File first = Host.mp3(new File(App.dir), "1.mp3", "Band", "One", "LP");
		File second = Host.mp3(new File(App.dir), "2.mp3", "Band", "Two", "LP");
		openPlaylist();
		// Scan order is not fixed, so this finds the row that holds track One.
		int one = Host.row(list, 0).startsWith("Band - One") ? 0 : 1;
		tap(one);
		assertEquals(DataSource.toDataSource(first.getPath()), Host.player.getDataSource());
		Notification notification = shadowOf(Host.service).getLastForegroundNotification();
		assertEquals("Music Player is playing", shadowOf(notification).getContentTitle());
		assertEquals("Band - One (LP)", shadowOf(notification).getContentText());
		SeekBar seekBar = (SeekBar) view(R.id.seekBar);
		assertEquals("Band - One (LP)", ((TextView) view(R.id.text_caption)).getText());
		assertTrue(seekBar.isEnabled());
		// The seek bar range equals the 200000 ms duration set in Host.start.
		assertEquals(200000, seekBar.getMax());
		Host.idleUntil(() -> ((TextView) view(R.id.text_left)).getText().length() > 0);
		assertTrue(((TextView) view(R.id.text_spent)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertTrue(((TextView) view(R.id.text_left)).getText().toString().matches("-\\d\\d:\\d\\d"));

		ToggleButton play = (ToggleButton) view(R.id.button_play);
		play.performClick();
		assertEquals("PAUSED", Host.player.getState().toString());
		// Pausing takes the service out of the foreground; the second click restarts playback.
		assertTrue(shadowOf(Host.service).isForegroundStopped());
		play.performClick();
		assertEquals("STARTED", Host.player.getState().toString());

		// With fromUser true, the player seeks to 50000 ms. The false call then only refreshes the
		// labels: 50000 ms spent shows 00:50, and 200000 - 50000 = 150000 ms left shows -02:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50000, Host.player.getCurrentPositionRaw());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, false);
		assertEquals("00:50", ((TextView) view(R.id.text_spent)).getText().toString());
		assertEquals("-02:30", ((TextView) view(R.id.text_left)).getText().toString());

		// Next from row 0, or previous when track One sits at row 1, both land on track Two.
		view(one == 0 ? R.id.button_next : R.id.button_prev).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(second.getPath()), Host.player.getDataSource());
		assertEquals("Band - Two (LP)", ((TextView) view(R.id.text_caption)).getText());

		// The system stops the service while the track plays.
		assertTrue(wifiHeld());
		// Calling onDestroy directly and waiting over a second shows that the Wi-Fi lock is
		// released and that no background thread crashed meanwhile.
		Host.service.onDestroy();
		Thread.sleep(1100);
		assertFalse(wifiHeld());
		assertEquals("[]", Host.crashes.toString());
	}

	@Test
	public void unreadableTrackPlaysNothingAndNextTapPlays() throws Exception {
		File gone = Host.mp3(new File(App.dir), "1.mp3", "Band", "Gone", null);
		File kept = Host.mp3(new File(App.dir), "2.mp3", "Band", "Kept", null);
		openPlaylist();
		// Setting that path as the data source now throws IOException, as a missing file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()),
				new IOException("No such file"));
		int row = Host.row(list, 0).startsWith("Band - Gone") ? 0 : 1;
		tap(row);
		// The player stays IDLE after the failure, and the tap on the other row below still plays.
		assertEquals("IDLE", Host.player.getState().toString());
		tap(1 - row);
		assertEquals(DataSource.toDataSource(kept.getPath()), Host.player.getDataSource());
		assertEquals("STARTED", Host.player.getState().toString());
	}

	@Test
	public void playerButtonsDoNothingWhileTheServiceIsNotBound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Binding fails, so the activity runs with no service; the buttons must do nothing and the
		// play toggle stays unchecked.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlayerService.class));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.button_prev, R.id.button_play, R.id.button_next })
			view(id).performClick();
		assertFalse(((ToggleButton) view(R.id.button_play)).isChecked());
	}

	@Test
	public void endsOfTheListDisableButtonsAndStopPlayback() throws Exception {
		Host.mp3(new File(App.dir), "1.mp3", "Band", "One", null);
		Host.mp3(new File(App.dir), "2.mp3", "Band", "Two", null);
		openPlaylist();
		tap(0);
		// Prev is disabled on the first row and Next on the last.
		assertFalse(view(R.id.button_prev).isEnabled());
		assertTrue(view(R.id.button_next).isEnabled());
		String last = Host.row(list, 1);
		// The first track completes, the last one starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200001));
		// The caption equals the row's first line, the part before " / ".
		assertEquals(last.substring(0, last.indexOf(" / ")),
				((TextView) view(R.id.text_caption)).getText());
		assertTrue(view(R.id.button_prev).isEnabled());
		assertFalse(view(R.id.button_next).isEnabled());
		// After the last track nothing starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200001));
		// The player is left in the completed state, and the Wi-Fi lock has been released.
		assertEquals("PLAYBACK_COMPLETED", Host.player.getState().toString());
		assertFalse(wifiHeld());
	}

	@Test
	public void deleteAsksAndRemovesFileAndRowOnlyOnOk() throws Exception {
		File a = Host.mp3(new File(App.dir), "a.mp3", "A", "A", null);
		File b = Host.mp3(new File(App.dir), "b.mp3", "B", "B", null);
		openPlaylist();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this track?", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel keeps both files and both rows.
		assertTrue(a.exists() && b.exists());
		assertEquals(2, list.getAdapter().getCount());

		String kept = Host.row(list, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one of the two files is gone, and the remaining row is the one that was second
		// before.
		assertTrue(a.exists() != b.exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(kept, Host.row(list, 0));
	}
}
