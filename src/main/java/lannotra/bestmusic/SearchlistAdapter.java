/*
 * Lists SearchResults rows with each row's description on the second line, asking for the next
 * page when a row near the end is drawn. onConnect(SearchResults) empties the list, turns on the
 * spinner and copies rows already fetched; later pages arrive through onResult.
 * onConnect(Playlist) does nothing here.
 */
package lannotra.bestmusic;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

public class SearchlistAdapter extends ArrayAdapter<TrackDescriptor> implements TrackDescriptorReceiver {	
	private MediaPlayer player;
	private SearchResults data;
	private SherlockFragmentActivity context;
	
	public SearchlistAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.context = (SherlockFragmentActivity) context;
	}
	
	public void pausePlayer() {
		if (player != null)
			player.pause();
	}
	
	public TrackDescriptor getTrackDescriptor(int position) {
	    return data.get(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {										
		// With 20 results, drawing row 4 calls loadMore; lists under 16 rows never match, and
		// loadMore ignores calls while loading or after the last page.
		if (position == data.size() - 16) data.loadMore();
	    
		View v = super.getView(position, convertView, parent);
		TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
		// The row's position is stored on the view for code that reads it back.
		v.setTag(position);
		tv2.setText(data.get(position).getDesc());
		
		return v;
	}

	@Override
	public void onStart() {
		context.setSupportProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onEnd() {
		context.setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onResult(ArrayList<TrackDescriptor> result) {
		for (TrackDescriptor td : result) {
			super.add(td);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onConnect(SearchResults data) {
		clear();
		onStart();
		this.data = data;
		// Right after clear(), this copies rows only when the search already holds some.
		if (getCount() < data.size()) {
			onResult(data);
		}
	}

	@Override
	public void onConnect(Playlist data) {
	}
}
