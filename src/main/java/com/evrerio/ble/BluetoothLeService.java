/*
 * Keeps at most one BluetoothGatt at a time. connect closes any earlier one before opening a new
 * one, and onUnbind closes it, so the connection lasts only while clients are bound. The GATT
 * callback starts service discovery as soon as the device connects and turns the connection and
 * discovery results into broadcasts limited to this package. Notified values are routed by device
 * type. With Controller type 2, a value in which PackageParser.parsingCmdResp finds a response
 * goes to onCmdRespReceived with that index, and anything else goes to onDataReceived. initialize
 * must succeed before connect, which refuses to run without an adapter.
 */
package com.evrerio.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.activity.dataparser.PackageParser;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the oximeter. Connection changes are broadcast
 * as Constants.BT_ACTION_GATT_*; notified bytes go straight to the RecvListener, on the binder
 * thread.
 */
public class BluetoothLeService extends Service {
    private final String TAG = this.getClass().getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * A null listener makes onCharacteristicChanged drop every notification.
     */
    private RecvListener mRecvListener;
    // Set by setBleStopReceiving, cleared when notifications are switched on again.
    private boolean mStopReceiving = false;

    public interface RecvListener {
        void onDataReceived(byte[] data);

        /**
         * idx is the position parsingCmdResp returned for the response within data.
         */
        void onCmdRespReceived(byte[] data, int idx);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Every client gets this same binder and so the same service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(Constants.BT_ACTION_GATT_CONNECTED);
                // Discovery starts only once connected; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // The GATT object is not closed here; it stays until the next connect or close.
                broadcastUpdate(Constants.BT_ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so no services-discovered broadcast is sent and
            // no characteristics are found.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(Constants.BT_ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Checked after reading the value, so a stopped or listener-less service drops the
            // bytes.
            if (mStopReceiving || mRecvListener == null || data == null) {
                return;
            }
            // Only the wrist device (type 2) answers commands, with a 0x55 0xAA head; every
            // notification of the finger device is the stream.
            int idx = Controller.getDeviceType() == 2 ? PackageParser.parsingCmdResp(data, 0) : -1;
            // A negative index means no command response was found; for any device type other than
            // 2 the index is always -1.
            if (idx >= 0) {
                mRecvListener.onCmdRespReceived(data, idx);
            } else {
                mRecvListener.onDataReceived(data);
            }
        }
    };

    private void broadcastUpdate(final String action) {
        // The package restriction keeps the broadcast inside this app, matching BleScanHelper's
        // not-exported receiver.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound, ending the GATT connection with the binding.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        if (mBluetoothManager == null) {
            // The manager is fetched once and cached; the adapter below is fetched again on every
            // call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Any earlier GATT is closed first, so callbacks come from one connection only.
        // autoConnect false asks for a direct connection attempt.
        close();
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        Log.i(TAG, "Trying to create a new connection to " + address);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The GATT object is kept after disconnecting; the callback then reports
            // STATE_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Once this is null, write, setCharacteristicNotification and getSupportedGattServices
            // all do nothing.
            mBluetoothGatt = null;
        }
    }

    /**
     * Switches notifications of the characteristic on or off, in the client and in the device (its
     * Client Characteristic Configuration descriptor).
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enabled) {
        if (mBluetoothGatt == null || c == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        // This call only changes local routing. The descriptor write below tells the device to
        // start or stop notifying.
        mBluetoothGatt.setCharacteristicNotification(c, enabled);
        BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write is queued and its result is not awaited.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        // Only enabling clears the stop flag; disabling leaves it unchanged.
        if (enabled) {
            mStopReceiving = false;
        }
    }

    /**
     * Returns whether the bytes went out.
     */
    public boolean write(BluetoothGattCharacteristic c, byte[] data) {
        if (mBluetoothGatt == null || c == null) {
            return false;
        }
        c.setValue(data);
        // The value is set on the characteristic object first; the result is whether the stack
        // started the write.
        return mBluetoothGatt.writeCharacteristic(c);
    }

    /**
     * Drops all notified bytes until notifications are switched on again.
     */
    public void setBleStopReceiving() {
        mStopReceiving = true;
    }

    public void setRecvListener(RecvListener listener) {
        mRecvListener = listener;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, negatives included; for example, 0x55
            // and (byte) 0xAA give "55AA".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
