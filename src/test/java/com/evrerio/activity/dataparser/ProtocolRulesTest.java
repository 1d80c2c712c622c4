/*
 * Checks the device protocol against hand-built byte frames, with no real device involved. A
 * DataParser takes byte chunks and cuts five-byte stream frames at bytes whose high bit is set.
 * Each frame goes to a PackageParser whose parse is overridden so the test can record it. Command
 * responses have the form 0x55 0xAA LEN CMD payload CHK, where LEN is the frame length minus two
 * and CHK is the bitwise NOT of the byte sum from LEN through the last payload byte. These frames
 * are checked both as PackageParser reads them and as sendBleCmd builds them. The last test covers
 * the waveform's base and range arithmetic.
 */
package com.evrerio.activity.dataparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evrerio.activity.TabFragDnload;
import com.evrerio.activity.waveform.WaveFormParams;
import com.evrerio.ble.BluetoothLeService;
import com.evrerio.ble.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The rules of the device protocol and of the waveform's scale. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    /**
     * Keeps only the low 8 bits of each value, so 0xFF becomes the byte -1 and values above 0x7F
     * can be written as plain ints.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void dataParserCutsFiveByteFramesAtStartBytes() {
        final List<String> frames = new ArrayList<>();
        DataParser parser = new DataParser(new PackageParser(null) {
            @Override
            public void parse(int[] data) {
                frames.add(Arrays.toString(data));
            }
        });
        // 0x12 and 0x34 come before any high-bit byte and are dropped; 0x81 opens a frame that the
        // next chunk's 3 and 4 complete.
        parser.add(bytes(0x12, 0x34, 0x81, 1, 2));
        parser.add(bytes(3, 4, 0x82, 5));
        // 0xFF arrives while the frame opened by 0x82 holds only two bytes, so that partial frame
        // is dropped and a new one starts; 0x83 6 at the end is unfinished and is not reported.
        parser.add(bytes(0xFF, 'A', 0, 0, 0, 0x83, 6));
        // Frame bytes come out as unsigned ints, so 0x81 shows as 129 rather than -127.
        assertEquals(Arrays.asList("[129, 1, 2, 3, 4]", "[255, 65, 0, 0, 0]"), frames);
    }

    @Test
    public void commandResponsesNeedTheirLengthAndChecksum() {
        final List<Object> got = new ArrayList<>();
        PackageParser parser = new PackageParser(null);
        parser.setCmdListener(new PackageParser.onCmdRspListener() {
            public void onFirmwareVersionReceived(String ver) { got.add(ver); }
            public void onHardwareVersionReceived(String ver) { got.add(ver); }
            public void onDeviceMacReceived(String mac) { got.add(mac); }
            public void onDateTimeReceived(Date dateTime) { got.add(dateTime); }
            public void onRecordsCountReceived(int count) { got.add(count); }
            public void onReadRecordFinished(byte[] data, int dataLen) { got.add(dataLen); }
        });
        // Valid: LEN 6 fits the eight bytes, and 0x06+0x15+0x01+0x02+0x80 = 0x9E, whose NOT is
        // 0x61; the three payload bytes read big-endian give the record count 0x010280.
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x06, 0x15, 0x01, 0x02, 0x80, 0x61));
        // The same frame with checksum 0x62 yields no callback.
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x06, 0x15, 0x01, 0x02, 0x80, 0x62));
        // Shorter than its LEN promises, so nothing is reported.
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x06, 0x15, 0x01, 0x02));
        // The checksum 0x1C is the NOT of 0x02+0xE1, yet LEN 2 does not fit the five bytes, and no
        // callback follows.
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x02, 0xE1, 0x1C));
        // LEN 5 ends the frame at 0x91, the NOT of the sum 0x05+0xE1+'V'+'2'; the two trailing
        // zeros lie past the frame and are ignored.
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x05, 0xE1, 'V', '2', 0x91, 0, 0));
        // the device time, from its fields alone: no part of today's date or milliseconds
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x0B, 0x11, 24, 11, 15, 8, 30, 0, 0, 0, 0x8B));
        // a record, the end-of-download marker (LEN 3), then the next download's first record
        byte[] record = bytes(0x55, 0xAA, 0x0B, 0x02, 24, 12, 17, 10, 0, 0, 98, 72, 0x09);
        parser.parseCmdResp(record);
        // The end-of-download marker: LEN 3 with no payload, and checksum 0xFA, the NOT of
        // 0x02+0x03.
        parser.parseCmdResp(bytes(0x55, 0xAA, 0x03, 0x02, 0xFA));
        parser.parseCmdResp(record);
        // GregorianCalendar months count from zero, so 10 is the frame's one-based month 11. The
        // result ends in 1, 1 rather than 1, 2, so the record after the marker is counted from one
        // again.
        assertEquals(Arrays.<Object>asList(0x010280, "V2", new GregorianCalendar(2024, 10, 15, 8, 30).getTime(), 1, 1), got);

        // The result is where the 0x55 0xAA head starts: the 0x55 at index 1 is followed by
        // another 0x55, so the head is found at index 2.
        assertEquals(2, PackageParser.parsingCmdResp(bytes(0x81, 0x55, 0x55, 0xAA, 0x03), 0));
        // A trailing 0x55 counts as a head whose 0xAA has not arrived yet, so its index comes
        // back.
        assertEquals(1, PackageParser.parsingCmdResp(bytes(0x81, 0x55), 0));
        // With no 0x55 0xAA pair and no 0x55 at the end, the result is -1.
        assertEquals(-1, PackageParser.parsingCmdResp(bytes(0x81, 0x2A, 0x55, 0x01), 0));
    }

    @Test
    public void sendBleCmdWritesWholeFramesOnTheSendCharacteristicOnly() {
        new TabFragDnload();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        service.initialize();
        service.connect("00:A0:50:00:00:01");
        // connect opened a GATT on the shadow device; each frame the app writes is read back from
        // that first GATT.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:A0:50:00:00:01"))
                .getBluetoothGatts().get(0);
        BluetoothGattCharacteristic send = new BluetoothGattCharacteristic(Const.UUID_CHARACTER_SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Puts send under a primary data service, as service discovery would.
        new BluetoothGattService(Const.UUID_SERVICE_DATA, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(send);

        // The loop checks each of the 11 commands in the map.
        assertEquals(11, Const.mCmdMap.size());
        for (int cmd : Const.mCmdMap.keySet()) {
            assertTrue(PackageParser.sendBleCmd(service, send, cmd, 1));
            byte[] frame = shadowOf(gatt).getLatestWrittenBytes();
            // Rebuilds the 16-bit head, masking each byte so the sign of 0xAA does not spread into
            // the result.
            assertEquals(0x55AA, ((frame[0] & 0xff) << 8) | (frame[1] & 0xff));
            assertEquals(frame.length - 2, frame[2]);
            assertEquals(cmd, frame[3] & 0xff);
            byte sum = 0;
            // Byte addition wraps, so sum keeps only the low 8 bits, which is what CHK is compared
            // with.
            for (int i = 2; i < frame.length - 1; i++) {
                sum += frame[i];
            }
            assertEquals((byte) ~sum, frame[frame.length - 1]);
            // With argument 1, the buzzer command must equal the fixed CMD_SET_BUZZ_ON frame.
            if (cmd == 0x21) {
                assertArrayEquals(Const.CMD_SET_BUZZ_ON, frame);
            } else if (cmd == 0x22) {
                // The set-time frame carries the phone's clock: year minus 2000, then Calendar's
                // zero-based month plus one.
                Calendar now = Calendar.getInstance();
                assertEquals(now.get(Calendar.YEAR) - 2000, frame[4]);
                assertEquals(now.get(Calendar.MONTH) + 1, frame[5]);
            }
        }
        assertFalse(PackageParser.sendBleCmd(service, send, 0x99, null));
        // Unlike send, this characteristic has another UUID and no parent service, and sendBleCmd
        // refuses it.
        BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(Const.UUID_CHARACTER_RECEIVE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        assertFalse(PackageParser.sendBleCmd(service, receive, 0x15, null));
    }

    @Test
    public void waveBaseIsTheMiddleOfTheLastSweepsMinAndMax() {
        // With range {0, 100}, the base starts at the middle, 50.
        WaveFormParams params = new WaveFormParams(1, 5, new int[]{0, 100});
        assertEquals(50, params.getValueBase());
        params.setValueMin(20);
        params.setValueMax(60);
        // The base becomes (20 + 60) / 2 = 40, the middle of the last sweep's min and max.
        params.calcValueBase();
        assertEquals(40, params.getValueBase());
        // setValueRange puts min at the range's top and max at its bottom, the reverse of their
        // usual ends.
        params.setValueRange();
        assertEquals(Arrays.asList(100, 0), Arrays.asList(params.getValueMin(), params.getValueMax()));
    }
}
