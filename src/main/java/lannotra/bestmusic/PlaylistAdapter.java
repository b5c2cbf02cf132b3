/*
 * Shows a Playlist's tracks as two-line rows, putting a play icon on the playing row and filling
 * each row's text from ID3 tags read from the track file the first time the row is drawn.
 * onConnect(Playlist) empties the adapter and keeps the Playlist as backing data, and onResult
 * appends rows to the adapter. getView, getTrackDescriptor and removeTrack index the Playlist by
 * adapter position, so both collections have to stay in the same order. onStart and onEnd toggle
 * the activity's progress spinner.
 */
package lannotra.bestmusic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class PlaylistAdapter extends ArrayAdapter<TrackDescriptor> implements TrackDescriptorReceiver {		
	/**
	 * Row index of the playing track; Integer.MIN_VALUE matches no position, so no row has the
	 * icon until setPlaying is called.
	 */
	private int playing = Integer.MIN_VALUE;
	private Playlist data;
	private SherlockFragmentActivity context;
	
	public PlaylistAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		// The context must be a SherlockFragmentActivity, or this cast throws ClassCastException;
		// the spinner calls need that type.
		this.context = (SherlockFragmentActivity) context;
	}
	
	public TrackDescriptor getTrackDescriptor(int position) {
	    return data.get(position);
	}
	
	public void setPlaying(int playing) {
		this.playing = playing;
		// A redraw moves the play icon to the new row.
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		TextView tv1 = ((TextView) v.findViewById(android.R.id.text1));
		if (position == playing) {
			tv1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_media_play, 0, 0, 0);
		} else {			
			tv1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
		
		TrackDescriptor td = data.get(position);
		
		
		// Tags are read only while an ID3 field is still null; once both are set, even to "",
		// later redraws skip the file read.
		if (td.getAlbumID3() == null || td.getNameID3() == null) {
			String[] tags = getTags(td.getUrl());
			
			
			if (tags != null) {
				// Artist "A" and title "T" give "A - T", a title alone gives "T", and with neither
				// the plain name is used.
				String name = "";
				
				if (tags[0] != null && !tags[0].equals("")) {
					name = tags[0];
				}
				
				if (tags[1] != null && !tags[1].equals("")) {
					if (name.length() == 0) {
						name = tags[1];
					} else {
						name += " - " + tags[1];
					}
				}
				
				if (name.equals("")) {
					td.setNameID3(td.getName());
				} else {
					td.setNameID3(name);					
				}
					
				if (tags[2] != null && !tags[2].equals(""))
					td.setAlbumID3(tags[2]);
				else
					td.setAlbumID3("");
			}
		}
		
		// Non-clickable rows show the plain name and an empty second line.
		if (td.getClickable()) {
			tv1.setText(td.getNameID3());
			tv2.setText(td.getAlbumID3());
		} else {
			tv1.setText(td.getName());
			tv2.setText("");
		}
						
		return v;
	}

	/**
	 * Returns {artist, title, album} from the file's tags, or null if reading failed.
	 */
	private String[] getTags(String filename) {
		MusicMetadataSet mp3 = null;
		try {
			mp3 = new MyID3().read(new File(filename));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String []ss = null;
		if (mp3 != null) {			
			IMusicMetadata metadata = mp3.getSimplified();
			ss = new String[] {metadata.getArtist(), metadata.getSongTitle(), metadata.getAlbum()};
		}
		
		return ss;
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

	public void onConnect(SearchResults data) {			
	}

	@Override
	public void onConnect(Playlist data) {
		clear();
		if (this.data != null) {			
			// This clears the previous Playlist object itself, not only the adapter's rows.
			this.data.clear();
		}
		// The spinner stays on until onEnd is called.
		onStart();
		this.data = data;
	}
	
	public void removeTrack(int position) {
	    // Positions at or past the end are ignored; otherwise the file is deleted from storage
	    // before the row leaves both the adapter and the Playlist.
	    if (data != null && data.size() > position) {	      
          File f = new File(data.get(position).getUrl());
          f.delete();
          super.remove(data.get(position));
          data.remove(position);
        }
	}
}
