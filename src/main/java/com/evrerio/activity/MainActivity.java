/*
 * Hosts the main tabbed screen: a ViewPager fed by TabPagerAdapter kept in step with action-bar
 * tabs in both directions, with the selected position saved in Controller so onResume can restore
 * it. The fragments for tabs 0, 1 and 2 are cached in static fields so the receiver, back handling
 * and the member loader can reach them. While the activity is resumed it listens for Bluetooth
 * state and exit broadcasts and sends GPS fixes to DataManager, and onPause undoes both. The
 * family member list is fetched from the SOAP service only while Controller holds none.
 */
package com.evrerio.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.activity.utils.TabPagerAdapter;
import com.evrerio.oxidata.DataManager;
import com.evrerio.server.model.FamilyMember;
import com.evrerio.server.soap.IOnAsyncTaskCompleteListener;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMembersGet;

import java.util.List;

public class MainActivity extends BaseActivityWithSpinnerInActionbar {
	private ActionBar actionBar;
	private ViewPager tabContainerView;
	private TabPagerAdapter tabPagerAdapter;
	private static TabFragUsers tabFragUsers;
	private static TabFragHome tabFragHome;
	private static TabFragDnload tabFragDnld;
	private final String TAG = this.getClass().getName();
	public static String mSWVer = new String();
	public static String mHWVer = new String();
	public static String mBLEVer = new String();
	public static String mMacAddr = new String();
	public static boolean mDevInfoEnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// finish() only schedules closing, so the rest of onCreate still runs for an exit request.
		boolean isExit = intent.getBooleanExtra(Constants.EXIT_APP, false);
		if (isExit) {
			finish();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// tabPagerAdapter is an instance field, so it is null on every new instance and the tabs
		// are rebuilt each time the activity is created.
		if (tabPagerAdapter == null) {
			createTabs(savedInstanceState);
		}

		// The static references are filled from the first instance in the process and then kept;
		// index 0 is home, 1 is users and 2 is the downloader.
		if (tabFragUsers == null) {
			tabFragUsers = (TabFragUsers) tabPagerAdapter.getItem(1);
		}
		if (tabFragHome == null) {
			tabFragHome = (TabFragHome) tabPagerAdapter.getItem(0);
		}
		if (tabFragDnld == null) {
			tabFragDnld = (TabFragDnload) tabPagerAdapter.getItem(2);
		}

		// An empty list in Controller, whether at first start or after a failed fetch, triggers a
		// new request.
		if (Controller.getFamilyMembers().size() == 0)
			getUsers();

		Log.i(TAG, String.format(
				"------------------- Total of users: %d -------------------"
						+ "Page #: %d", Controller.getFamilyMembers().size(),
				tabPagerAdapter.getCount()));
	}

	private void createTabs(Bundle savedInstanceState) {
		tabContainerView = (ViewPager) findViewById(R.id.tab_container_view);
		tabContainerView
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					public void onPageSelected(int position) {
						// When swiping between pages, select the corresponding
						// tab.
						actionBar = getActionBar();
						// Selecting a tab that is already selected reaches onTabReselected, which
						// does nothing, so the two listeners do not bounce back and forth.
						actionBar.setSelectedNavigationItem(position);
						Controller.setTabSelectedPosition(position);
					}
				});
		tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		tabContainerView.setAdapter(tabPagerAdapter);

		actionBar = getActionBar();

		// Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create a tab listener that is called when the user changes tabs.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab,
					android.app.FragmentTransaction ft) {
				// show the given tab
				tabContainerView.setCurrentItem(tab.getPosition());
				// Rebuilding the options menu reruns onCreateOptionsMenu, which shows the
				// add-member item only on tab 1.
				Activity currentActivity = Controller.getCurrentActivity();
				if (currentActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					currentActivity.invalidateOptionsMenu();
			}

			public void onTabUnselected(ActionBar.Tab tab,
					android.app.FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab,
					android.app.FragmentTransaction ft) {
				// probably ignore this event
			}

		};
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(android.R.color.darker_gray)));
		// Device type 1 is the finger device, 2 the wrist device.
		actionBar
				.addTab(actionBar.newTab().setText(R.string.tab_title_h7)
						.setTabListener(tabListener),
						Controller.getDeviceType() == 1);

		actionBar.addTab(actionBar.newTab().setText(R.string.tab_title_users)
				.setTabListener(tabListener), false);

		if (Controller.getDeviceType() == 2) {
			actionBar.addTab(actionBar.newTab().setText("Downloader")
					.setTabListener(tabListener),
					Controller.getDeviceType() == 2);
		}
	}

	// Handles Bluetooth state changes and exit requests
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.d(TAG, "Bluetooth state changed!");
				// Only the home tab at position 0 redraws its Bluetooth status; on other tabs the
				// change is just logged.
				if (MainActivity.this.getActionBar().getSelectedTab().getPosition() == 0) {
					tabFragHome.checkBluetoothStatusAndUpdateUi();
				}
			} else if (action.equals(Constants.EXIT_APP)) {
				Log.d(TAG, "Exit app is initialed by user");
				MainActivity.this.finish();
			}
		}
	};

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(Constants.EXIT_APP);
		// From API 33 an exported flag is required for receivers registered at runtime;
		// NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mReceiver, filter);
		}

		super.onResume();
		// Restores the tab stored by the page listener, so the same tab shows when the user comes
		// back.
		this.actionBar.setSelectedNavigationItem(Controller
				.getTabSelectedPosition());
		Controller.setCurrentActivity(this);

		// GPS positions are collected while this activity is in front; paired with removeUpdates
		// in onPause.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Fixes arrive at most every 1000 ms with a 0 m minimum distance, so movement is not
			// filtered by distance; nothing is requested when GPS is off or permission is not
			// granted.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
		}
	}

	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			DataManager.addData(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "~~~~~~~~onPause~~~~~~~~~");
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
		
		// After onBackPressed has unregistered and nulled mReceiver this branch is skipped;
		// otherwise an IllegalArgumentException from a receiver that is not registered is ignored.
		if (mReceiver != null) {
			try {
				Log.i(TAG, "~~~~~~~~~~ Unregister Receiver");
				// The receiver is kept, so that onResume registers it again.
				this.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
		else
			Log.i(TAG, "******************* Unregister Receiver skipped because the object is null");
	}

	@Override
	public void onBackPressed() {
		if (mReceiver != null) {
			try {
				// Back is forwarded to the fragment of the current tab; only home (0) and
				// downloader (2) handle it.
				int position = this.getActionBar().getSelectedTab().getPosition();
				if(position == 0)
					tabFragHome.onBackKeyPressed();
				else if(position == 2)
					tabFragDnld.onBackKeyPressed();
				else Log.i(TAG, "In onBackPressed: Current Tab = " + position);
				
				Log.i(TAG, "~~~~~~~~~~ Unregister Receiver");
				this.unregisterReceiver(mReceiver);
				// Nulling the field keeps the onPause that follows from unregistering a second
				// time.
				mReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "~~~~~~~~onStop~~~~~~~~~");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The add-member item shows only on the users tab at position 1 and is hidden on all
		// others.
		if (actionBar.getSelectedTab().getPosition() == 1) {
			showHideMenuItem(true, R.id.menu_item_add_member);
		} else {
			showHideMenuItem(false, R.id.menu_item_add_member);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_add_member) {
			Intent intent = new Intent(this, MemberEditActivity.class);
			// -1 takes the place of a member's list position, so the editor opens without an
			// existing member.
			intent.putExtra(Constants.SELECTED_FAMILY_MEMBER_POSITION, -1);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void getUsers() {

		IOnAsyncTaskCompleteListener taskCompleteListener = new IOnAsyncTaskCompleteListener<List<FamilyMember>>() {
			@Override
			public void onTaskCompleteSuccess(List<FamilyMember> res) {
				// Storing the list first means notifyDataSetChanged and updateSpinner read the new
				// members from Controller.
				Controller.setFamilyMembers(res);
				tabFragUsers.notifyDataSetChanged();

				updateSpinner();
			}

			@Override
			public void onTaskFailed(Exception e) {
				// A failure is only logged; Controller keeps an empty list, so the next onCreate
				// fetches again.
				Log.e(TAG, e.getMessage(), e);
			}
		};

		new SoapAsyncTaskFamilyMembersGet(taskCompleteListener).execute();
	}

	// when the Bluetooth status button is clicked, asks the system to enable
	// Bluetooth unless it is already on
	public void bluetoothButtonClicked(View v) {

		BluetoothAdapter bluetoothAdapter = Controller.bluetoothAdapter;
		// Without a Bluetooth adapter there is nothing to turn on.
		if (bluetoothAdapter == null) {
			return;
		}
		if (bluetoothAdapter.isEnabled()) {
			showAlertDialog("Bluetooth is already ON.");
		} else {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The request code identifies this request when its result comes back to
			// onActivityResult.
			startActivityForResult(enableBtIntent, Constants.BT_REQUEST_ENABLE);
		}

	};

	// when the GPS status button is clicked, opens the location settings unless
	// GPS is already on
	public void gpsButtonClicked(View v) {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showAlertDialog("GPS is already ON.");
		} else {
			// GPS updates begin only in the next onResume, which runs when the user comes back
			// from the settings screen.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}

	};
}
