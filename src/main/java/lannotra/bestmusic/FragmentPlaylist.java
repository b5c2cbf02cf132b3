/*
 * Lists the playlist kept by PlayerService and lets the user play or delete entries. The adapter
 * is built in onViewCreated, and the controller arrives when the bind in onResume connects. After
 * that, each time the fragment becomes visible, updatePlaylist registers the adapter as the
 * service's playlist receiver. Tapping a clickable row starts that track in the service and marks
 * it as playing; a long press asks for confirmation and then removes the row through the adapter.
 */
package lannotra.bestmusic;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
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

public class FragmentPlaylist extends SherlockFragment implements
		AdapterView.OnItemClickListener, ServiceConnection, AdapterView.OnItemLongClickListener {
	private PlaylistAdapter adapter;
	private ListView list;

	private Intent playerIntent;
	private PlayerService.PlayerController controller;
	private SherlockFragmentActivity activity;
	/**
	 * Kept so onPause can dismiss a delete prompt that is still showing.
	 */
	private AlertDialog dialog;

	public FragmentPlaylist() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		return inflater.inflate(R.layout.fragment_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = getSherlockActivity();
		list = (ListView) view.findViewById(R.id.list);
		adapter = new PlaylistAdapter(activity,
				android.R.layout.simple_list_item_2, android.R.id.text1);
		// Because the instance is retained, a controller from an earlier bind may already exist
		// when the view is rebuilt, so the playing highlight is restored at once.
		if (controller != null) {
			adapter.setPlaying(controller.getCurrentTrack());
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		playerIntent = new Intent(activity, PlayerService.class);
	}

	public void updatePlaylist() {
		// Does nothing until the service connects; onServiceConnected does not register the
		// adapter, so only a later visibility change does.
		if (controller != null) {
			controller.setPlaylistReceiver(adapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.bindService(playerIntent, this, 0);
	}

	@Override
	public void onPause() {
		activity.unbindService(this);
		// A prompt left open is dismissed together with the unbind, so it does not outlive the
		// paused screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter.getItem(position).getClickable()) {
			// The adapter position is passed as the service's track index, so both lists must keep
			// the same order.
			controller.init(position);
			adapter.setPlaying(position);
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		System.out.println("Service connected playlist");
		controller = (PlayerService.PlayerController) service;
		// The adapter already exists, because onViewCreated runs before the bind in onResume.
		adapter.setPlaying(controller.getCurrentTrack());
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before the view or the connection exists, which is why adapter and
		// controller are checked for null.
		if (isVisibleToUser) {
			updatePlaylist();
		}
		if (adapter != null && controller != null) {
			adapter.setPlaying(controller.getCurrentTrack());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		boolean res = false;
		// Only clickable rows open the prompt; returning true consumes the long press, so no click
		// follows it.
		if (adapter.getItem(position).getClickable()) {
			dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.delete_hint)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Removes the row at the position captured when the prompt
									// opened.
									adapter.removeTrack(position);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog.show();
			res = true;
		}
		return res;
	}
}
