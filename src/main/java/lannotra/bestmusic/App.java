/*
 * Holds process-wide state that other classes read: a cookie map, and a download folder path set
 * in onCreate on external storage and named after the app_name string.
 */
package lannotra.bestmusic;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Map;

public class App extends Application {
	public static String dir;
	public static Map<String, String> cookies;
	
	@Override
	public void onCreate() {
		super.onCreate();
		dir = Environment.getExternalStorageDirectory() + File.separator
				+ getResources().getString(R.string.app_name);
	}
}
