/*
 * Runs the home tab of a Bluetooth LE pulse oximeter: it finds and connects to the device, shows
 * live SpO2, pulse rate, PI and a waveform, and gathers the device's version strings. Scanning and
 * connection are delegated to a BleScanHelper, which calls back through the UpdateBleUI methods to
 * set button text and state and to hand over the connected service and its send and receive
 * characteristics. Raw bytes from the service enter through onDataReceived and go to the scanner's
 * DataParser. PackageParser listener callbacks then post messages 2003, 2004 and 2005 to mHandler,
 * which does all UI updates on its own looper thread. mGetVerRequest and the static version fields
 * and mDevInfoEnable on MainActivity are shared session state; resetValues clears them when
 * notifications stop, and onDestroy tears the service connection down.
 */
package com.evrerio.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerio.R;
import com.evrerio.activity.dataparser.DataParser;
import com.evrerio.activity.dataparser.PackageParser;
import com.evrerio.activity.utils.BleScanHelper;
import com.evrerio.activity.waveform.WaveForm;
import com.evrerio.activity.waveform.WaveFormParams;
import com.evrerio.ble.BluetoothLeService;
import com.evrerio.oxidata.DataManager;
import com.evrerio.oxidata.ReportMedicalDataIntentService;
import com.github.lzyzsd.circleprogress.ArcProgress;

public class TabFragHome extends Fragment implements PackageParser.OnDataChangeListener,
        BluetoothLeService.RecvListener,
        View.OnClickListener,
        BleScanHelper.UpdateBleUI {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Filled from string resources in onCreateView; the scan callback accepts a device whose name
     * equals either of these two values.
     */
    private String strBluetoothName = "";
    private String strAltBluetoothName = "";
    private final String CYPRESS_BLE_ADDRESS_PREFIX = "00:A0:50";

    /**
     * Passed to requestPermissions in onResume; the code records whether coarse (1) or only fine
     * (2) location was found missing.
     */
    private final static int REQUEST_COARSE_LOCATION = 1,
                             REQUEST_FINE_LOCATION = 2;

    /**
     * Created in onCreateView; nearly every callback and lifecycle method dereferences it, so it
     * must exist before onResume or any listener call.
     */
    private BleScanHelper mBleScanner; // Use this for scan and connect to device

    private static Button btnSearchOximeters;
    private ArcProgress mApSpo2;
    private ArcProgress mApHeartRate;
    private static Button  mBtnNotify;

    private WaveFormParams mSpO2WaveParams;
    private WaveForm mSpO2WaveDraw;

    private static TextView mTvParamsBar;

    private static Button mButtonBluetooth;
    private static TextView mTextViewBluetooth;
    private static Button  mButtonGps;
    private static TextView mTextViewGps;

    private boolean mIsNotified = false;
    /**
     * Held per fragment instance and not saved, so a recreated fragment asks for location again on
     * its first resume.
     */
    private boolean mLocationAsked = false;

    /**
     * Handler for BLE scanning
     */
    private static final long SCAN_PERIOD = 5000;
    private Handler mScanHandler;

    // For bluetooth device selection
    private boolean mIsScanning = false;
    /**
     * Once true, later scan results are ignored; nothing in this class sets it back to false.
     */
    private boolean mIsDeviceFound = false;
    /**
     * Set by the scan callback before bindService, and read in onServiceConnected to pick the
     * address to connect to.
     */
    private BluetoothDevice mTargetDevice = null;
    /**
     * Set either by onServiceConnected or by onNotifyEnable from the scanner, and cleared by
     * onServiceDisconnected and onDestroy; onBackKeyPressed, stopNotify and onDestroy all check it
     * for null first.
     */
    private BluetoothLeService mBLEService;


    private TextView mTvPI;

    private ProgressBar mPbPi;

    // Alias of variables
    private BluetoothGattCharacteristic chSend, chReceive, chUpdate, chChangeBtName;
    private boolean mGetVerRequest = false; // To indicate that a request for version info has been sent

    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the handler, the scan callback and the lifecycle methods can reach the activity;
        // no method in this class clears it after detach.
        this.mActivity = activity;
    }

    /**
     * Handler used to handle data updating on UI
     */
    private Handler mHandler = new Handler() {
        // The no-argument Handler is tied to the looper of the thread that builds the fragment, so
        // the listener callbacks below can post from any thread and the UI changes still run here.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no PackageParser every message is dropped, including waveform samples that
            // don't use the parser.
            PackageParser packageParser = mBleScanner.getPackageParser();
            if (null == packageParser) {
                return;
            }

            switch (msg.what) {
                case 2003: // SpO2 parameters
                    // This is the OxiParams object that onSpO2ParamsChanged attached when posting
                    // the message.
                    PackageParser.OxiParams params = (PackageParser.OxiParams)msg.obj;
                    int hr = params.getPulseRate();
                    int sp = params.getSpo2();
                    int pi = params.getPi();

                    // A reading is stored and shown only when neither value equals its rejected
                    // value; e.g. sp=97, hr=72 passes, while sp=127 with any hr only writes the
                    // warning log and leaves the arcs unchanged.
                    if (sp != 127 && hr != 255) {
                        DataManager.addData(hr, sp, pi);
                        mApSpo2.setProgress(sp);
                        mApHeartRate.setProgress(hr);

                        mPbPi.setProgress(pi);
                        String strPi = String.valueOf(pi);
                        if (strPi != null) {
                            // For pi=5 the label reads "PI: 5".
                            mTvPI.setText(String.format("PI: " + strPi));
                        } else {
                            mTvPI.setText(String.format("PI: --"));
                        }
                        mTvPI.invalidate();

                        // The version request is sent, and the reporting service started, only
                        // on the first valid reading of a session. resetValues() clears the flag,
                        // so the next session does both again.
                        if (mGetVerRequest == false) {
                            mGetVerRequest = true;
                            Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~Requesting version info 1~~~~~~~~~~~~~~~~~~~~~");
                            // chSend is null until onNotifyEnable has copied it from the scanner,
                            // so this request relies on that callback having run first.
                            PackageParser.GetVersionInfo(mBLEService, chSend);
                            startReportMedicalDataIntentService();
                            if (mActivity instanceof MainActivity) {
                                // invalidateOptionsMenu makes the activity rebuild its options
                                // menu, so the menu can reflect the started session.
                                mActivity.invalidateOptionsMenu();
                            }
                        }
                    } else {
                        Log.w(TAG, String.format("Invalid data received: heartrate=%d; spo2=%d", hr, sp));
                    }
                    break;
                case 2004: // SpO2 waveform sample
                    // arg1 carries the sample and arg2 the flag; e.g. (wave 60, flag 0) only adds
                    // the point and leaves the params' calc flag unchanged.
                    mSpO2WaveDraw.add(msg.arg1);
                    if (msg.arg2 != 0) {
                        mSpO2WaveParams.setCalcFlag(msg.arg2);
                    }
                    break;
                case 2005: // Version info
                    // The version strings are read from the parser's fields, not from the message,
                    // which carries no payload.
                    Log.i(TAG, String.format("HW Vers=" + packageParser.mHWVer + "; SW Vers=" + packageParser.mSWVer + "; BLE Vers=" + packageParser.mBLEVer));
                    MainActivity.mHWVer = packageParser.mHWVer;
                    MainActivity.mSWVer = packageParser.mSWVer;
                    MainActivity.mBLEVer = packageParser.mBLEVer;
                    // If any of the three strings is empty another request goes out, so each
                    // incomplete reply triggers a new request until all three are filled.
                    if (MainActivity.mHWVer.isEmpty() || MainActivity.mSWVer.isEmpty() || MainActivity.mBLEVer.isEmpty()) {
                        Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~Requesting version info 2~~~~~~~~~~~~~~~~~~~~~");
                        PackageParser.GetVersionInfo(mBLEService, chSend);
                    }
                    // This test is the exact opposite of the one above, so each reply either asks
                    // again or turns the version menu on, never both.
                    if (!MainActivity.mHWVer.isEmpty() && !MainActivity.mSWVer.isEmpty() && !MainActivity.mBLEVer.isEmpty()) {
                        MainActivity.mDevInfoEnable = true;
                        Log.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~Version info menu enabled 1~~~~~~~~~~~~~~~~~~~~~");
                        if (mActivity instanceof MainActivity) {
                            mActivity.invalidateOptionsMenu();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Hops to the UI thread so that reading and setting mIsDeviceFound and binding
                    // the service all happen on one thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Devices that report no name are skipped before any name comparison.
                            if (null != device.getName()) {
                                Log.i(TAG, "run: onLeScan, device \"" + device.getName() + "\" found.");
                                if (false == mIsDeviceFound) {
                                    // A device must match one of the two configured names and also
                                    // have an address starting with CYPRESS_BLE_ADDRESS_PREFIX.
                                    if ((device.getName().equals(strBluetoothName) || device.getName().equals(strAltBluetoothName))
                                            && device.getAddress().startsWith(CYPRESS_BLE_ADDRESS_PREFIX)) {

                                        mTargetDevice = device;
                                        mIsDeviceFound = true;
                                        Log.i(TAG, "Name: " + device.getName() + "     Mac: " + device.getAddress());

                                        // Start BLE service
                                        Intent intent = new Intent(getActivity(), BluetoothLeService.class);
                                        // BIND_AUTO_CREATE creates the service if needed;
                                        // connecting continues in onServiceConnected once the
                                        // binding completes.
                                        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

                                        Log.i(TAG, "run: stop BLE scan...");
                                        // Scanning stops after the first matching device, so at
                                        // most one device is bound through this path.
                                        mBleScanner.scanLeDevice(false);
                                    }
                                }
                            }
                        }
                    });
                }
            };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast to LocalBinder works only because the service runs in this process and
            // returns that binder.
            mBLEService = ((BluetoothLeService.LocalBinder) service).getService();

            // The receive listener is registered before connect is called, so onDataReceived is in
            // place for the first bytes.
            mBLEService.setRecvListener(TabFragHome.this);

            if (!mBLEService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else {
                mBLEService.connect(mTargetDevice.getAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: service disconnected.");
            // Android calls this when the service's process is lost, not on a normal unbind, so
            // onDestroy does the cleanup in the regular case.
            mBLEService = null;
        }
    };

    public TabFragHome() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tabfrag_home, container, false);

        // Reading resources needs an attached fragment, which is why the names are loaded here and
        // not in a field initializer.
        strBluetoothName = getResources().getString(R.string.dev_name);
        strAltBluetoothName = getResources().getString(R.string.alt_dev_name);

        btnSearchOximeters = (Button) view.findViewById(R.id.btnSearchOximeters);
        btnSearchOximeters.setOnClickListener(this);
        mBtnNotify    = (Button)view.findViewById(R.id.btnNotify);
        mBtnNotify.setOnClickListener(this);

        mButtonBluetooth = (Button)view.findViewById(R.id.button_bluetooth);
        mTextViewBluetooth = (TextView)view.findViewById(R.id.text_bluetooth);
        mButtonGps = (Button)view.findViewById(R.id.button_gps);
        mTextViewGps = (TextView)view.findViewById(R.id.text_gps);

        mTvParamsBar  = (TextView) view.findViewById(R.id.tvParamsBar);
        SurfaceView spo2Sfv = (SurfaceView) view.findViewById(R.id.sfvSpO2);
        mApSpo2 = (ArcProgress) view.findViewById(R.id.arc_spo2);
        mApHeartRate = (ArcProgress) view.findViewById(R.id.arc_heartrate);

        mPbPi = (ProgressBar) view.findViewById(R.id.pb_pi);
        mTvPI = (TextView) view.findViewById(R.id.tvPI);

        mSpO2WaveParams = new WaveFormParams(1, 5, new int[]{0, 100});
        mSpO2WaveDraw = new WaveForm(this.getContext(), spo2Sfv, mSpO2WaveParams);

        // The scanner gets the activity as context and this fragment as its UpdateBleUI, so its
        // results come back through the callbacks at the end of this class.
        mBleScanner = new BleScanHelper(mActivity, this);
        mScanHandler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Check BT & Permissions in onResume");
        mBleScanner.checkBluetoothStatusAndUpdateUi();
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // GPS state is read once per resume; a change made while the tab stays resumed is not
        // picked up by this code.
        updateUiForGpsStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        // Location is asked for once per tab, under the code of the permission that is missing;
        // fine location goes with coarse, as Android 12 wants.
        if (!mLocationAsked) {
            mLocationAsked = true;
            String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            // Both permissions are requested together; if coarse is missing the code is 1, else if
            // only fine is missing it is 2, and if both are granted nothing is requested.
            if (ContextCompat.checkSelfPermission(mActivity, location[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(location, REQUEST_COARSE_LOCATION);
            } else if (ContextCompat.checkSelfPermission(mActivity, location[1]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(location, REQUEST_FINE_LOCATION);
            }
        }
    }

    /**
     * Public pass-through so code outside the fragment can ask the scanner to refresh the
     * Bluetooth UI.
     */
    public void checkBluetoothStatusAndUpdateUi() {
        mBleScanner.checkBluetoothStatusAndUpdateUi();
    }

    private void updateUiForBluetoothStatus(boolean isEnabled) {
        // The views exist only after onCreateView, so an earlier call leaves the UI untouched.
        if (btnSearchOximeters != null && mButtonBluetooth != null && mTextViewBluetooth != null) {
            if (isEnabled) {
                btnSearchOximeters.setEnabled(true);
                mButtonBluetooth.setBackgroundResource(R.drawable.bluetooth_on);
                mTextViewBluetooth.setText("Bluetooth is ON.\nBluetooth is required to use EvreRio.");
            } else {
                btnSearchOximeters.setEnabled(false);
                mButtonBluetooth.setBackgroundResource(R.drawable.bluetooth_off);
                mTextViewBluetooth.setText("Bluetooth is OFF.\nBluetooth is required to use EvreRio.\nPlease click the left button to turn it on.");
            }
        }
    }

    /**
     * Called from onResume with the current GPS provider state; public so the state can also be
     * pushed in from outside.
     */
    public void updateUiForGpsStatus(boolean isEnabled) {
        if (mButtonGps != null && mTextViewGps != null) {
            if (isEnabled) {
                mButtonGps.setBackgroundResource(R.drawable.gps_on);
                mTextViewGps.setText("GPS is ON.\nGPS is recommended for using EvreRio.");
            } else {
                mButtonGps.setBackgroundResource(R.drawable.gps_off);
                mTextViewGps.setText("GPS is OFF.\nGPS is recommended for using EvreRio.\nTo turn on GPS, click the left button.");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            Log.i(TAG, "~~~~~ Unregister Receiver ~~~~~");
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, and the catch ignores that case.
            mBleScanner.unregisterBleReceiver();
        } catch (IllegalArgumentException iae) {
            // No need to handle
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect, close and then unbind through the scanner, which bound the service. The null
        // check keeps this from running when the service was never bound or was already lost.
        if (null != mBLEService) {
            mBLEService.disconnect();
            mBLEService.close();
            mBleScanner.unbindBleService();
            mBLEService = null;
        }
    }

    @Override
    public void onSpO2ParamsChanged() {
        PackageParser packageParser = mBleScanner.getPackageParser();
        if (null != packageParser) {
            // Posts the current OxiParams object as message 2003, so the reading is handled on the
            // handler's thread.
            mHandler.obtainMessage(2003, packageParser.getOxiParams()).sendToTarget();
        }
    }

    @Override
    public void onSpO2WaveChanged(int wave, int calFactorFlag) {
        // Both ints ride in arg1 and arg2, so no object is allocated per waveform sample.
        mHandler.obtainMessage(2004, wave, calFactorFlag).sendToTarget();
    }

    @Override
    public void onGetVerInfo() {
        // Carries no data; the handler reads the version strings straight from the parser.
        mHandler.obtainMessage(2005, 0, 0).sendToTarget();
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Data can arrive before onCreateView has created the scanner, and such bytes are dropped.
        if (null == mBleScanner) {
            return;
        }

        DataParser dataParser = mBleScanner.getDataParser();
        if (null == dataParser) {
            return;
        }

        // The bytes are only appended to the scanner's DataParser; none are parsed in this method.
        dataParser.add(data);
    }

    @Override
    public void onCmdRespReceived(byte[] data, int cmdID) {
        // Should be handled by cmd responses
        Log.i(TAG, "Error: data is not parsed: " + data.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNotify:
                // Some debug logs
                String strStatus = mBleScanner.isConnected() ? "Yes." : "No.";
                Log.i(TAG, String.format("onClick: BTN Notify - " + strStatus));
                // When not connected, the click does nothing beyond the log line.
                if (mBleScanner.isConnected()) {
                    mBleScanner.bleNotify();
                }
                break;
            case R.id.btnSearchOximeters:
                // Searching, connecting and all button updates that follow go through the
                // scanner's callbacks.
                mBleScanner.searchOximeters();
                break;
            default:
                break;
        }
    }

    public void onBackKeyPressed() {
        // Does nothing when no service has been bound or handed over.
        if (null == mBLEService) {
            return;
        }

        mBLEService.setBleStopReceiving();
    }

    private void startReportMedicalDataIntentService() {
        Log.i(TAG, "startReportMedicalDataIntentService started");
        // Called once per session from the first valid reading, under the mGetVerRequest gate.
        mActivity.startService(new Intent(mActivity, ReportMedicalDataIntentService.class));
    }

    private void stopNotify() {
        Log.i(TAG, "~~~~~~~~~~~ stopNotify() ~~~~~~~~~~~");
        if (mBLEService == null) {
            return;
        }

        // chReceive comes from onNotifyEnable; resetValues then clears the readings and the
        // version gate so the next session starts fresh.
        mBLEService.setCharacteristicNotification(chReceive, false);
        mIsNotified = false;
        resetValues();
        mBtnNotify.setText(R.string.turn_on_notify);
        mBtnNotify.setEnabled(mBLEService != null);

        if (mActivity instanceof MainActivity) {
            mActivity.invalidateOptionsMenu();
        }
    }

    private void resetValues() {
        // Clearing this with the readings means the version menu stays off until a new session
        // gets all three version strings again.
        MainActivity.mDevInfoEnable = false;
        mApSpo2.setProgress(0f);
        mApHeartRate.setProgress(0f);
        mPbPi.setProgress(0);
        mTvPI.setText(R.string.pi_init_lbl);
        mTvPI.invalidate();

        // Reset local flag once notify is turned off
        mGetVerRequest = false;
    }

    ///////////////// BleScanHelper callbacks
    @Override
    public void onSearchOximeter(String title) {
        // Button text is set by the scanner as its search state changes.
        btnSearchOximeters.setText(title);
    }
    @Override
    public void onSearchOximeterEnable(boolean isEnable) {
        btnSearchOximeters.setEnabled(isEnable);
    }

    @Override
    public void onNotify(String title) {
        mBtnNotify.setText(title);
    }
    @Override
    public void onNotifyEnable(boolean isEnable) {
        mBtnNotify.setEnabled(isEnable);
        // The scanner made the connection: its service and characteristics are the ones to use.
        mBLEService = mBleScanner.getBleService();
        // chSend is used for version requests and chReceive by stopNotify; both stay null until
        // this callback first runs.
        chSend = mBleScanner.getSendCharacteristic();
        chReceive = mBleScanner.getRecvCharacteristic();
    }

    @Override
    public void onStopNotify() {
        // The scanner asks the fragment to stop notifications, which also resets the displayed
        // readings and the version state.
        stopNotify();
    }

    @Override
    public void onUpdateUiForBluetoothStatus(boolean isEnabled) {
        // Routes the scanner's Bluetooth state to the private updater, which toggles the search
        // button along with the Bluetooth icon and text.
        updateUiForBluetoothStatus(isEnabled);
    }

}
