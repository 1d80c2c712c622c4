/*
 * Decodes packets from a Bluetooth LE pulse oximeter and builds the command frames sent back to
 * it. Measurement packets arrive as int arrays through parse, which first diverts version-string
 * fragments to parseVerInfo and otherwise extracts SpO2, pulse rate, perfusion index and one
 * waveform sample, reporting them through OnDataChangeListener. Command responses arrive as byte
 * arrays through parseCmdResp, are checked for length and checksum, and are dispatched by command
 * type to onCmdRspListener. The static helpers write command frames to a characteristic, and
 * parsingCmdResp locates frame headers in a raw buffer. Each parser instance keeps state between
 * calls, so packets must be fed in arrival order.
 */
package com.evrerio.activity.dataparser;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrerio.ble.BluetoothLeService;
import com.evrerio.ble.Const;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class PackageParser {
    private final String TAG = getClass().getName();
    private OnDataChangeListener mOnDataChangeListener;
    private OxiParams mOxiParams;
    /**
     * A value of -1 means no measurement packet has been seen yet, and parse drops the first one
     * it receives.
     */
    private int pkgIndexOld = -1;
    /**
     * verIndex and strVer are shared by all three version types, so fragments of different types
     * must not interleave or they are joined into one string.
     */
    private int verIndex = 0;
    private String strVer = new String();

    public String mSWVer = new String();
    public String mHWVer = new String();
    public String mBLEVer = new String();

    /**
     * Counts record packets since the last end-of-records frame; command 2 responses use it.
     */
    private int mRecordCount = 0;

    public interface OnDataChangeListener {
        public void onSpO2WaveChanged(int data, int flag);

        public void onSpO2ParamsChanged();

        public void onGetVerInfo();
    }

    public PackageParser(OnDataChangeListener onDataChangeListener) {
        mOnDataChangeListener = onDataChangeListener;
        mOxiParams = new OxiParams();
    }

    private onCmdRspListener mCmdListener;

    public void setCmdListener(onCmdRspListener cmdListener) {
        mCmdListener = cmdListener;
    }

    /**
     * Returns true when data[0] is 255, 254 or 253, meaning the packet was a version fragment and
     * parse must stop. Each fragment adds the non-zero codes in data[1..4] as characters, up to
     * four per fragment. Software and BLE versions complete after three fragments and the hardware
     * version after one. The listener then fires and the shared buffer resets. It reads data[1..4]
     * unchecked, which relies on parse having rejected arrays shorter than 5.
     */
    private boolean parseVerInfo(int[] data) {
        int size = data.length;

        Log.i(TAG, "Total = " + size + "; " +
                "0: " + data[0] + "; " +
                "1: " + data[1] + "; " +
                "2: " + data[2]);

        boolean partial = true;
        if (data[0] == 255) {
            Log.i(TAG, "" + Arrays.toString(data));
            for (int i = 1; i < 5; i++) {
                if (data[i] != 0) {
                    strVer += (char) data[i];
                }
            }
            verIndex++;

            if (verIndex == 3) {
                mSWVer = strVer;
                strVer = "";
                verIndex = 0;

                Log.i(TAG, "" + mSWVer);
                mOnDataChangeListener.onGetVerInfo();

            }

        } else if (data[0] == 254) {
            Log.i(TAG, "" + Arrays.toString(data));
            for (int i = 1; i < 5; i++) {
                if (data[i] != 0) {
                    strVer += (char) data[i];
                }
            }
            verIndex++;

            if (verIndex == 1) {
                mHWVer = strVer;
                strVer = "";
                verIndex = 0;

                Log.i(TAG, "" + mHWVer);
                mOnDataChangeListener.onGetVerInfo();
            }

        } else if (data[0] == 253) {
            Log.i(TAG, "" + Arrays.toString(data));
            for (int i = 1; i < 5; i++) {
                if (data[i] != 0) {
                    strVer += (char) data[i];
                }
            }
            verIndex++;

            if (verIndex == 3) {
                mBLEVer = strVer;
                strVer = "";
                verIndex = 0;

                Log.i(TAG, "" + mBLEVer);
                mOnDataChangeListener.onGetVerInfo();
            }

        } else {
            if (data.length >= 3) {
                Log.i(TAG, "******** Unknown msg: Length = " + data.length +
                        String.format("",
                                data[0],
                                data[1],
                                data[2]));
            } else {
                Log.i(TAG, "******** Unknown msg: Length = " + data.length);
            }

            // Any other header is a measurement packet, so returning false lets parse decode it.
            partial = false;
        }

        return partial;
    }

    /**
     * Always returns false; results go only through mCmdListener, so setCmdListener must be called
     * before any response of a handled type arrives.
     */
    public boolean parseCmdResp(byte[] data) {
        // length is too short?
        if (data.length < 3) {
            Log.e(TAG, String.format("The response message is too short; Length = %d; data = %s",
                    data.length,
                    BluetoothLeService.bytesToHex(data)));
            return false;
        }

        // length is incorrect?
        if (data[2] < 3 || data.length < (data[2] + 2)) {
            Log.e(TAG, String.format("The response message is too short or too long; Length = %d:%d; data = %s",
                    data.length,
                    data[2],
                    BluetoothLeService.bytesToHex(data)));
            return false;
        }

        // check the checksum
        if (!checkSum(data)) {
            Log.e(TAG, "The response message checksum is incorrect!");
            return false;
        }

        byte respCmd = (byte) (data[3] & 0xFF);
        Log.i(TAG, String.format("CMD type = 0x%02x", respCmd));

        // len is data[2] + 1, the exclusive end of the payload, so the loops below read data[4]
        // through data[data[2]].
        byte len = (byte) (data[2] + 4 - 3);

        StringBuffer sBuffer = null;
        switch (respCmd) {
            case (byte) 0xE0:
                sBuffer = new StringBuffer("");
                for (int i = 4; i < len; i++) {
                    sBuffer.append((char) data[i]);
                }
                mCmdListener.onFirmwareVersionReceived(sBuffer.toString());
                break;

            case (byte) 0xE1:
                sBuffer = new StringBuffer("");
                for (int i = 4; i < len; i++) {
                    sBuffer.append((char) data[i]);
                }
                mCmdListener.onHardwareVersionReceived(sBuffer.toString());
                break;

            // Formats each payload byte as two hex digits joined by colons; %02X on a Byte prints
            // a negative byte as its unsigned two-digit value, for example -1 as FF.
            case 18:
                sBuffer = new StringBuffer("");
                for (int i = 4; i < len; i++) {
                    if (i == 4) {
                        sBuffer.append(String.format("%02X", data[i]));
                    } else {
                        sBuffer.append(String.format(":%02X", data[i]));
                    }
                }

                mCmdListener.onDeviceMacReceived(sBuffer.toString());
                break;

            // The time payload is year offset from 2000, then month, day, hour, minute and second
            // in data[4..9].
            case 17:
                if (data.length < 12) {
                    Log.e(TAG, "The device time message is too short; Length = " + data.length);
                    break;
                }
                int year = data[4] + 2000;
                byte month = data[5];
                byte day = data[6];
                byte hour = data[7];
                byte minute = data[8];
                byte second = data[9];
                byte w1 = data[10];
                byte w2 = data[11];

                // Date counts years from 1900 and months from 0; the device sends a month of 1-12.
                Date devDate = new Date(year - 1900, month - 1, day, hour, minute, second);
                Log.i(TAG, String.format("PKG_DEVICE_TIME: %d/%d/%d %d:%d:%d",
                        year, month, day,
                        hour, minute, second));
                mCmdListener.onDateTimeReceived(devDate);
                break;

            // Builds a 24-bit big-endian count: bytes 0x00, 0x01, 0x02 give 258.
            case 21:
                if (data.length < 7) {
                    Log.e(TAG, "The record count message is too short; Length = " + data.length);
                    break;
                }
                int count = ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 8) + (data[6] & 0xff);
                mCmdListener.onRecordsCountReceived(count);
                break;

            // A frame whose length byte is 3 carries no record data and marks the end of the
            // records. It reaches the listener only if no record packets came before it. Every
            // other frame is a record and is passed on with its running count, starting at 1.
            case 2:
                // End of the record
                if ((data[2] & 0xff) == 3) {
                    if (mRecordCount == 0) {
                        mCmdListener.onReadRecordFinished(data, mRecordCount);
                    }
                    mRecordCount = 0;
                }
                // Probably not the end of the record
                else {
                    mRecordCount++;
                    mCmdListener.onReadRecordFinished(data, mRecordCount);
                }

                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Adds the bytes from the length byte at data[2] through data[len] with byte wraparound. The
     * frame is valid when the one's complement of that sum equals data[len + 1]. For len = 5,
     * data[2..5] are summed and compared with data[6]. parseCmdResp has already ensured that these
     * indices exist.
     */
    private boolean checkSum(byte[] data) {
        byte chksum = 0, check = 0;
        byte len = data[2];

        Log.i(TAG, "CheckSum: " + BluetoothLeService.bytesToHex(data) + "; " +
                "LEN = " + len);

        for (int i = 2; i < len + 1; i++) {
            chksum += data[i];
        }

        check = (byte) (data[len + 2 - 1] & 0xFF);

        chksum = (byte) (~chksum & 0xFF);

        if (chksum == check) {
            return true;
        } else {
            Log.e(TAG, String.format("Incorrect checksum: %02x/%02x", chksum, check));
            return false;
        }
    }

    /**
     * Arrays shorter than 5 are ignored, because the fields below read data[0..4].
     */
    public void parse(int[] data) {
        if (data == null || data.length < 5) {
            Log.e(TAG, "The data message is too short");
            return;
        }

        if (parseVerInfo(data)) {
            return;
        }


        int pi;
        int spo2;
        int pulseRate;
        int pkgIndex;
        int wave;
        int wavel_Sig;


        spo2 = data[4];

        // Bit 6 of data[2] becomes bit 7 of the pulse rate, so data[2] = 0x40 and data[3] = 5 give
        // 128 + 5 = 133.
        pulseRate = ((data[2] & 0x40) << 1) | data[3];

        // The perfusion index is the low four bits of data[0].
        pi = data[0] & 0x0f;

        wave = data[1];

        // Packs bit 5 of data[2] into 0x10 and bit 6 of data[0] into 0x08, so the flag passed with
        // each wave sample is 0, 8, 16 or 24.
        wavel_Sig = ((data[2] & 0x20) >> 1) | ((data[0] & 0x40) >> 3);

        pkgIndex = data[1];


        // The first measurement packet after construction only seeds pkgIndexOld and is not
        // reported.
        if (pkgIndexOld == -1) {
            pkgIndexOld = pkgIndex;
            return;
        }

        pkgIndexOld = pkgIndex;

        // Params are reported only when one of the three values differs from the stored ones.
        // Every packet still reports a wave sample below.
        if (spo2 != mOxiParams.spo2 || pulseRate != mOxiParams.pulseRate || pi != mOxiParams.pi) {
            mOxiParams.update(spo2, pulseRate, pi);
            mOnDataChangeListener.onSpO2ParamsChanged();
        }

        mOnDataChangeListener.onSpO2WaveChanged(wave, wavel_Sig);
    }

    /**
     * Returns the parser's own OxiParams instance, whose fields change in place on each update.
     */
    public OxiParams getOxiParams() {
        return mOxiParams;
    }

    /**
     * Holds the last reported measurement; update is private, so only the enclosing parser changes
     * it.
     */
    @SuppressWarnings("unused")
    public class OxiParams {
        private int spo2;
        private int pulseRate;
        private int pi;

        public int getSpo2() {
            return spo2;
        }

        public int getPulseRate() {
            return pulseRate;
        }

        public int getPi() {
            return pi;
        }

        private void update(int spo2, int pulseRate, int pi) {
            this.spo2 = spo2;
            this.pulseRate = pulseRate;
            this.pi = pi;
        }
    }

    /**
     * Widens a signed byte to 0-255.
     */
    private int toUnsignedInt(byte value) {
        return value & 0xff;
    }

    // Callback functions for commands
    public interface onCmdRspListener {
        public void onFirmwareVersionReceived(String ver);

        public void onHardwareVersionReceived(String ver);

        public void onDeviceMacReceived(String mac);

        public void onDateTimeReceived(Date dateTime);

        public void onRecordsCountReceived(int count);

        public void onReadRecordFinished(byte data[], int dataLen);
    }

    /**
     * Writes a frame of a zero byte, the name's byte count, then the name bytes in the platform
     * default charset. Null service or characteristic makes it a no-op.
     */
    public static void modifyBluetoothName(BluetoothLeService bleService,
                                           BluetoothGattCharacteristic c,
                                           String name) {
        if (bleService == null || c == null) {
            return;
        }

        byte[] nameArr = name.getBytes();
        byte[] chan = new byte[2 + nameArr.length];
        chan[0] = 0;
        chan[1] = (byte) nameArr.length;

        System.arraycopy(nameArr, 0, chan, 2, nameArr.length);

        bleService.write(c, chan);

        return;
    }

    public static void UpdateBluetoothFirmware(BluetoothLeService bleService,
                                               BluetoothGattCharacteristic c) {
        if (bleService == null || c == null) {
            return;
        }

        byte[] command = {};
        bleService.write(c, command);
    }

    public static void GetVersionInfo(BluetoothLeService bleService,
                                      BluetoothGattCharacteristic c) {
        if (bleService == null || c == null) {
            return;
        }

        Log.i("GetVersionInfo", "-------------------- Sending device version request --------------------");

        byte[] command = {};
        bleService.write(c, command);
    }

    /**
     * Writes only to the characteristic whose UUID is Const.UUID_CHARACTER_SEND. It switches to
     * write-without-response for the request and afterwards restores any other write type the
     * characteristic had.
     */
    public static void GetRecordCount(BluetoothLeService bleService,
                                      BluetoothGattCharacteristic c) {
        if (bleService == null || c == null) {
            return;
        }

        if (!c.getUuid().equals(Const.UUID_CHARACTER_SEND)) {
            Log.i("GetRecordCount", "CH UUID is wrong - " + c.getUuid());
            return;
        }

        Log.i("GetRecordCount", "Sending device RecordCnt request " +
                "with CH=" + (c.getUuid()) + "; " +
                "" + c.getWriteType() + "; " +
                1);
        int writeType = c.getWriteType();
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        byte[] command = {};
        bleService.write(c, command);

        if (writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            c.setWriteType(writeType);
        }
    }

    /**
     * Returns false for a null service or characteristic, a command outside 2..225, the wrong
     * characteristic, or a command with no frame. Otherwise it returns the result of
     * bleService.write. Command 33 selects the buzzer on or off frame by whether para is 1.
     * Command 34 builds a time frame. All other commands take a fixed frame from Const.mCmdMap.
     */
    public static boolean sendBleCmd(BluetoothLeService bleService,
                                     BluetoothGattCharacteristic c,
                                     Integer bleCmd,
                                     Integer para) {
        if (bleService == null || c == null || bleCmd < 2 || bleCmd > 225) {
            Log.e("sendBleCmd", "Invalid parameter(s)");
            if (bleService == null) {
                Log.e("sendBleCmd", "*  Invalid service");
            }
            if (c == null) {
                Log.e("sendBleCmd", "*  Invalid characteristic");
            }
            if (bleCmd < 2 || bleCmd > 225) {
                Log.e("sendBleCmd", "*  Invalid command type: " + bleCmd);
            }

            return false;
        }

        if (!c.getUuid().equals(Const.UUID_CHARACTER_SEND)) {
            Log.i("sendBleCmd", "CH UUID is wrong - " + c.getUuid());
            return false;
        }

        Log.i("sendBleCmd", String.format("Sending device RecordCnt request with " +
                        "CH=%s; " +
                        "WT=%d/%d; " +
                        "CMD=0x%02x",
                c.getUuid(),
                c.getWriteType(),
                1,
                bleCmd));

        int writeType = c.getWriteType();

        // A null para is treated as 0.
        int value = 0;
        if (para != null) {
            value = para;
        }
        Log.i("sendBleCmd", "Parameter = " + value);

        byte command[];
        switch (bleCmd) {
            case 33:
                if (value == 1) {
                    command = Const.CMD_SET_BUZZ_ON;
                } else {
                    command = Const.CMD_SET_BUZZ_OFF;
                }
                break;

            case 34: {
                SimpleDateFormat sdfS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                // set it to the valid timestamp
                command = Const.CMD_SET_TIME.clone();
                // Fields follow the layout parseCmdResp reads for command 17. Calendar months are
                // 0-based, so 1 is added to give 1-12.
                command[4] = (byte) (calendar.get(Calendar.YEAR) - 2000);
                command[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
                command[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                command[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                command[8] = (byte) calendar.get(Calendar.MINUTE);
                command[9] = (byte) calendar.get(Calendar.SECOND);
                Log.i("sendBleCmd", String.format("Date: %s; %d-%d-%d %d:%d:%d",
                        calendar.getTime().toString(),
                        command[4],
                        command[5],
                        command[6],
                        command[7],
                        command[8],
                        command[9]));
                // The checksum is the one's complement of the byte sum of indices 2..9, placed at
                // index 10, the same rule checkSum verifies.
                byte sum = 0;
                for (int index = 2; index < 10; index++) {
                    Log.i("sendBleCmd", String.format("time element[%d]: %d/0x%02x",
                            index, command[index], command[index]));
                    sum += command[index];
                }
                command[10] = (byte) (~sum);
                Log.i("sendBleCmd", String.format("time element checksum: 0x%02x; %s",
                        command[10],
                        BluetoothLeService.bytesToHex(command)));

                break;
            }

            default:
                if (Const.mCmdMap.containsKey(bleCmd)) {
                    command = Const.mCmdMap.get(bleCmd);
                } else {
                    Log.e("sendBleCmd", String.format("Invalid command type: 0x%02x; Total = %d", bleCmd, Const.mCmdMap.size()));
                    return false;
                }
                break;
        }

        // Same write-type switch and restore as in GetRecordCount.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean resp = bleService.write(c, command);

        if (writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            c.setWriteType(writeType);
        }

        return resp;
    }

    /**
     * Masks each int to its low 8 bits and delegates to the byte version.
     */
    public static int parsingCmdResp(int[] data, int offset) {
        byte[] array = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            array[i] = (byte) (data[i] & 0xff);
        }

        return parsingCmdResp(array, offset);
    }

    /**
     * Scans from offset for the header bytes 0x55 0xAA and returns the index of the 0x55, or -1 if
     * none is found or the buffer is shorter than 2. A run of 0x55 bytes is skipped to its last
     * byte. For example, 00 55 55 AA from offset 0 returns 2. A 0x55 in the final byte returns
     * that index as a partial header, so the caller can keep it and wait for more data.
     */
    public static int parsingCmdResp(byte[] data, int offset) {
        int total = data.length;

        if (total < 2) {
            return -1;
        }

        for (int index = offset; index < total; index++) {
            while ((index < (total - 1)) &&
                    data[index] == (byte) 0x55 &&
                    data[index + 1] == (byte) 0x55) {
                index++;
            }

            // This check runs before the index + 1 read below, so that read never passes the end
            // of the buffer: at the last byte either data[index] is 0x55 and this returns, or the
            // next condition fails on data[index] first.
            if (data[index] == (byte) 0x55 &&
                    index == (total - 1)) {
                Log.i("parsingCmdResp", "Partial CMD head is found");
                return index;
            }

            // found one CMD head
            if (data[index] == (byte) 0x55 &&
                    data[index + 1] == (byte) 0xaa) {
                return index;
            }
        }

        return -1;
    }
}
