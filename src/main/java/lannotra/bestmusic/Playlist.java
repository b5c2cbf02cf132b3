/*
 * Holds the .mp3 files found in App.dir, filled by a background scan that every setReceiver call
 * restarts. setReceiver hands this list to the receiver, clears it and starts a PlaylistLoader.
 * The loader signals onStart, builds descriptors off the main thread, then in onPostExecute adds
 * them here and reports onEnd followed by onResult.
 */
package lannotra.bestmusic;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

public class Playlist extends ArrayList<TrackDescriptor> {

	private static final long serialVersionUID = 3767483226339082514L;
	private PlaylistLoader loader;
	private TrackDescriptorReceiver receiver;
	private final String TAG = "Playlist";

	public Playlist(TrackDescriptorReceiver receiver) {
		setReceiver(receiver);
	}

	public void setReceiver(TrackDescriptorReceiver receiver)
	{
		this.receiver = receiver;
		Log.i(TAG, "Receiver connected\ncurrent size "+ size());
		receiver.onConnect(this);
		// The receiver keeps this same list object, which is emptied here and refilled when the
		// scan ends.
		this.clear();
		// A rescan still running would append its entries as well, so it is cancelled.
		if (loader != null)
			cancel();
		loader = new PlaylistLoader();
		loader.execute();		
	}
	
	public void cancel() {
		loader.cancel(true);
	}
	
	public class PlaylistLoader extends  AsyncTask<Void, Void, ArrayList<TrackDescriptor>> {

		@Override
		protected void onPreExecute() {
			if (receiver!=null)
				receiver.onStart();
		}
		
		@Override
		protected ArrayList<TrackDescriptor> doInBackground(Void... params) {
			File dir = new File(App.dir);
			// The folder is created if it is missing; the result of mkdir is ignored.
			dir.mkdir();
			ArrayList<TrackDescriptor> result = new ArrayList<TrackDescriptor>();
			// The name match ignores case, so "SONG.MP3" is included. A folder that can't be
			// listed counts as empty.
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase(Locale.US).endsWith(".mp3");
				}
			});
			for (File f : files != null ? files : new File[0])
				result.add(new TrackDescriptor(f.getName(), "",
						f.getAbsolutePath(), true));
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<TrackDescriptor> result) {
			if (result != null)
			{
				// An empty folder yields a single placeholder entry instead of an empty list.
				if (result.size() == 0)
					result.add(new TrackDescriptor("No music found - begin searching and downloading it right now!", "", "", false, false));
				addAll(result);
				if (receiver !=null)
				{
					receiver.onEnd();
					receiver.onResult(result);
				}
			}
		}
	}
}
