/*
 * Runs searches against a local SiteServer whose temporary folder holds the mp3s to find. It
 * checks the Search tab and its rows, paging as rows are drawn, re-fetching of a failed page, the
 * empty result, and survival across recreation. searches counts the index.php requests the site
 * received, one per result page fetched.
 */
package lannotra.bestmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import beemp3.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private File folder;
	private SiteServer site;
	private ActivityController<MainActivity> app;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("site").toFile();
		site = Host.site(folder);
		app = Host.start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		site.stop();
	}


	/**
	 * Counts while holding the list's own lock, so the stream sees a consistent list while the
	 * site may still be appending to it.
	 */
	private int searches() {
		synchronized (site.requests) {
			return (int) site.requests.stream().filter(r -> r.startsWith("/index.php")).count();
		}
	}

	@Test
	public void searchAddsSelectedTabWithHitsAndNewSearchReplacesThem() throws Exception {
		Host.mp3(folder, "Blue Moon.mp3", null, null, null);
		Host.mp3(folder, "Blue Sky.mp3", null, null, null);
		Host.mp3(folder, "Red Sun.mp3", null, null, null);
		ListView list = Host.search(app.get(), "blue");
		ActionBar bar = app.get().getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Search", bar.getTabAt(2).getText());
		assertEquals(2, bar.getSelectedNavigationIndex());
		System.out.println("blue: " + Host.row(list, 0) + ", " + Host.row(list, 1));
		assertEquals(2, list.getAdapter().getCount());
		// Each row shows the title and the length the site reports, 0:01 for the short files
		// Host.mp3 writes.
		assertEquals("Blue Moon  / 0:01", Host.row(list, 0));
		assertEquals("Blue Sky  / 0:01", Host.row(list, 1));

		// A new search reuses the Search tab instead of adding a fourth, and matching ignores
		// case.
		list = Host.search(app.get(), "SUN");
		System.out.println("SUN: " + Host.row(list, 0));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Red Sun  / 0:01", Host.row(list, 0));
		assertEquals(3, bar.getTabCount());
	}

	@Test
	public void drawingNearTheEndLoadsNextPageUntilTheLast() throws Exception {
		// 45 tracks numbered 10 to 54, so every name has two digits.
		for (int i = 10; i < 55; i++)
			Host.mp3(folder, "track " + i + ".mp3", null, null, null);
		ListView list = Host.search(app.get(), "track");
		// Drawing row 4 of the first 20 requests the next page. Two pages hold 40 rows, so row 20
		// is track 30.
		list.getAdapter().getView(4, null, list);
		Host.idleUntil(() -> list.getAdapter().getCount() == 40);
		assertEquals("track 30  / 0:01", Host.row(list, 20));
		list.getAdapter().getView(24, null, list);
		Host.idleUntil(() -> list.getAdapter().getCount() == 45);
		// Page three brought the last 5 rows. Drawing near its end sends a fourth request, which
		// finds no more; drawing again afterwards sends none, so the count stays 45 rows and 4
		// searches.
		list.getAdapter().getView(29, null, list);
		Host.idleUntil(() -> searches() == 4);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		list.getAdapter().getView(29, null, list);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45, list.getAdapter().getCount());
		assertEquals(4, searches());
	}

	@Test
	public void pageThatFailedToLoadIsFetchedAgain() throws Exception {
		for (int i = 10; i < 34; i++)
			Host.mp3(folder, "track " + i + ".mp3", null, null, null);
		// The site breaks off while it serves page 2, which holds this file.
		Files.write(new File(folder, "track 34.mp3").toPath(), "not an mp3".getBytes());
		ListView list = Host.search(app.get(), "track");
		list.getAdapter().getView(4, null, list);
		Host.idleUntil(() -> searches() >= 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The broken page added nothing, leaving the 20 rows of page one.
		assertEquals(20, list.getAdapter().getCount());

		// With the file valid again, drawing re-requests page two, which now brings the 5
		// remaining rows.
		Host.mp3(folder, "track 34.mp3", null, null, null);
		list.getAdapter().getView(4, null, list);
		Host.idleUntil(() -> list.getAdapter().getCount() == 25);
	}

	@Test
	public void noHitShowsOneRowThatIgnoresTaps() throws Exception {
		Host.mp3(folder, "Blue Moon.mp3", null, null, null);
		ListView list = Host.search(app.get(), "nothing here");
		assertEquals(1, list.getAdapter().getCount());
		// The placeholder row quotes the query, and tapping it must not send a download request to
		// the site.
		assertEquals("Nothing found for \"nothing here\" / ", Host.row(list, 0));
		list.performItemClick(null, 0, 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(site.requests.toString().contains("download.php"));
	}

	@Test
	public void recreationBringsBackSearchTabSelectionAndRows() throws Exception {
		Host.mp3(folder, "Blue Moon.mp3", null, null, null);
		Host.search(app.get(), "moon");
		// Recreation keeps the third tab, its selection and the rows of the last search.
		app.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = app.get().getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals(2, bar.getSelectedNavigationIndex());
		ListView list = Host.list(app.get(), 2);
		Host.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals("Blue Moon  / 0:01", Host.row(list, 0));
	}
}
