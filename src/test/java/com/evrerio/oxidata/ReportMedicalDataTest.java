/*
 * Checks ReportMedicalDataIntentService, which averages the readings and GPS fixes gathered in
 * DataManager and logs them to WebServiceRig's stub under the current family member. Its
 * onHandleIntent keeps looping while a current activity is set. report therefore runs it on a
 * separate thread and ends it by clearing that activity. The second test also walks the Home tab's
 * GPS status, permission request and settings button before feeding two fixes between two
 * readings.
 */
package com.evrerio.oxidata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evrerio.Controller;
import com.evrerio.R;
import com.evrerio.WebServiceRig;
import com.evrerio.activity.MainActivity;
import com.evrerio.server.model.FamilyMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportMedicalDataTest extends WebServiceRig {

    /**
     * Runs the report service's loop on its own thread until LogHeartRate2, which follows
     * LogBloodOxygen, has arrived, then takes the main screen away.
     */
    private static void report() throws Exception {
        ReportMedicalDataIntentService service =
                Robolectric.buildIntentService(ReportMedicalDataIntentService.class).create().get();
        // onHandleIntent keeps looping until the current activity is cleared, so it runs on its
        // own thread.
        Thread loop = new Thread(() -> service.onHandleIntent(new Intent()));
        loop.start();
        try {
            await("the logged readings", () -> !stub.getHeartRateLog().isEmpty());
        } finally {
            // Placed in finally, so a failed wait still ends the loop before the join.
            Controller.setCurrentActivity(null);
            // Waits up to ten seconds for the loop to see that the activity is gone.
            loop.join(10000);
        }
        assertFalse("the loop ends with the main screen", loop.isAlive());
    }

    @Test
    public void averagedReadingIsLoggedForTheCurrentMemberWhileTheMainScreenIsUp() throws Exception {
        login();
        stub.addMember(fields("Name", "Ann"));
        FamilyMember ann = loadMembers().get(0);
        // Arguments are pulse, SpO2 and PI, matching the Pulse and OxygenLevel values logged
        // below.
        DataManager.addData(72, 97, 5);
        DataManager.addData(75, 99, 7);
        // Started with no current activity, the service ends at once and keeps the readings.
        Robolectric.buildIntentService(ReportMedicalDataIntentService.class).create().get().onHandleIntent(new Intent());
        assertEquals(2, DataManager.getDataCount());
        // An activity that is only built, not set up, is enough to keep the loop running.
        Controller.setCurrentActivity(Robolectric.buildActivity(MainActivity.class).get());

        report();

        assertEquals(1, stub.getBloodOxygenLog().size());
        Map<String, String> logged = stub.getBloodOxygenLog().get(0);
        assertEquals(ann.getVirtualDeviceID(), logged.get("DeviceID"));
        assertEquals("1", logged.get("UserID"));
        // SpO2 (97 + 99) / 2 = 98; pulse (72 + 75) / 2 = 73.5 is cut to 73.
        assertEquals("98", logged.get("OxygenLevel"));
        assertEquals("73", logged.get("Pulse"));
        // The pattern is ISO 8601 with milliseconds and a numeric UTC offset.
        assertTrue(logged.get("TimeStamp"),
                logged.get("TimeStamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        // The report empties DataManager.
        assertFalse(DataManager.hasData());
    }

    /** A GPS fix, a second after the one before (the app asks for one a second at most). */
    private static Location position(double latitude, double longitude, float speed) {
        // Moves the shadow clock first, so SystemClock gives each fix an elapsed time one second
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        return location;
    }

    @Test
    public void gpsStateShowsOnTheHomeTabAndPositionsAreReportedWithThePulse() throws Exception {
        login();
        stub.addMember(fields("Name", "Ann"));
        loadMembers();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // GPS starts disabled, so the Home tab comes up in the off state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.tab_container_view);
        View home = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        TextView gpsText = home.findViewById(R.id.text_gps);
        View gpsButton = home.findViewById(R.id.button_gps);
        assertTrue(gpsText.getText().toString().startsWith("GPS is OFF."));
        assertEquals(R.drawable.gps_off, shadowOf(gpsButton.getBackground()).getCreatedFromResId());
        // The Home tab asked for location (REQUEST_COARSE_LOCATION, in the fragment's low 16 bits).
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        // A fragment's permission request carries the fragment's index in the upper 16 bits, so
        // only the low half is compared.
        assertEquals(1, asked.requestCode & 0xffff);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        gpsButton.performClick();
        // While off, the button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());

        // Back from the settings with GPS on and location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pause and resume make the tab check the provider and the permissions again.
        main.pause().resume();
        assertTrue(gpsText.getText().toString().startsWith("GPS is ON."));
        assertEquals(R.drawable.gps_on, shadowOf(gpsButton.getBackground()).getCreatedFromResId());
        gpsButton.performClick();
        // While on, the button only shows a dialog.
        assertEquals("GPS is already ON.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        DataManager.addData(72, 97, 5);
        shadowOf(locationManager).simulateLocation(position(50.0, 8.0, 2f));
        DataManager.addData(76, 99, 7);
        shadowOf(locationManager).simulateLocation(position(50.5, 8.5, 4f));
        // Runs any posted location work before the count.
        shadowOf(Looper.getMainLooper()).idle();
        // Two readings and two fixes make four entries.
        assertEquals(4, DataManager.getDataCount());

        report();

        // SpO2 is again (97 + 99) / 2 = 98.
        assertEquals("98", stub.getBloodOxygenLog().get(0).get("OxygenLevel"));
        Map<String, String> logged = stub.getHeartRateLog().get(0);
        // The fixes are averaged like the readings: pulse (72 + 76) / 2 = 74, latitude (50.0 +
        // 50.5) / 2 = 50.25, longitude (8.0 + 8.5) / 2 = 8.25, speed (2 + 4) / 2 = 3.0.
        assertEquals("74 50.25 8.25 3.0", logged.get("Pulse") + " " + logged.get("Latitude") + " "
                + logged.get("Longitude") + " " + logged.get("Speed"));
        // Both logs share one time stamp.
        assertEquals(stub.getBloodOxygenLog().get(0).get("TimeStamp"), logged.get("TimeStamp"));
    }
}
