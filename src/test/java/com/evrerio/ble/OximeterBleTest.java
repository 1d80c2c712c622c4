/*
 * Drives MainActivity and its tabs under Robolectric while the shadow adapter and GATT play an
 * oximeter. Each test reaches a connected device in one order. start picks the device type and
 * tab; search binds a live BluetoothLeService and presses Search; scan feeds one advertisement to
 * the running LE scan; serve exposes the data service and reports the connection. serve also fills
 * gatt and chReceive, which the notify helpers need. Type 1, the finger device, streams five-byte
 * readings built by reading. Type 2, the wrist device, answers 0x55 0xAA command frames built by
 * respond. The main looper is run by hand after each step so that posted UI work is done before
 * the asserts.
 */
package com.evrerio.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
import static android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.WebServiceRig;
import com.evrerio.activity.BaseActivityWithSpinnerInActionbar;
import com.evrerio.activity.MainActivity;
import com.evrerio.activity.TabFragHome;
import com.evrerio.activity.waveform.WaveForm;
import com.evrerio.activity.waveform.WaveFormParams;
import com.evrerio.oxidata.DataItem;
import com.evrerio.oxidata.DataManager;
import com.evrerio.oxidata.ReportMedicalDataIntentService;
import com.evrerio.server.model.FamilyMember;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** The app's Bluetooth part through MainActivity and its tabs, with the shadows playing the device. */
@RunWith(RobolectricTestRunner.class)
public class OximeterBleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<MainActivity> main;
    private View tab;
    /**
     * gatt and chReceive are set by serve, so notify, written and the reply helpers work only
     * after a connection.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic chReceive;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        WebServiceRig.resetApp();
        // The member names the spinner shows, as a fetch of the members leaves them.
        Field names = BaseActivityWithSpinnerInActionbar.class.getDeclaredField("spinnerContentList");
        // spinnerContentList is static, so it is read with a null receiver; the added name matches
        // the member Ann set just below.
        names.setAccessible(true);
        ((List<String>) names.get(null)).add("Ann");
        FamilyMember member = new FamilyMember();
        member.setName("Ann");
        Controller.setFamilyMembers(Arrays.asList(member));
        // Every test except the two status tests, which turn Bluetooth off or remove the adapter,
        // starts with Bluetooth on.
        shadowOf(adapter).setEnabled(true);
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due and does not move the clock, so
        // delayed work such as the scan timeout or the wrist requests stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Type 1 shows the Home tab, type 2 the Downloader tab. */
    private MainActivity start(int type) {
        Controller.setDeviceType(type);
        // Type 1 opens tab 0, the Home tab, and type 2 opens tab 2, the Downloader.
        Controller.setTabSelectedPosition(type == 1 ? 0 : 2);
        // setup runs the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ViewPager pager = main.get().findViewById(R.id.tab_container_view);
        // Keeps the chosen tab's root view, where view() looks up widgets.
        tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(type == 1 ? 0 : 2).getView();
        return main.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) tab.findViewById(id);
    }

    private void search(int type) {
        start(type);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Makes a bind to BluetoothLeService hand back this instance's binder, so the app's GATT
        // calls reach the shadow device.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        // Search starts the LE scan; no device has been seen yet.
        view(R.id.btnSearchOximeters).performClick();
    }

    private BluetoothDevice scan(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Needs the scan started by Search to be the one callback running. RSSI -40 and an empty
        // scan record do, since the search test shows that matching turns on the address and the
        // name.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        idle();
        return device;
    }

    /** The device connects and its data service is discovered. */
    private void serve(BluetoothDevice device) {
        // The GATT the app opened on a match.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService data = new BluetoothGattService(Const.UUID_SERVICE_DATA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(new BluetoothGattCharacteristic(Const.UUID_CHARACTER_SEND, PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE));
        chReceive = new BluetoothGattCharacteristic(Const.UUID_CHARACTER_RECEIVE, PROPERTY_NOTIFY, 0);
        // The client configuration descriptor that Notify writes to turn notifications on and off.
        chReceive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Constants.CLIENT_CHARACTERISTIC_CONFIG), PERMISSION_WRITE));
        data.addCharacteristic(chReceive);
        // Lets the app's service discovery find the data service.
        shadowOf(gatt).addDiscoverableService(data);
        // Reports the link as connected to the app's GATT callback.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    private void connect(int type) {
        search(type);
        // Only the address beginning 00:A0:50 with the expected name is accepted: Pulse Oximeter
        // for type 1, Wrist Oximeter for type 2.
        serve(scan("00:A0:50:00:00:01", type == 1 ? "Pulse Oximeter" : "Wrist Oximeter"));
    }

    private void notify(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        // The value is set as well, so code reading the characteristic sees the same bytes as the
        // callback's argument.
        chReceive.setValue(data);
        // Calls the app's GATT callback directly, the way a device notification would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chReceive, data);
        idle();
    }

    private void reading(int pi, int pulse, int spo2) {
        // Frame: start byte 0x80 with PI in the low bits, wave sample 40, bit 6 holding the
        // pulse's bit 7, the pulse's low seven bits, then SpO2. Pulse 150 (0x96) with PI 5 and
        // SpO2 96 gives 0x85 40 0x40 22 96.
        notify(0x80 | pi, 40, (pulse >> 1) & 0x40, pulse & 0x7f, spo2);
    }

    /** A wrist device response: 0x55 0xAA LEN CMD payload CHK. */
    private void respond(int cmd, int... payload) {
        // LEN counts CMD, payload and CHK: the payload length plus 3, which is the frame length
        // minus 2.
        int[] frame = new int[payload.length + 5];
        frame[0] = 0x55;
        frame[1] = 0xAA;
        frame[2] = payload.length + 3;
        frame[3] = cmd;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        for (int i = 2; i < frame.length - 1; i++) {
            // Sums LEN through the last payload byte in int; the byte cast in notify keeps the low
            // 8 bits. For respond(0x15, 0, 0, 2): 0x06+0x15+0x02 = 0x1D, and its NOT is 0xE2.
            frame[frame.length - 1] += frame[i];
        }
        frame[frame.length - 1] = ~frame[frame.length - 1];
        notify(frame);
    }

    private byte[] written() {
        // The last value the app wrote through the GATT: either a command on the send
        // characteristic or a descriptor value from Notify.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private float progress(int id) {
        // For the wrist download, the SpO2 arc shows the share of records done.
        return ((ArcProgress) view(id)).getProgress();
    }

    @Test
    public void bluetoothStatusFollowsTheAdapterAndItsButtonAsksToEnable() throws Exception {
        // Off before start, so the tab comes up in the off state.
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = start(2);
        // The main screen's receiver is registered again after a pause.
        main.pause().resume();
        Field receiver = MainActivity.class.getDeclaredField("mReceiver");
        receiver.setAccessible(true);
        // Reads the private mReceiver and finds it among the app's receivers for adapter state
        // changes.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).contains(receiver.get(activity)));
        Button button = view(R.id.button_bluetooth);
        assertTrue(text(view(R.id.text_bluetooth)).startsWith("Bluetooth is OFF."));
        assertEquals(R.drawable.bluetooth_off, shadowOf(button.getBackground()).getCreatedFromResId());
        assertFalse(view(R.id.btnSearchOximeters).isEnabled());
        // While off, the button asks the system to enable Bluetooth through
        // startActivityForResult.
        button.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // The tab updates from the ACTION_STATE_CHANGED broadcast carrying STATE_ON.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(text(view(R.id.text_bluetooth)).startsWith("Bluetooth is ON."));
        assertEquals(R.drawable.bluetooth_on, shadowOf(button.getBackground()).getCreatedFromResId());
        assertTrue(view(R.id.btnSearchOximeters).isEnabled());
        // While on, the button only shows a dialog.
        button.performClick();
        assertEquals("Bluetooth is already ON.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutAnAdapterTheAppStartsAndShowsBluetoothOff() {
        // getDefaultAdapter now returns null; the app's onCreate runs again so it sees no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ((Controller) app).onCreate();
        MainActivity activity = start(1);
        assertTrue(text(view(R.id.text_bluetooth)).startsWith("Bluetooth is OFF."));
        // Pops the location request first, so the next check sees only what the button starts.
        shadowOf(activity).getNextStartedActivityForResult(); // the location permission request
        view(R.id.button_bluetooth).performClick();
        // With no adapter, the button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void searchConnectsTheMatchingOximeterOnly() {
        search(1);
        View searchButton = view(R.id.btnSearchOximeters);
        // The scan timeout fires: with no match, the scan stops and Search is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.BT_SCAN_PERIOD));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(searchButton.isEnabled());

        searchButton.performClick();
        assertEquals("Searching...", text(searchButton));
        assertFalse(searchButton.isEnabled());
        // The right address start with another name, then the right name at another address:
        // neither is connected.
        BluetoothDevice otherName = scan("00:A0:50:00:00:02", "Thermometer");
        BluetoothDevice otherMaker = scan("00:11:22:00:00:03", "Pulse Oximeter");
        // The service is bound only after a device matches.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        BluetoothDevice oximeter = scan("00:A0:50:00:00:01", "Pulse Oximeter");
        // A match stops the scan at once.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(otherName).getBluetoothGatts().isEmpty() && shadowOf(otherMaker).getBluetoothGatts().isEmpty());
        // Notify stays disabled until the GATT connects and the data service is found.
        assertFalse(view(R.id.btnNotify).isEnabled());

        serve(oximeter);
        assertEquals("Connected", text(searchButton));
        assertTrue(view(R.id.btnNotify).isEnabled());
    }

    private boolean devInfoShown() throws Exception {
        Field menu = BaseActivityWithSpinnerInActionbar.class.getDeclaredField("menu");
        menu.setAccessible(true);
        // The device-info menu item becomes visible once the version strings have arrived.
        return ((Menu) menu.get(main.get())).findItem(R.id.menu_item_devinfo).isVisible();
    }

    @Test
    public void notifyOnShowsValidReadingsAsksVersionsAndStartsReporting() throws Exception {
        connect(1);
        Button notifyButton = view(R.id.btnNotify);
        notifyButton.performClick();
        assertEquals("Notify Off", text(notifyButton));
        // Turning Notify on writes ENABLE_NOTIFICATION_VALUE to the client configuration
        // descriptor.
        assertArrayEquals(ENABLE_NOTIFICATION_VALUE, written());

        // Pulse 255 and SpO2 127 are the all-ones values of their 8-bit and 7-bit fields.
        reading(3, 72, 97);
        reading(3, 255, 127);
        assertEquals(0, progress(R.id.arc_spo2), 0);
        assertEquals(0, DataManager.getDataCount());
        shadowOf(app).clearStartedServices(); // the binding of BluetoothLeService
        // Pulse 150 sets the flag bit in the third byte; PI 5, pulse 150 and SpO2 96 are shown and
        // stored.
        reading(5, 150, 96);
        assertEquals(96, progress(R.id.arc_spo2), 0);
        assertEquals(150, progress(R.id.arc_heartrate), 0);
        assertEquals("PI: 5", text(view(R.id.tvPI)));
        assertEquals(5, ((ProgressBar) view(R.id.pb_pi)).getProgress());
        DataItem item = DataManager.getDataThenReset();
        assertEquals(Arrays.asList(150, 96, 5), Arrays.asList(item.heartRate, item.spo2, item.pi));
        // A finger device's frame ending in 0x55 (SpO2 85) is the stream, not a command head.
        reading(5, 77, 85);
        assertEquals(85, progress(R.id.arc_spo2), 0);
        // No version reply has arrived yet, so the device-info item is still hidden.
        assertFalse(devInfoShown());
        // The version request (GetVersionInfo's command) went out on the send characteristic.
        assertEquals(0, written().length);
        // The stored reading started the report service; it comes first because the binding's
        // entry was cleared above.
        assertEquals(ReportMedicalDataIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Version text arrives in five-byte frames: start byte 255 for software, 254 for hardware
        // and 253 for BLE, each frame carrying four characters. Frames of one kind join in order
        // and zero bytes pad them, so '1.2.' followed by '3' makes 1.2.3.
        notify(255, '1', '.', '2', '.', 255, '3', 0, 0, 0, 255, 0, 0, 0, 0, 254, 'H', '1', 0, 0,
                253, 'B', '4', '.', '0', 253, 0, 0, 0, 0, 253, 0, 0, 0, 0);
        assertEquals(Arrays.asList("1.2.3", "H1", "B4.0"), Arrays.asList(MainActivity.mSWVer, MainActivity.mHWVer, MainActivity.mBLEVer));
        assertTrue(MainActivity.mDevInfoEnable);
        assertTrue(devInfoShown());
    }

    @Test
    public void waveformSamplesReachTheDrawThread() throws Exception {
        connect(1);
        // The fake holder calls no callbacks by itself, so surfaceCreated is called by hand before
        // Notify.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view(R.id.sfvSpO2)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        view(R.id.btnNotify).performClick();
        reading(3, 72, 97);
        reading(3, 72, 97);
        ViewPager pager = main.get().findViewById(R.id.tab_container_view);
        Field paramsField = TabFragHome.class.getDeclaredField("mSpO2WaveParams");
        paramsField.setAccessible(true);
        WaveFormParams params = (WaveFormParams) paramsField.get(((FragmentPagerAdapter) pager.getAdapter()).getItem(0));
        // The draw thread takes the sample (wave 40) and moves the sweep's minimum to it.
        for (int i = 0; i < 100 && params.getValueMin() != 40; i++) {
            // The draw thread runs on its own thread, not the looper, so the loop polls: up to 100
            // tries of 20 ms, about two seconds.
            Thread.sleep(20);
        }
        assertEquals(40, params.getValueMin());

        // An interrupt ends the draw thread.
        Field waveField = TabFragHome.class.getDeclaredField("mSpO2WaveDraw");
        waveField.setAccessible(true);
        Field threadField = WaveForm.class.getDeclaredField("mDrawThread");
        threadField.setAccessible(true);
        Thread draw = (Thread) threadField.get(waveField.get(((FragmentPagerAdapter) pager.getAdapter()).getItem(0)));
        // The draw thread is read from WaveForm's private field, interrupted and given two seconds
        // to end.
        draw.interrupt();
        draw.join(2000);
        assertFalse(draw.isAlive());
    }

    @Test
    public void notifyOffResetsTheReadings() {
        connect(1);
        Button notifyButton = view(R.id.btnNotify);
        notifyButton.performClick();
        reading(3, 72, 97);
        reading(5, 150, 96);
        notifyButton.performClick();
        // Notify off writes DISABLE_NOTIFICATION_VALUE and clears both arcs, the PI text and the
        // PI bar.
        assertArrayEquals(DISABLE_NOTIFICATION_VALUE, written());
        assertEquals("Notify", text(notifyButton));
        assertEquals(0, progress(R.id.arc_spo2) + progress(R.id.arc_heartrate), 0);
        assertEquals("PI: --", text(view(R.id.tvPI)));
        assertEquals(0, ((ProgressBar) view(R.id.pb_pi)).getProgress());
    }

    @Test
    public void downloadAsksCountThenRecordsAndStoresEach() {
        // The wrist connection's delayed requests, which nextCommand waits for, stay queued
        // because this test never moves the clock.
        connect(2);
        Button download = view(R.id.btnDnld);
        assertTrue(download.isEnabled());
        download.performClick();
        assertFalse(download.isEnabled());
        // The download first asks for the record count.
        assertArrayEquals(Const.CMD_READ_RECORDS_COUNT, written());

        // Count 2, three bytes big-endian; the tab shows 0 of 2 and asks for the first record.
        respond(0x15, 0, 0, 2);
        assertEquals("Total Records: 0 / 2", text(view(R.id.tvTotalRecs)));
        assertEquals(View.VISIBLE, view(R.id.tvTotalRecs).getVisibility());
        assertArrayEquals(Const.CMD_READ_RECORD, written());
        // Payload: year minus 2000, month, day, hour, minute, second, SpO2, pulse. After record 1
        // of 2, the arc reads 50.
        respond(0x02, 24, 1, 15, 10, 20, 30, 97, 70);
        assertEquals(50, progress(R.id.arc_spo2), 0);
        assertEquals("Total Records: 1 / 2", text(view(R.id.tvTotalRecs)));
        respond(0x02, 26, 2, 3, 22, 5, 59, 91, 142);
        assertEquals(100, progress(R.id.arc_spo2), 0);
        assertEquals("Total Records: 2 / 2", text(view(R.id.tvTotalRecs)));

        // Dates are built from the record's fields alone (no milliseconds or day of today).
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Both records are stored in arrival order.
        List<DataItem> items = DataManager.getDataItemListThenReset();
        assertEquals(2, items.size());
        assertEquals("2024-01-15 10:20:30.000 97 70", format.format(items.get(0).timeStamp) + " " + items.get(0).spo2 + " " + items.get(0).heartRate);
        assertEquals("2026-02-03 22:05:59.000 91 142", format.format(items.get(1).timeStamp) + " " + items.get(1).spo2 + " " + items.get(1).heartRate);
    }

    private static int[] time(Calendar c) {
        // The eight-byte time payload: year minus 2000, one-based month, day, hour, minute, second
        // and two zeros. For example, Jan 15 2024 at 10:20:30 gives 24, 1, 15, 10, 20, 30, 0, 0.
        return new int[]{c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0, 0};
    }

    private void nextCommand(byte[] expected) {
        // The wrist requests are posted with a delay; moving the clock 200 ms lets the next one go
        // out before its reply is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertArrayEquals(expected, written());
    }

    @Test
    public void wristDeviceIsAskedTimeMacAndVersionsAndItsClockIsSet() {
        connect(2);
        // After connecting, the app first reads the device clock.
        nextCommand(Const.CMD_READ_DEVICE_TIME);
        Calendar clock = Calendar.getInstance();
        respond(0x11, time(clock));
        // A device time equal to the phone's brings no set-time command.
        assertArrayEquals(Const.CMD_READ_DEVICE_TIME, written());
        clock.add(Calendar.MINUTE, -2);
        // With the device two minutes behind, the app writes an 11-byte frame whose command byte
        // 0x22 sets the time.
        respond(0x11, time(clock));
        assertEquals(11, written().length);
        assertEquals(0x22, written()[3]);

        nextCommand(Const.CMD_READ_DEVICE_MAC);
        // Six MAC bytes become upper-case hex pairs joined by colons.
        respond(0x12, 0x00, 0xA0, 0x50, 0x01, 0x02, 0xFF);
        assertEquals("00:A0:50:01:02:FF", MainActivity.mMacAddr);
        // Then the software version (0xE0) and the hardware version (0xE1); each reply's payload
        // is taken as text.
        nextCommand(Const.CMD_READ_SW_VER);
        respond(0xE0, 'S', '1');
        assertEquals("S1", MainActivity.mSWVer);
        nextCommand(Const.CMD_READ_HW_VER);
        respond(0xE1, 'H', '2');
        assertEquals("H2", MainActivity.mHWVer);
    }

    @Test
    public void backKeyStopsReceiving() {
        connect(1);
        view(R.id.btnNotify).performClick();
        reading(3, 72, 97);
        reading(5, 150, 96);
        // After Back, new notifications change nothing: the arc stays at 96, and only the PI 5
        // reading is stored.
        main.get().onBackPressed();
        reading(6, 140, 95);
        assertEquals(96, progress(R.id.arc_spo2), 0);
        assertEquals(1, DataManager.getDataCount());
    }

    @Test
    public void destroyingTheActivityDisconnectsAndUnbinds() {
        connect(1);
        main.pause().stop().destroy();
        // Destroy closes the GATT, broadcasts the disconnect and unbinds the one service
        // connection.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(Constants.BT_ACTION_GATT_DISCONNECTED,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void responseAfterTheDownloaderIsDestroyedIsDropped() {
        connect(2);
        // The last request written before destroy, whichever it was.
        byte[] last = written();
        main.pause().stop().destroy();
        respond(0x15, 0, 0, 2);
        assertArrayEquals(last, written()); // no record request follows
    }
}
