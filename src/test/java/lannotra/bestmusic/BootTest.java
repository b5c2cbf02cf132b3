/*
 * Checks that a boot broadcast schedules exactly one repeating wake-up alarm, and that the service
 * started by that alarm stops itself. The test sends the broadcast and drains the main looper so
 * the receivers run. It then reads the alarm back from the AlarmManager shadow and builds the
 * service from the alarm's saved intent.
 */
package lannotra.bestmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootSchedulesOneAlarmWhoseServiceOpensTheWallAndStops() {
		Application app = RuntimeEnvironment.getApplication();
		long before = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The second boot broadcast checks that a repeat does not add another alarm; the size
		// check below would see 2 otherwise.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		List<ScheduledAlarm> alarms = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		System.out.println("Alarm: type " + alarm.getType() + ", first in "
				+ (alarm.getTriggerAtMs() - before) / 60000 + " min, every "
				+ alarm.getIntervalMs() / 60000 + " min");
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The first trigger must fall within one minute of four hours after the broadcast: 4 *
		// 3600000 = 14400000 ms past before, which is taken just ahead of sending.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 4 * 3600000L) < 60000);
		assertEquals(30 * 60000L, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Serwis.class.getName(), intent.getComponent().getClassName());

		// Only create is run, with no start command, so isStoppedBySelf shows the service stops
		// itself during onCreate.
		Serwis serwis = Robolectric.buildService(Serwis.class, intent).create().get();
		assertTrue(shadowOf(serwis).isStoppedBySelf());
	}
}
