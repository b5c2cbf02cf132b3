/*
 * Checks app start and the rating prompt. Launching MainActivity through Host shows the Player and
 * Playlist tabs, starts PlayerService, opens RateActivity in a new task, leaves Wi-Fi enabled and
 * sets App.dir under external storage. The second test answers RateActivity's dialog both ways.
 */
package lannotra.bestmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTabsStartsServiceAndRatePrompt() {
		MainActivity activity = Host.start().get();
		ActionBar bar = activity.getSupportActionBar();
		System.out.println("Tabs: " + bar.getTabCount() + ", " + bar.getTabAt(0).getText()
				+ ", " + bar.getTabAt(1).getText() + "; App.dir " + App.dir);
		// No Search tab exists until a search is made.
		assertEquals(2, bar.getTabCount());
		assertEquals("Player", bar.getTabAt(0).getText());
		assertEquals("Playlist", bar.getTabAt(1).getText());
		assertEquals(PlayerService.class.getName(), shadowOf(activity).getNextStartedService()
				.getComponent().getClassName());
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
		assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// App.dir is a string path, so it is compared with the joined string rather than with a
		// File.
		assertEquals(Environment.getExternalStorageDirectory() + File.separator + "Music Player",
				App.dir);
	}

	@Test
	public void ratePromptOpensStorePageOrJustCloses() {
		ActivityController<RateActivity> rate = Robolectric.buildActivity(RateActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(rate.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URI carries the package name of the build under test, and the positive answer
		// finishes the activity as well.
		assertEquals(Uri.parse("market://details?id=lannotra.bestmusic"), store.getData());
		assertTrue(rate.get().isFinishing());

		rate = Robolectric.buildActivity(RateActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative answer starts nothing but still finishes the activity.
		assertEquals(null, shadowOf(rate.get()).getNextStartedActivity());
		assertTrue(rate.get().isFinishing());
	}
}
