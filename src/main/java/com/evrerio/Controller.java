/*
 * Keeps app-wide state in static fields behind static getters and setters, so every activity reads
 * and writes the same values. That state is the current activity, the session cookie, the device
 * type, the selected spinner and tab positions, the family member list and the Bluetooth adapter.
 * onCreate runs once per process and stores the instance and the adapter. getCurrentFamilyMember
 * combines two values set elsewhere: the list from setFamilyMembers or addFamilyMember, and the
 * position the action bar spinner stores through setSpinnerSelectedPosition.
 */
package com.evrerio;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.evrerio.server.model.FamilyMember;

import java.util.ArrayList;
import java.util.List;

public class Controller extends Application {

    private static Activity currentActivity;
    private static String cookie;
    private static Controller controllerInstance;
    /**
     * This list object is never replaced, only cleared and refilled. A reference returned by
     * getFamilyMembers therefore sees every later change.
     */
    private static List<FamilyMember> familyMembers = new ArrayList<>();
    private static int spinnerSelectedPosition;
    private static int tabSelectedPosition;

    private static int mDevType;

    public static BluetoothAdapter bluetoothAdapter=null;
    /**
     * Stays "--" until something assigns it. DevInfo shows this value as-is, and shows "--" when
     * it is empty.
     */
    public static String serverVersion="--";
    private String TAG=this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        controllerInstance = this;
        // The adapter is stored statically for other classes; it is null on a device without
        // Bluetooth. This method only logs whether Bluetooth is on and never asks to enable it.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "bluetoothAdapter is enabled");
        } else {
            Log.i(TAG, "*** bluetoothAdapter is failed");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void setCurrentActivity(Activity currentActivity) {
        Controller.currentActivity = currentActivity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String getCookie() {
        return cookie;
    }

    public static void setCookie(String cookie) {
        Controller.cookie = cookie;
    }

    public static int getDeviceType(){
        return mDevType;
    }
    public static void setDeviceType(int mDeviceType){
        mDevType=mDeviceType;
    }
    public static int getSpinnerSelectedPosition(){

        return spinnerSelectedPosition;
    }

    public static void setSpinnerSelectedPosition(int selectedPosition){
        spinnerSelectedPosition = selectedPosition;
    }

    public static int getTabSelectedPosition() {
        return tabSelectedPosition;
    }

    public static void setTabSelectedPosition(int tabSelectedPosition) {
        Controller.tabSelectedPosition = tabSelectedPosition;
    }

    /**
     * Any failure, such as an empty list or a stale position, returns null instead of throwing, so
     * callers must check for null. For example, with two members and position 2, get throws and
     * the result is null.
     */
    public static FamilyMember getCurrentFamilyMember(){
        FamilyMember familyMember;
        try {
            familyMember = familyMembers.get(spinnerSelectedPosition);
        } catch (Exception e) {
            return null;
        }

        return familyMember;
    }

    public static List<FamilyMember> getFamilyMembers() {
        return familyMembers;
    }

    /**
     * Copies the given elements into the shared list rather than keeping the caller's list.
     * Passing null fails in the for-each loop, after the old members have already been cleared.
     */
    public static void setFamilyMembers(List<FamilyMember> members) {
        familyMembers.clear();
        for (FamilyMember familyMember: members) {
            familyMembers.add(familyMember);
        }

        Log.i("AddMember", "Member #: " + familyMembers.size());

    }

    public static void addFamilyMember(FamilyMember familyMember) {

        familyMembers.add(familyMember);
    }

    /**
     * Removes only the first member whose ID equals memberId; if none matches, nothing changes.
     * position starts at -1 and is incremented before the check, so it holds the current element's
     * index. A match on the third member gives index 2. The removal happens after the loop, which
     * avoids changing the list while iterating over it.
     */
    public static void deleteFamilyMember(String memberId) {

        int index = -1;
        int position = -1;
        for (FamilyMember familyMember: familyMembers) {

            position++;
            if (familyMember.getFamilyMemberID().equals(memberId)) {
                index = position;
                break;
            }
        }

        if (index != -1) {
            familyMembers.remove(index);
        }
    }
}
