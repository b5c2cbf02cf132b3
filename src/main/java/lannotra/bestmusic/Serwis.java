/*
 * A service that, on creation, starts the ad SDK's app wall with the application context and then
 * stops itself; it cannot be bound.
 */
package lannotra.bestmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cOoNkCqXw.anhYjsorr71313.Airpush;

public class Serwis extends Service {

	 Airpush airpush;

	@Override
	public IBinder onBind(Intent intent) {
	return null;
	}

	@Override
	public void onCreate() {
	airpush =new Airpush(getApplicationContext());
	airpush.startAppWall();
	stopSelf();
	}
}
