/*
 * Reacting to any broadcast it receives, it schedules a repeating wakeup alarm that starts the
 * Serwis service, first four hours from now and then every half hour.
 */
package lannotra.bestmusic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
	PendingIntent pintent;
	Intent intent;
	@Override
    public void onReceive(Context context, Intent received) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// 240 minutes puts the first alarm four hours after the current time.
		cal.add(Calendar.MINUTE, 240);
		
		intent = new Intent(context,lannotra.bestmusic.Serwis.class);
        // Request code 0 and flags 0 match the same PendingIntent each time, so a repeat broadcast
        // replaces the earlier alarm instead of adding one.
        pintent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),AlarmManager.INTERVAL_HALF_HOUR, pintent);
	}
}
