/*
 * Drives the app's download flow against a local SiteServer that serves two mp3s. Each test taps a
 * search row, answers or skips the captcha dialog, then inspects the requests queued in the
 * DownloadManager shadow and the latest toast. setUp writes the files, starts the site, starts the
 * app through Host and searches for "blue", so every test begins on the Search tab with both rows.
 * tearDown stops the site and waits out the app's delayed status check.
 */
package lannotra.bestmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import beemp3.SiteServer;

/**
 * The site's ids make "Blue Moon.mp3" a page of the get.php form and "Blue Rain.mp3" one that
 * names the link itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private File folder;
	private SiteServer site;
	private ActivityController<MainActivity> app;
	private MainActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("site").toFile();
		Host.mp3(folder, "Blue Moon.mp3", null, null, null);
		Host.mp3(folder, "Blue Rain.mp3", null, null, null);
		site = Host.site(folder);
		app = Host.start();
		activity = app.get();
		shadowOf(Looper.getMainLooper()).idle();
		list = Host.search(activity, "blue");
	}

	@After
	public void tearDown() throws Exception {
		site.stop();
		// Lets the app's status check, 5 s after each request, run before the next test.
		Thread.sleep(5500);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/**
	 * Returns the n-th queued request counting from 0. It scans ids upward from 0 and skips ids
	 * with no request, such as removed ones; for n 1 it returns the second non-null request it
	 * meets. Callers first wait for the request count, so that request exists.
	 */
	private DownloadManager.Request request(int n) {
		DownloadManager.Request found = null;
		for (long id = 0; n >= 0; id++)
			if ((found = downloads().getRequest(id)) != null)
				n--;
		return found;
	}

	/**
	 * Taps a row, passing row as both position and id. It waits until the latest dialog differs
	 * from the one before, so a dialog left from an earlier tap is not taken for the new captcha.
	 */
	private AlertDialog tapForCaptcha(int row) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.performItemClick(null, row, row);
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(AlertDialog dialog, String code) {
		((EditText) dialog.findViewById(R.id.captcha_answer)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the code the site holds for the session named by the app's stored PHPSESSID cookie, so
	 * answer can submit the right value without reading the picture.
	 */
	private String code() {
		return site.session(App.cookies.get("PHPSESSID")).code;
	}

	private void assertRequest(int n, String name) {
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(request(n));
		// The URL is the site's files path with spaces escaped as %20, and the destination is the
		// same name inside App.dir; for "Blue Rain.mp3" the URI ends in files/Blue%20Rain.mp3.
		assertEquals(Uri.parse("http://m.beemp3.com/files/" + name.replace(" ", "%20")),
				request.getUri());
		assertEquals(Uri.fromFile(new File(App.dir, name)), request.getDestination());
		assertEquals("audio/mpeg", request.getMimeType());
	}

	@Test
	public void rightCaptchaCodeDownloadsIntoTheAppFolder() throws Exception {
		AlertDialog dialog = tapForCaptcha(1);
		assertTrue(dialog.isShowing());
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) dialog
				.findViewById(R.id.captcha)).getDrawable();
		// The dialog must show a decoded bitmap, here 120 pixels wide, not an empty image view.
		assertEquals(120, picture.getBitmap().getWidth());
		answer(dialog, code());
		Host.idleUntil(() -> downloads().getRequestCount() == 1);
		assertRequest(0, "Blue Rain.mp3");
		assertEquals("Download started, see the notification bar", ShadowToast.getTextOfLatestToast());
		System.out.println("Request: " + ((ShadowDownloadManager.ShadowRequest) Shadow
				.extract(request(0))).getUri());

		// The user removes the download before its status check; the check then ends quietly.
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Removes ids from 0 upward until the shadow holds no requests, whatever ids the queue
		// gave out.
		for (long id = 0; downloads().getRequestCount() > 0; id++)
			dm.remove(id);
		// Waits past the 5 s delay of the status check, then advances the looper clock so anything
		// it posted also runs.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// Passes once no live thread has code of Downloader or its nested classes on its stack. An
		// exception on such a thread would have been caught by Host's handler and listed in
		// crashes.
		Host.idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays
				.stream(stack).anyMatch(f -> f.getClassName().startsWith(Downloader.class.getName()))),
				1000);
		assertEquals("[]", Host.crashes.toString());
	}

	@Test
	public void laterDownloadOfTheSessionSkipsCaptchaAndReadsGetPhpForm() throws Exception {
		answer(tapForCaptcha(1), code());
		Host.idleUntil(() -> downloads().getRequestCount() == 1);
		// Keeps the captcha dialog of the first download, so the later check can show that no new
		// one opened.
		AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
		// Row 0 is Blue Moon, whose page uses the get.php form.
		list.performItemClick(null, 0, 0);
		Host.idleUntil(() -> downloads().getRequestCount() == 2);
		assertRequest(1, "Blue Moon.mp3");
		assertTrue(site.requests.toString().contains("/get.php?file="));
		// The latest dialog is still the first captcha, so the second download reused the session
		// without asking again.
		assertEquals(captcha, ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("Request: " + ((ShadowDownloadManager.ShadowRequest) Shadow
				.extract(request(1))).getUri());
	}

	@Test
	public void wrongCodeNoSearchAndDeletedFileSaySo() throws Exception {
		answer(tapForCaptcha(1), "0");
		Host.idleUntil(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));

		answer(tapForCaptcha(1), code());
		Host.idleUntil(() -> downloads().getRequestCount() == 1);
		// Deleting the file from the site's folder makes the next tap end with the removed-file
		// toast instead of a request.
		new File(folder, "Blue Moon.mp3").delete();
		list.performItemClick(null, 0, 0);
		Host.idleUntil(() -> "This file was removed from the site".equals(ShadowToast
				.getTextOfLatestToast()));

		// With the stored cookies cleared, the page load fails. The count stays at 1 because
		// neither failed tap queued a download.
		App.cookies = null;
		list.performItemClick(null, 0, 0);
		Host.idleUntil(() -> "Could not load the page".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, downloads().getRequestCount());
	}

	@Test
	public void failedDownloadIsRetriedAtMostFiveTimes() throws Exception {
		answer(tapForCaptcha(1), code());
		// Each pass waits for request n, then marks it failed on odd n and paused on even n. The
		// app answers each with a new request until six exist: the first try plus five retries.
		for (int n = 1; n <= 6; n++) {
			final int count = n;
			Host.idleUntil(() -> downloads().getRequestCount() == count);
			ShadowDownloadManager.ShadowRequest request = Shadow.extract(request(n - 1));
			request.setStatus(n % 2 == 0 ? DownloadManager.STATUS_PAUSED
					: DownloadManager.STATUS_FAILED);
		}
		// Waits longer than the 5 s status check, so a seventh request, if one were made, would
		// show in the count.
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, downloads().getRequestCount());
		// The download hint, then the timeout toast once.
		assertTrue(ShadowToast.showedToast("Download failed, retrying"));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void captchaDialogComesBackAfterRecreationAndItsCodeWorks() throws Exception {
		AlertDialog dialog = tapForCaptcha(1);
		int width = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.captcha))
				.getDrawable()).getBitmap().getWidth();
		// recreate destroys the activity and its dialog and builds new ones. The captcha must come
		// back as a different dialog with the same picture width, and the code of the same session
		// must still start the download.
		app.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(dialog == again);
		assertTrue(again.isShowing());
		assertEquals(width, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.captcha))
				.getDrawable()).getBitmap().getWidth());
		answer(again, code());
		Host.idleUntil(() -> downloads().getRequestCount() == 1);
		assertRequest(0, "Blue Rain.mp3");
	}
}
