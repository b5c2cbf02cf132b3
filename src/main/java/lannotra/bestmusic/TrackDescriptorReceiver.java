/*
 * Callbacks through which a track source passes its data, load progress and fetched batches to an
 * adapter.
 */
package lannotra.bestmusic;

import java.util.ArrayList;

public interface TrackDescriptorReceiver {
	void onConnect(SearchResults data);
	void onConnect(Playlist data);
	void onStart();
	void onEnd();
	void onResult(ArrayList<TrackDescriptor> result);
}
