/*
 * Shared test helpers. start resets the crash log, fakes MediaPlayer durations, binds a ready
 * PlayerService and launches MainActivity. mp3 and site build music files and serve them from a
 * local SiteServer, which the app reaches through the HTTP proxy properties. list, row and search
 * reach into the pager's fragments, and idleUntil drains the main looper while background threads
 * work. service, player and crashes are static, so each start overwrites them for the test that
 * called it.
 */
package lannotra.bestmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import beemp3.SiteServer;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Does the host's part that Robolectric leaves out: creates PlayerService and hands its binder to
 * every bindService, as Android would, before MainActivity starts.
 */
class Host {
	/**
	 * The service built by the latest start; tests read its foreground notification and its fields
	 * through it.
	 */
	static PlayerService service;
	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener in start.
	 */
	static ShadowMediaPlayer player;
	/** What ended the app's own threads, which on Android would crash the app. */
	static final List<Throwable> crashes = new Vector<Throwable>();

	static ActivityController<MainActivity> start() {
		crashes.clear();
		// Installed on every start, so an uncaught exception on a background thread lands in
		// crashes instead of ending the run; tests expect crashes to print as [].
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		Application app = RuntimeEnvironment.getApplication();
		// Every data source reports a 200000 ms duration. PlaylistTest reads this as the seek bar
		// maximum and as the time one track takes to complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// The service is created before the activity and its binder is registered for the
		// PlayerService intent, so the activity's bindService during setup receives it.
		service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), service.onBind(null));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Writes an .mp3 of a few silent MPEG frames into dir, with an ID3v2 tag unless all three
	 * values are null.
	 */
	static File mp3(File dir, String name, String artist, String title, String album)
			throws Exception {
		dir.mkdirs();
		// The raw frames are written next to dir, not inside it, so a scan of dir never meets the
		// unfinished file; they are renamed or tagged into dir afterwards.
		File raw = new File(dir.getParentFile(), name + ".raw");
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		try (FileOutputStream out = new FileOutputStream(raw)) {
			for (int i = 0; i < 40; i++)
				out.write(frame);
		}
		File file = new File(dir, name);
		if (artist == null && title == null && album == null)
			return raw.renameTo(file) ? file : null;
		Mp3File mp3 = new Mp3File(raw);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist(artist);
		tag.setTitle(title);
		tag.setAlbum(album);
		mp3.setId3v2Tag(tag);
		// Writes the tagged copy to file, then deletes the untagged raw file.
		mp3.save(file.getPath());
		raw.delete();
		return file;
	}

	/** The list of the pager's page at this position: 1 the playlist, 2 the search. */
	static ListView list(MainActivity activity, int position) {
		// Finds the page by the tag FragmentPagerAdapter gives it, android:switcher:<pager
		// id>:<position>, so that page's fragment must already exist.
		return (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView()
				.findViewById(R.id.list);
	}

	/** A row as the list draws it: its two lines, with " / " between them. */
	static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + " / "
				+ ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	/** Starts the replacement of the music site on a free port and points the app's HTTP at it. */
	static SiteServer site(File folder) throws IOException {
		// Port 0 takes any free port. The proxy properties send plain HTTP through the server, so
		// the app's requests for the site's host name reach it.
		SiteServer site = new SiteServer(folder, 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		return site;
	}

	/** Submits a query in the action bar and waits for the Search tab's first rows. */
	static ListView search(MainActivity activity, String query) throws Exception {
		activity.onQueryTextSubmit(query);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = list(activity, 2);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		idleUntil(condition, 10000);
	}

	/**
	 * Polls condition every 20 ms, running posted main-looper tasks between checks so results
	 * handed back from background threads get delivered. The limit is measured in wall time, not
	 * looper time, and running out throws AssertionError. A last idle after success runs anything
	 * posted together with the change.
	 */
	static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
