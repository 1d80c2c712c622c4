/*
 * Connects the app to the oximeter. searchOximeters starts an LE scan that stops by itself after
 * Constants.BT_SCAN_PERIOD. The first device whose name and address prefix match stops the scan
 * and is connected through the bound BluetoothLeService. Once checkBluetoothStatusAndUpdateUi
 * registers mBleReceiver, the service's broadcasts update the flags and the fragment's UI. A
 * services-discovered broadcast runs findCharacteristics, which stores the send and receive
 * characteristics used by every later command. Notified bytes go from the service straight to the
 * fragment; getDataParser and getPackageParser give it the parsers built here, with DataParser
 * feeding complete frames into the same PackageParser.
 */
package com.evrerio.activity.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.activity.dataparser.DataParser;
import com.evrerio.activity.dataparser.PackageParser;
import com.evrerio.ble.BluetoothLeService;
import com.evrerio.ble.Const;

/**
 * Scans for the oximeter, connects to it through BluetoothLeService and finds its send and receive
 * characteristics, for a fragment that is an UpdateBleUI, a PackageParser.OnDataChangeListener and
 * a BluetoothLeService.RecvListener (and, for the wrist device, a PackageParser.onCmdRspListener).
 */
public class BleScanHelper {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * A device is accepted only when its address starts with this prefix and its name matches one
     * of the two device-name resources.
     */
    private final String CYPRESS_BLE_ADDRESS_PREFIX = "00:A0:50";
    // Gap between the commands sent one after another, so each goes out on its own.
    private static final long CMD_INTERVAL = 200;

    public interface UpdateBleUI {
        void onSearchOximeter(String title);

        void onSearchOximeterEnable(boolean isEnable);

        void onNotify(String title);

        void onNotifyEnable(boolean isEnable);

        void onStopNotify();

        void onUpdateUiForBluetoothStatus(boolean isEnabled);
    }

    private Activity mActivity;
    private UpdateBleUI mUpdateBleUI;
    /**
     * Read from Controller once, when the helper is built, and never looked up again.
     */
    private BluetoothAdapter mBluetoothAdapter = Controller.bluetoothAdapter;
    private PackageParser mPackageParser;
    private DataParser mDataParser;
    /**
     * Created on the constructing thread's looper, so the scan timeout and the spaced commands run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The device that onServiceConnected connects to when the binding completes.
     */
    private BluetoothDevice mTargetDevice;
    private BluetoothLeService mBLEService;
    /**
     * Null until findCharacteristics finds them; a disconnection does not clear them.
     */
    private BluetoothGattCharacteristic chSend, chReceive;
    /**
     * Once set, the scan callback ignores further matches; searchOximeters and a disconnection
     * clear it.
     */
    private boolean mIsDeviceFound = false;
    /**
     * Holds bindService's result, so unbindBleService unbinds only a binding that was made.
     */
    private boolean mIsBound = false;
    private boolean mIsConnected = false;
    /**
     * Toggled by bleNotify and cleared on disconnection, so the next bleNotify after a reconnect
     * switches notifications on.
     */
    private boolean mIsNotified = false;
    /**
     * Prevents a second registration of the same receiver.
     */
    private boolean mIsReceiverRegistered = false;

    public BleScanHelper(Activity activity, UpdateBleUI updateBleUI) {
        mActivity = activity;
        mUpdateBleUI = updateBleUI;
        // The fragment must implement OnDataChangeListener, or this cast throws
        // ClassCastException.
        mPackageParser = new PackageParser((PackageParser.OnDataChangeListener) updateBleUI);
        // A command-response listener is set only when the fragment implements that interface.
        if (updateBleUI instanceof PackageParser.onCmdRspListener) {
            mPackageParser.setCmdListener((PackageParser.onCmdRspListener) updateBleUI);
        }
        mDataParser = new DataParser(mPackageParser);
    }

    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The state counts as on only for STATE_ON; a missing extra gives ERROR, which
                // reports off.
                mUpdateBleUI.onUpdateUiForBluetoothStatus(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON);
            } else if (Constants.BT_ACTION_GATT_CONNECTED.equals(action)) {
                mIsConnected = true;
                mUpdateBleUI.onSearchOximeter("Connected");
            } else if (Constants.BT_ACTION_GATT_DISCONNECTED.equals(action)) {
                // These resets let a new search accept a device again. The service stays bound, so
                // the next match calls connect directly.
                mIsConnected = false;
                mIsNotified = false;
                mIsDeviceFound = false;
                mUpdateBleUI.onNotifyEnable(false);
                mUpdateBleUI.onSearchOximeter("Search");
                mUpdateBleUI.onSearchOximeterEnable(true);
            } else if (Constants.BT_ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Discovery is started by the service right after connecting, so this runs after
                // the connected broadcast.
                findCharacteristics();
            }
        }
    };

    /**
     * Posted by scanLeDevice(true) and removed by scanLeDevice(false), so an early stop also
     * cancels the timeout.
     */
    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Handled on the UI thread, so the first match is the only one connected.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    if (mIsDeviceFound || name == null) {
                        return;
                    }
                    // Both checks must pass: the name must equal one of the two string resources
                    // and the address must carry the prefix.
                    if ((name.equals(mActivity.getString(R.string.dev_name)) || name.equals(mActivity.getString(R.string.alt_dev_name)))
                            && device.getAddress().startsWith(CYPRESS_BLE_ADDRESS_PREFIX)) {
                        Log.i(TAG, "Name: " + name + "     Mac: " + device.getAddress());
                        // Set before binding: onServiceConnected connects to its address.
                        mTargetDevice = device;
                        mIsDeviceFound = true;
                        scanLeDevice(false);
                        // Once bound (a search after a disconnection), the service connects again.
                        if (mBLEService != null) {
                            mBLEService.connect(device.getAddress());
                        } else {
                            Intent intent = new Intent(mActivity, BluetoothLeService.class);
                            mIsBound = mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            });
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder cast works only because the service runs in this process.
            mBLEService = ((BluetoothLeService.LocalBinder) service).getService();
            // Registered before connect(), so the first bytes reach the fragment.
            mBLEService.setRecvListener((BluetoothLeService.RecvListener) mUpdateBleUI);
            // If initialize fails, nothing connects and the search button stays at
            // "Connecting...", which the scan stop set.
            if (!mBLEService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else {
                mBLEService.connect(mTargetDevice.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, the next accepted device goes down the bindService branch
            // again.
            mBLEService = null;
        }
    };

    private void findCharacteristics() {
        // The service returns null while it has no GATT connection.
        if (mBLEService == null || mBLEService.getSupportedGattServices() == null) {
            return;
        }
        for (BluetoothGattService service : mBLEService.getSupportedGattServices()) {
            if (service.getUuid().equals(Const.UUID_SERVICE_DATA)) {
                chSend = service.getCharacteristic(Const.UUID_CHARACTER_SEND);
                chReceive = service.getCharacteristic(Const.UUID_CHARACTER_RECEIVE);
            }
        }
        // The notify button is enabled only when both characteristics exist.
        if (chSend == null || chReceive == null) {
            Log.e(TAG, "The data service or its characteristics are missing");
            return;
        }
        mUpdateBleUI.onNotifyEnable(true);

        // The wrist device answers on the receive characteristic: it is switched on, then the
        // device is asked its time, MAC and versions.
        if (mUpdateBleUI instanceof PackageParser.onCmdRspListener) {
            mBLEService.setCharacteristicNotification(chReceive, true);
            // These match Const's read-time, read-MAC, software-version and hardware-version
            // codes. With CMD_INTERVAL at 200, they go out 200, 400, 600 and 800 ms after
            // discovery.
            int[] cmds = {0x11, 0x12, 0xE0, 0xE1};
            for (int i = 0; i < cmds.length; i++) {
                // A final copy per iteration, so each delayed runnable sends its own code.
                final int cmd = cmds[i];
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mBLEService and chSend are read when the runnable runs, not when it was
                        // posted.
                        PackageParser.sendBleCmd(mBLEService, chSend, cmd, null);
                    }
                }, CMD_INTERVAL * (i + 1));
            }
        }
    }

    /**
     * Reports the adapter's state, and listens for its changes and for the BLE service's
     * broadcasts until unregisterBleReceiver.
     */
    public void checkBluetoothStatusAndUpdateUi() {
        if (!mIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(Constants.BT_ACTION_GATT_CONNECTED);
            filter.addAction(Constants.BT_ACTION_GATT_DISCONNECTED);
            filter.addAction(Constants.BT_ACTION_GATT_SERVICES_DISCOVERED);
            // From Tiramisu on, the receiver is registered as not exported. The service's
            // broadcasts are limited to this package, so they still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActivity.registerReceiver(mBleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mActivity.registerReceiver(mBleReceiver, filter);
            }
            mIsReceiverRegistered = true;
        }
        // The current state is reported on every call, even when the receiver was already
        // registered.
        mUpdateBleUI.onUpdateUiForBluetoothStatus(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    /**
     * Throws IllegalArgumentException when the receiver is not registered.
     */
    public void unregisterBleReceiver() {
        // Clearing the flag lets the next checkBluetoothStatusAndUpdateUi register the receiver
        // again.
        mIsReceiverRegistered = false;
        mActivity.unregisterReceiver(mBleReceiver);
    }

    public void unbindBleService() {
        if (mIsBound) {
            mActivity.unbindService(mServiceConnection);
            mIsBound = false;
        }
        // Cleared even when nothing was bound, so bleNotify then does nothing.
        mBLEService = null;
    }

    public void searchOximeters() {
        // Cleared so the scan callback accepts a device again.
        mIsDeviceFound = false;
        scanLeDevice(true);
    }

    /**
     * A scan stops by itself after Constants.BT_SCAN_PERIOD ms.
     */
    public void scanLeDevice(boolean enable) {
        if (enable) {
            // The timeout is posted before the scan starts; scanLeDevice(false) cancels it.
            mHandler.postDelayed(mStopScan, Constants.BT_SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mUpdateBleUI.onSearchOximeter("Searching...");
            mUpdateBleUI.onSearchOximeterEnable(false);
        } else {
            mHandler.removeCallbacks(mStopScan);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // A found device means the callback stopped the scan, so the button stays disabled
            // while connecting. A timeout with no match re-enables Search.
            if (mIsDeviceFound) {
                mUpdateBleUI.onSearchOximeter("Connecting...");
            } else {
                mUpdateBleUI.onSearchOximeter("Search");
                mUpdateBleUI.onSearchOximeterEnable(true);
            }
        }
    }

    /**
     * Switches notifications of the receive characteristic on, or has the fragment switch them off.
     */
    public void bleNotify() {
        // Does nothing until findCharacteristics has found the receive characteristic.
        if (mBLEService == null || chReceive == null) {
            return;
        }
        // The flag flips before acting: false becomes true, notifications go on and the button
        // reads "Notify Off"; the next call only asks the fragment via onStopNotify.
        mIsNotified = !mIsNotified;
        if (mIsNotified) {
            mBLEService.setCharacteristicNotification(chReceive, true);
            mUpdateBleUI.onNotify("Notify Off");
        } else {
            mUpdateBleUI.onStopNotify();
        }
    }

    public void sendDnldRecCountRequest() {
        // 0x15 is Const's read-records-count code.
        PackageParser.sendBleCmd(mBLEService, chSend, 0x15, null);
    }

    public void sendDnldRecordRequest() {
        // 0x02 is Const's read-record code.
        PackageParser.sendBleCmd(mBLEService, chSend, 0x02, null);
    }

    public void sendSetTimeRequest() {
        // 0x22 is the set-time code; per Const, sendBleCmd fills the time payload and checksum.
        PackageParser.sendBleCmd(mBLEService, chSend, 0x22, null);
    }

    public boolean isConnected() {
        // Follows only the GATT connected and disconnected broadcasts, so it is false before the
        // receiver is registered.
        return mIsConnected;
    }

    public PackageParser getPackageParser() {
        return mPackageParser;
    }

    public DataParser getDataParser() {
        return mDataParser;
    }

    public BluetoothLeService getBleService() {
        return mBLEService;
    }

    public BluetoothGattCharacteristic getSendCharacteristic() {
        return chSend;
    }

    public BluetoothGattCharacteristic getRecvCharacteristic() {
        return chReceive;
    }
}
