package lannotra.bestmusic;

import java.util.ArrayList;

/**
 * onStart and onEnd bracket each load; onConnect is called when a source attaches.
 */
public interface TrackDescriptorReceiver {
	abstract public void onConnect(SearchResults data);
	abstract public void onConnect(Playlist data);
	abstract public void onStart();
	abstract public void onEnd();
	abstract public void onResult(ArrayList<TrackDescriptor> result);
}
