package lannotra.bestmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part that Robolectric leaves out: creates PlayerService and hands its binder to
 * every bindService, as Android would, before MainActivity starts.
 */
class Host {
	static PlayerService service;

	static ActivityController<MainActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), service.onBind(null));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
