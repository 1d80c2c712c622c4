/*
 * Base activity that replaces the action bar title with a spinner of family member names and saves
 * the chosen index in Controller. It also handles the exit and device info menu items and shows or
 * hides menu items by the selected tab and Controller's device type. The name list and its adapter
 * are static and shared by all subclasses. Each onCreate builds a new adapter over the same list
 * and makes it the shared one. updateSpinner therefore notifies only the adapter of the most
 * recently created activity. The spinner index matches Controller's member list because the names
 * are added in the same order.
 */
package com.evrerio.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.activity.utils.ViewGroupUtils;
import com.evrerio.server.model.FamilyMember;

import java.util.ArrayList;
import java.util.List;

public class BaseActivityWithSpinnerInActionbar extends FragmentActivity {

    private Spinner spinnerView;
    private static List<String> spinnerContentList = new ArrayList<>();
    private static ArrayAdapter<String> spinnerArrayAdapter = null;
    private static String TAG = "BaseActivityWithSpinnerInActionbar";
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The action bar feature must be requested before super.onCreate and before any content
        // view is set, or requestFeature fails.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        // spinnerView is an instance field, so it is null for every new activity instance and this
        // block runs on each creation.
        if (spinnerView == null) {

            //Spinner in actionbar
            spinnerArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item,
                    spinnerContentList);

            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerView = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
            spinnerView.setAdapter(spinnerArrayAdapter);

            spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {

                    Log.d(TAG, "Spinner: selectedPosition=" + position +
                            ", selectedName=" + spinnerArrayAdapter.getItem(position));
                    // Stored globally so that onResume in the next activity restores the same
                    // member and Controller.getCurrentFamilyMember returns it.
                    Controller.setSpinnerSelectedPosition(position);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d(TAG, "Nothing selected");
                }
            });
        }

        // Looks up the platform's action bar title view by resource name. If that view is not
        // found, the spinner is never placed on screen.
        View actionbar = findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));

        if (actionbar != null) {
            ViewGroupUtils.replaceView(actionbar, spinnerView);
        }

    }

    @Override
    protected void onResume() {

        Log.d(TAG, "XXX - BaseActivityWithSpinnerInActionbar.onResume()");
        super.onResume();

        // Re-applies the shared selection, which another activity may have changed while this one
        // was in the background.
        spinnerView.setSelection(Controller.getSpinnerSelectedPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept per activity: showHideMenuItem acts on this activity's own menu.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and finishes the
        // activities above it. The EXIT_APP extra is set to true for MainActivity to read.
        if (id == R.id.menu_item_exit) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Constants.EXIT_APP, true);
            startActivity(intent);
            return true;
        }else if(id==R.id.menu_item_devinfo){
            // DevInfo calls isEmpty on the version extras it reads, so the MainActivity fields
            // sent here must be non-null. Device type 1 sends the BLE version; any other type
            // sends the MAC address.
            Intent intent = new Intent(getApplicationContext(), DevInfo.class);
            intent.putExtra("HdwVer",MainActivity.mHWVer);
            intent.putExtra("SwVer",MainActivity.mSWVer);
            if(Controller.getDeviceType()== 1)
                intent.putExtra("BleVer",MainActivity.mBLEVer);
            else
                intent.putExtra("MacAddr",MainActivity.mMacAddr);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu parameter is unused; the stored menu is changed instead. For tabs other than 1,
     * device types other than 1 or 2 leave visibility untouched.
     */
    private void setActionbarMenu(Menu menu, int position) {
        // Tab 0: add member is hidden, and device info follows MainActivity.mDevInfoEnable for
        // type 1 or is hidden for type 2. Tab 1: add member is shown and device info is hidden for
        // every type. Other tabs: both are hidden for type 1, and only device info is shown for
        // type 2.
        if (position == 0) {
            if(Controller.getDeviceType()==1) {
                showHideMenuItem(false, R.id.menu_item_add_member);
                // Shown once the finger device has sent all three versions.
                showHideMenuItem(MainActivity.mDevInfoEnable, R.id.menu_item_devinfo);
            }else if(Controller.getDeviceType()==2) {
                showHideMenuItem(false, R.id.menu_item_add_member);
                showHideMenuItem(false, R.id.menu_item_devinfo);
            }

        } else if (position == 1) {

            // add member menu should be available
            showHideMenuItem(true, R.id.menu_item_add_member);
            showHideMenuItem(false, R.id.menu_item_devinfo);
        } else {

            // add member menu should not be available
            if(Controller.getDeviceType()==1) {
                showHideMenuItem(false, R.id.menu_item_add_member);
                showHideMenuItem(false, R.id.menu_item_devinfo);
            }else if(Controller.getDeviceType()==2) {
                showHideMenuItem(false, R.id.menu_item_add_member);
                showHideMenuItem(true, R.id.menu_item_devinfo);
                Log.i(TAG,String.format("------------------setActionbarMenu---------------Pos=%d",position));
            }

        }
    }

    /**
     * The system calls this each time before the menu is shown. Returning true in every case keeps
     * the menu visible. Without an action bar or a selected tab, item visibility stays as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //Set menu items
        ActionBar actionBar = getActionBar();

        if (actionBar == null)
            return true;

        ActionBar.Tab selectedTab = actionBar.getSelectedTab();
        if (selectedTab == null)
            return true;

        setActionbarMenu(menu, selectedTab.getPosition());

        return true;
    }

    /**
     * Subclasses call this after Controller's member list changes. A null or empty list leaves the
     * old names in the spinner, so removing the last member does not clear it.
     */
    protected void updateSpinner() {
        List<FamilyMember> familyMembers = Controller.getFamilyMembers();

        if (familyMembers != null && familyMembers.size() != 0) {

            spinnerContentList.clear();

            for (FamilyMember member : familyMembers) {
                spinnerContentList.add(member.getName());
            }

            spinnerArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows or hides one item; it only logs when the menu does not exist yet or lacks the item.
     */
    protected void showHideMenuItem(boolean show, int menuId) {

        // The menu is null until onCreateOptionsMenu has run, and then the request is only logged.
        if(menu==null) {
            Log.e(TAG,String.format("Failed to set menu MenuID=%d",menuId));
            return;
        }

        if(menu.findItem(menuId)!=null) {
            menu.findItem(menuId).setVisible(show);
            Log.i(TAG,String.format("**** Setting Menu item for menu id=%d with visibility=%b",menuId,show));
        } else{
            Log.e(TAG,String.format("**** Menu item is error for menu id=%d",menuId));
            return;
        }
    }

    /**
     * The OK button has no action of its own and simply dismisses the dialog. Taps outside the
     * dialog do not close it.
     */
    protected void showAlertDialog(CharSequence message) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);

        alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    protected void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }
}
