/*
 * Downloads stored oximetry records from a Bluetooth LE device, saves each one and shows the
 * download progress. BleScanHelper does the scanning and the connection, and reports Bluetooth
 * state and button states back through the UpdateBleUI callbacks. Raw bytes from
 * BluetoothLeService go either to the scanner's DataParser or, for command responses, are cut out
 * and passed to its PackageParser. That parser then calls the PackageParser callbacks here. A
 * download runs in order: the download button asks for the record count, onRecordsCountReceived
 * stores it and requests the records, and onReadRecordFinished handles each record against that
 * count. The view fields are static, so every instance shares the views from the last inflated
 * layout.
 */
package com.evrerio.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evrerio.R;
import com.evrerio.activity.dataparser.DataParser;
import com.evrerio.activity.dataparser.PackageParser;
import com.evrerio.activity.utils.BleScanHelper;
import com.evrerio.ble.BluetoothLeService;
import com.evrerio.ble.Const;
import com.evrerio.oxidata.DataManager;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.Date;

/**
 * Show the progress of downloading records from device
 */
public class TabFragDnload extends Fragment implements PackageParser.OnDataChangeListener,
        BluetoothLeService.RecvListener, View.OnClickListener, BleScanHelper.UpdateBleUI,
        PackageParser.onCmdRspListener {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final String TAG = this.getClass().getSimpleName();
    private BluetoothDevice mTargetDevice;
    private BleScanHelper mBleScanner;
    private Activity mActivity;
    private BluetoothLeService mBLEService;
    private String strBluetoothName = "";
    private String strAltBluetoothName = "";
    private String mParam1;
    private String mParam2;
    /**
     * Static, so these hold the views of whichever instance last ran onCreateView, and can be null
     * before any instance has.
     */
    private static ArcProgress mApDnld;
    private static Button mBtnDnld;
    private static Button mButtonBluetooth;
    private static TextView mTextViewBluetooth;
    private static Button btnSearchOximeters;
    private Handler mCmdHandler;
    private static TextView mTvTotalRecs;
    /**
     * Total number of records reported by the device, used as the denominator of the download
     * percentage.
     */
    private int mRecCount = 0;

    public TabFragDnload() {
        // Fills the command table that is shared through Const, so it is ready before any response
        // is parsed.
        initCmdMap();
    }

    private void initCmdMap() {
        // The map is static, so only the first fragment created fills it and later instances leave
        // it unchanged.
        if (!Const.mCmdMap.isEmpty()) {
            return;
        }
        // Keys are numeric command codes and values are the matching Const command constants.
        Const.mCmdMap.put(2, Const.CMD_READ_RECORD);
        Const.mCmdMap.put(16, Const.CMD_READ_BATT_LEVEL);
        Const.mCmdMap.put(17, Const.CMD_READ_DEVICE_TIME);
        Const.mCmdMap.put(18, Const.CMD_READ_DEVICE_MAC);
        Const.mCmdMap.put(20, Const.CMD_READ_BUZZ_STATE);
        Const.mCmdMap.put(21, Const.CMD_READ_RECORDS_COUNT);
        Const.mCmdMap.put(33, Const.CMD_SET_BUZZ_OFF);
        Const.mCmdMap.put(34, Const.CMD_SET_TIME);
        Const.mCmdMap.put(48, Const.CMD_ERASE_RECORDS);
        Const.mCmdMap.put(224, Const.CMD_READ_SW_VER);
        Const.mCmdMap.put(225, Const.CMD_READ_HW_VER);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TabFragDnload.
     */
    public static TabFragDnload newInstance(String param1, String param2) {
        TabFragDnload fragment = new TabFragDnload();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tabfrag_dnload, container, false);
        strBluetoothName = getResources().getString(R.string.dev_name);
        strAltBluetoothName = getResources().getString(R.string.alt_dev_name);
        mApDnld = (ArcProgress) view.findViewById(R.id.arc_spo2);
        // A maximum of 100 matches the percentage that onReadRecordFinished computes.
        mApDnld.setMax(100);
        mTvTotalRecs = (TextView) view.findViewById(R.id.tvTotalRecs);
        mButtonBluetooth = (Button) view.findViewById(R.id.button_bluetooth);
        mTextViewBluetooth = (TextView) view.findViewById(R.id.text_bluetooth);
        btnSearchOximeters = (Button) view.findViewById(R.id.btnSearchOximeters);
        btnSearchOximeters.setOnClickListener(this);
        mBtnDnld = (Button) view.findViewById(R.id.btnDnld);
        mBtnDnld.setOnClickListener(this);
        // mActivity was set in onAttach, which runs before onCreateView, so the helper gets a
        // non-null activity.
        mBleScanner = new BleScanHelper(mActivity, this);
        mCmdHandler = new Handler();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "Check BT & Permissions in onResume");
        // Rechecks Bluetooth on every resume, and the result comes back through
        // onUpdateUiForBluetoothStatus.
        mBleScanner.checkBluetoothStatusAndUpdateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            Log.i(TAG, "~~~~~ Unregister Receiver ~~~~~");
            mBleScanner.unregisterBleReceiver();
        } catch (IllegalArgumentException e) {
            // Handle the case where the receiver wasn't registered or was already unregistered
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "~~~~~~~~onDestroy~~~~~~~~~");
        // mBLEService is set only in onNotifyEnable, so it is still null when no connection was
        // made.
        if (mBLEService != null) {
            Log.i(TAG, "~~~--~~~ Disconnect Service ~~~--~~~");
            mBLEService.disconnect();
            mBLEService.close();
            mBLEService = null;
        } else {
            Log.i(TAG, "onDestroy: mBLEService is null");
        }

        // Clearing the scanner makes the receive callbacks below drop any data that arrives later.
        if (mBleScanner != null) {
            Log.i(TAG, "~~~--~~~ Unbind BLE Service ~~~--~~~");
            mBleScanner.unbindBleService();
            mBleScanner = null;
        }
    }

    public void onBackKeyPressed() {
        // Does nothing until a connection has supplied the service through onNotifyEnable.
        if (mBLEService == null) {
            return;
        }
        mBLEService.setBleStopReceiving();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDnld:
                // Disabled so a second download cannot start, and enabled again when
                // onNotifyEnable reports true.
                mBtnDnld.setEnabled(false);
                // Starts the chain: the count response reaches onRecordsCountReceived, which then
                // asks for the records.
                mBleScanner.sendDnldRecCountRequest();
                Log.i(TAG, "btnDnld");
                break;
            case R.id.btnSearchOximeters:
                mBleScanner.searchOximeters();
                Log.i(TAG, "SearchOximeters");
                break;
            case R.id.btnTest1:
                mBleScanner.sendDnldRecordRequest();
                Log.i(TAG, "btnTest1");
                break;
            case R.id.btnTest2:
                Log.i(TAG, "btnTest2");
                break;
        }
    }

    private void updateUiForBluetoothStatus(boolean bluetoothState) {
        // These static views are null until onCreateView has run, and a status update before that
        // is ignored.
        if (btnSearchOximeters == null || mButtonBluetooth == null || mTextViewBluetooth == null)
            return;

        if (bluetoothState) {
            btnSearchOximeters.setEnabled(true);
            mButtonBluetooth.setBackgroundResource(R.drawable.bluetooth_on);
            mTextViewBluetooth.setText("Bluetooth is ON.\nBluetooth is " +
                    "required to use EvreRio.");
        } else {
            btnSearchOximeters.setEnabled(false);
            mButtonBluetooth.setBackgroundResource(R.drawable.bluetooth_off);
            mTextViewBluetooth.setText("Bluetooth is OFF.\nBluetooth is " +
                    "required to use EvreRio.\nPlease click the left" +
                    " button to turn it on.");
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        if (mBleScanner == null)
            return;
        // Appends the bytes to the scanner's parser, and the data is dropped if either the scanner
        // or its parser is gone.
        DataParser parser = mBleScanner.getDataParser();
        if (parser == null)
            return;
        parser.add(data);
    }

    @Override
    public void onCmdRespReceived(byte[] data, int idx) {
        int len = data.length;
        // Fixed 20-byte buffer, and bytes past the copied response stay zero.
        byte[] leftData = new byte[20];
        Log.i(TAG, "onCmdRespReceived: " + BluetoothLeService.bytesToHex(data) + "; idx = " + idx);
        // The byte at idx + 2 holds the response length, so it must lie inside data.
        if (idx < 0 || idx + 2 >= len) {
            Log.e(TAG, "Bad index for resoponse message: " + idx);
            return;
        }

        // Masking with 0xff reads the length as unsigned, 0 to 255.
        int cmdLen = data[idx + 2] & 0xff;
        Log.i(TAG, "onCmdRespReceived: len = " + len + "; cmdLen = " + cmdLen);
        // Copies cmdLen + 2 bytes from idx, which must lie within data and fit in 20 bytes; for
        // example len 12, idx 2 and cmdLen 8 give 2 + 8 + 2 = 12, so data[2..11] is copied.
        if (idx + cmdLen + 2 > len || cmdLen + 2 > leftData.length) {
            Log.e(TAG, "Invalid data length: " + cmdLen);
            return;
        }
        for (int i = 0; i < cmdLen + 2; i++) {
            leftData[i] = data[idx + i];
        }

        // A response that arrives after onDestroy has cleared mBleScanner is dropped.
        if (mBleScanner == null)
            return;
        PackageParser pkgParser = mBleScanner.getPackageParser();
        if (pkgParser == null)
        {
            Log.e(TAG, "Package parser is not created");
            return;
        }
        // The parser decodes the response and calls back the matching method below, such as
        // onRecordsCountReceived.
        pkgParser.parseCmdResp(leftData);
    }

    @Override
    public void onSearchOximeter(String strBuf) {
        btnSearchOximeters.setText(strBuf);
    }

    @Override
    public void onNotifyEnable(boolean enable) {
        // The notify state decides whether a download can be started.
        mBtnDnld.setEnabled(enable);
        // The scanner made the connection: its service is the one to use.
        mBLEService = mBleScanner.getBleService();
    }

    @Override
    public void onSearchOximeterEnable(boolean enable) {
        btnSearchOximeters.setEnabled(enable);
    }

    @Override
    public void onGetVerInfo() {
    }

    /**************************************************************************************************

     Following are all methods used to establish bluetooth communication

     **************************************************************************************************/
    @Override
    public void onUpdateUiForBluetoothStatus(boolean bluetoothState) {
        updateUiForBluetoothStatus(bluetoothState);
    }

    /**************************************************************************************************

     Following are the PackageParser callbacks

     **************************************************************************************************/

    @Override
    public void onSpO2WaveChanged(int value, int arg0) {
    }

    @Override
    public void onSpO2ParamsChanged() {
    }

    @Override
    public void onNotify(String status) {
    }

    @Override
    public void onStopNotify() {
    }

    @Override
    public void onReadRecordFinished(final byte[] bytes, final int num) {
        // The parser may call back off the main thread, and the views can only be changed on it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onReadRecordFinished: num = " + num + "; Len = " + bytes[2] + "; " + BluetoothLeService.bytesToHex(bytes));
                // bytes[2] is the message length: 3 marks the end of the download, 11 (0xB)
                // carries one record, and any other value is rejected.
                if (bytes[2] != 0x3 && bytes[2] != 0xB) {
                    Log.e(TAG, "invalid CMD msg length: " + bytes[2]);
                    return;
                }
                if (bytes[2] == 0x3) {
                    Log.i(TAG, "The end of downloading: Len = " + bytes[2]);
                    return;
                }
                // Integer division happens before the widening to float, so num 3 of mRecCount 7
                // gives 300 / 7 = 42, shown as 42.0.
                float progress = num * 100 / mRecCount;
                mApDnld.setProgress(progress);
                // bytes[4] is a signed byte, so only years 0 to 127 read as positive.
                int year = bytes[4];
                // The device sends a two-digit year, so 24 becomes 2024, and a month of 1-12;
                // Date counts years from 1900 and months from 0.
                year += 2000;
                byte month = bytes[5];
                byte day = bytes[6];
                byte hour = bytes[7];
                byte minute = bytes[8];
                byte second = bytes[9];
                byte SPO2 = bytes[10];
                // The pulse is masked to 0 to 255, while SPO2 stays a signed byte.
                int Pulse = bytes[11] & 0xff;
                // The deprecated Date constructor uses the local time zone; for year 24 and month
                // 3 it receives 124 and 2.
                Date recordDate = new Date(year - 1900, month - 1, day, hour, minute, second);
                DataManager.addData(recordDate, Pulse, SPO2, 0);
                Log.i(TAG, String.format("%d/%d/%d %d:%d:%d:: SPO2=%d HR=%d; [0x%02x]/%f", year, month, day, hour, minute, second, SPO2, Pulse, bytes[12], progress));
                mTvTotalRecs.setText(String.format("Total Records: %d / %d", num, mRecCount));
            }
        });
    }

    @Override
    public void onDateTimeReceived(Date dev_time) {
        // Absolute clock difference in whole seconds; a device 90 s behind gives 90000 ms, which
        // becomes 90 and triggers a time set because it is over 60.
        long diff = new Date().getTime() - dev_time.getTime();
        diff = (diff > 0) ? diff / 1000 : -diff / 1000;
        if(diff > 60) {
            mBleScanner.sendSetTimeRequest();
        }
    }

    @Override
    public void onDeviceMacReceived(String mac) {
        // Kept in a static MainActivity field so other code can read the device MAC.
        MainActivity.mMacAddr = mac;
    }

    @Override
    public void onRecordsCountReceived(final int recCount) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the records are requested, so onReadRecordFinished has a
                // denominator when the first record arrives.
                mRecCount = recCount;
                mTvTotalRecs.setText(String.format("Total Records: 0 / %d", recCount));
                mTvTotalRecs.setVisibility(View.VISIBLE);
                mBleScanner.sendDnldRecordRequest();
            }
        });
    }

    @Override
    public void onFirmwareVersionReceived(String firmwareVer) {
        Log.i(TAG, "f/w ver: " + firmwareVer);
        // Stored in static MainActivity fields, like the MAC, for other code to read.
        MainActivity.mSWVer = firmwareVer;
    }

    @Override
    public void onHardwareVersionReceived(String hardwareVer) {
        Log.i(TAG, " h/w ver: " + hardwareVer);
        MainActivity.mHWVer = hardwareVer;
    }
}
