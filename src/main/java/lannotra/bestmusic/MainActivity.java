/*
 * Hosts the app's main screen, where action bar tabs and a ViewPager stay in step over a player
 * page, a playlist page and, once a search has been submitted, a search page. onCreate starts
 * PlayerService, and the activity binds to it only between onResume and onPause. Submitted queries
 * go to the service's controller, which arrives in onServiceConnected. The search flag, the
 * selected tab and any open captcha dialog are saved to the instance bundle and replayed in
 * onResume, so they come back after the activity is recreated. enableDialog shows a captcha image
 * and hands the typed answer to Downloader.CaptchaChecker.
 */
package lannotra.bestmusic;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.SearchView;
import com.cOoNkCqXw.anhYjsorr71313.Airpush;

public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, SearchView.OnQueryTextListener, ServiceConnection {
	private SectionsPagerAdapter sectionsPagerAdapter;
	private ViewPager viewPager;
	private SearchView searchView;

	private final String TAG = "MainActivity";
	AlertDialog alert;
	private AlertDialog dialog;
	/**
	 * When true, the adapter reports three pages and the action bar should carry the third, search
	 * tab.
	 */
	private boolean searchAvailable = false;
	int state;
	/**
	 * The tab to select in onResume; it is set by each tab selection and by the restored bundle.
	 */
	private int lastTab = 0;
	public int n = 0;
	/**
	 * True while the captcha dialog should be on screen. OK, Cancel and back-cancel clear it, but
	 * onPause does not, so the dialog is rebuilt on resume.
	 */
	private boolean dialogActive;
	private FragmentPlaylist fList;
	private FragmentSearch fSearch;
	private FragmentPlayer fPlayer;
	Intent intent;
	PendingIntent pintent;
	private Intent playerIntent;
	/**
	 * Stays null until onServiceConnected, so searches submitted before binding are ignored.
	 */
	private PlayerService.PlayerController controller;
	/**
	 * The image is kept so that enableDialog can rebuild the dialog after a pause or after
	 * recreation.
	 */
	private byte[] captchaBytes;

	Airpush airpush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		sectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		// Swiping a page selects the matching tab, and onTabSelected moves the pager, so the two
		// always agree.
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// searchAvailable still has its initial false here, because the bundle is restored after
		// onCreate, so only two tabs are added; addSearchTab adds the third.
		for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
			actionBar
					.addTab(actionBar.newTab()
							.setText(sectionsPagerAdapter.getPageTitle(i))
							.setTabListener(this));
		}

		// The service is started rather than only bound, so it keeps running after onPause unbinds
		// it.
		playerIntent = new Intent(this, PlayerService.class);
		startService(playerIntent);

		// The rate screen is launched on every onCreate, including recreation after a
		// configuration change.
		Intent i = new Intent(this, RateActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A new search view is built each time the menu is created; onQueryTextSubmit resets the
		// current one.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getResources()
				.getString(R.string.search_hint));
		searchView.setIconified(true);
		searchView.setOnQueryTextListener(this);
		menu.add(getResources().getString(R.string.menu_search))
				.setIcon(R.drawable.abs__ic_search)
				.setActionView(searchView)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("searchAvailable", searchAvailable);
		outState.putInt("currentTab", getSupportActionBar()
				.getSelectedTab().getPosition());
		outState.putBoolean("dialogActive", dialogActive);
		// The captcha image is saved only while the dialog should be showing.
		if (dialogActive)
			outState.putByteArray("captchaBytes", captchaBytes);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate and before onResume, so onResume sees the restored values.
		searchAvailable = savedInstanceState.getBoolean("searchAvailable");
		lastTab = savedInstanceState.getInt("currentTab");
		dialogActive = savedInstanceState.getBoolean("dialogActive");
		if (dialogActive)
			captchaBytes = savedInstanceState.getByteArray("captchaBytes");
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		((WifiManager) getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
		super.onResume();

		// Flag 0 does not create the service; it binds to the instance started in onCreate.
		this.bindService(playerIntent, this, 0);

		// The tab count check keeps a plain resume, where the search tab already exists, from
		// adding a fourth tab.
		if (searchAvailable && getSupportActionBar().getTabCount() == 2)
			addSearchTab();
		// Selecting the tab calls onTabSelected, which moves the pager to the same page.
		getSupportActionBar().setSelectedNavigationItem(lastTab);
		if (captchaBytes != null && dialogActive)
			enableDialog(captchaBytes);

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		this.unbindService(this);
		// The dialog is dismissed so its window does not outlive the paused activity.
		if (dialog != null && dialogActive)
			dialog.dismiss();
		super.onPause();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		viewPager.setCurrentItem(tab.getPosition());
		lastTab = tab.getPosition();

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	/**
	 * The constructor creates the three fragments once and stores them in the activity's fields,
	 * so getItem hands back the same instances each time.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			fPlayer = new FragmentPlayer();
			fList = new FragmentPlaylist();
			fSearch = new FragmentSearch();
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside 0 to 2 returns null.
			SherlockFragment fragment = null;
			switch (position) {
			case 0:
				fragment = fPlayer;
				break;
			case 1:
				fragment = fList;
				break;
			case 2:
				fragment = fSearch;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The count changes from 2 to 3 only after searchAvailable is set and
			// notifyDataSetChanged is called in addSearchTab.
			return searchAvailable ? 3 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String str = null;
			switch (position) {
			case 0:
				str = getString(R.string.title_section1);
				break;
			case 1:
				str = getString(R.string.title_section2);
				break;
			case 2:
				str = getString(R.string.title_section3);
				break;
			}
			return str;
		}

	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Returning false leaves typing to the search view; searching happens only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Until onServiceConnected assigns controller, the query is kept and nothing happens.
		if (controller == null)
			return false;
		controller.search(query);
		searchView.setQuery("", false);
		searchView.setIconified(true);
		// This must be set before addSearchTab, so the adapter already reports three pages when it
		// is notified.
		searchAvailable = true;
		ActionBar bar = getSupportActionBar();
		if (bar.getTabCount() == 2)
			addSearchTab();
		// The view jumps to the search tab at position 2 to show the results.
		bar.setSelectedNavigationItem(2);
		return false;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds because PlayerService.onBind returns its PlayerController, a Binder in
		// the same process.
		controller = (PlayerService.PlayerController) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private void addSearchTab() {
		// The pager is told about page 2 before the tab exists, so selecting that tab can move to
		// it.
		sectionsPagerAdapter.notifyDataSetChanged();
		ActionBar bar = getSupportActionBar();
		bar.addTab(bar.newTab()
				.setText(sectionsPagerAdapter.getPageTitle(2))
				.setTabListener(this));
	}

	/**
	 * Each call builds a new dialog from the image bytes and replaces the stored one.
	 */
	public void enableDialog(byte[] captchaBytes) {
		this.captchaBytes = captchaBytes;
		dialogActive = true;
		final View v = LayoutInflater.from(this)
				.inflate(R.layout.captcha, null);

		ImageView captcha = (ImageView) v.findViewById(R.id.captcha);
		captcha.setImageBitmap(BitmapFactory.decodeByteArray(captchaBytes, 0,
				captchaBytes.length));

		dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.captcha_promt))
				.setView(v)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialogActive = false;
					}
				})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								EditText answer = (EditText) v
										.findViewById(R.id.captcha_answer);
								// The answer is checked in the background by CaptchaChecker.
								new Downloader.CaptchaChecker().execute(answer.getText()
										.toString());
								dialogActive = false;
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialogActive = false;
							}
						}).create();

		dialog.show();
	}

}
