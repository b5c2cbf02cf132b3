/*
 * Shows search results pushed by PlayerService and starts a download when a result is tapped.
 * While resumed, it binds to an already running service and, on connection, registers its adapter
 * as the search results receiver. Tapping a clickable row builds a Downloader with that row's url,
 * which then runs the whole fetch on its own.
 */
package lannotra.bestmusic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class FragmentSearch extends SherlockFragment implements
		AdapterView.OnItemClickListener, ServiceConnection {
	private SearchlistAdapter adapter;
	private ListView list;

	private Intent playerIntent;
	private PlayerService.PlayerController controller;
	private SherlockFragmentActivity activity;

	public FragmentSearch() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The instance is retained, but onViewCreated builds a new adapter each time, and only the
		// next service connection registers that new adapter.
		setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = getSherlockActivity();
		list = (ListView) view.findViewById(R.id.list);
		adapter = new SearchlistAdapter(activity,
				android.R.layout.simple_list_item_2, android.R.id.text1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		playerIntent = new Intent(activity, PlayerService.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Flag 0 joins the service only if it is already running; the unbind in onPause keeps the
		// pair balanced.
		activity.bindService(playerIntent, this, 0);
	}

	@Override
	public void onPause() {
		activity.unbindService(this);
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TrackDescriptor desc = adapter.getItem(position);
		if (desc.getClickable()) {
			// The host activity is cast to MainActivity, which Downloader needs for its progress
			// indicator, toasts and captcha dialog.
			new Downloader((MainActivity) activity, desc.getUrl());
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		controller = (PlayerService.PlayerController) service;
		controller.setSearchResultsReceiver(adapter);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	}
}
