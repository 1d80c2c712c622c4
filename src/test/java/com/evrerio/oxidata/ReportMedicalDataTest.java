package com.evrerio.oxidata;

import static org.junit.Assert.*;

import android.content.Intent;

import com.evrerio.Controller;
import com.evrerio.WebServiceRig;
import com.evrerio.activity.MainActivity;
import com.evrerio.server.model.FamilyMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportMedicalDataTest extends WebServiceRig {

    @Test
    public void averagedReadingIsLoggedForTheCurrentMemberWhileTheMainScreenIsUp() throws Exception {
        login();
        stub.addMember(fields("Name", "Ann"));
        FamilyMember ann = loadMembers().get(0);
        Controller.setCurrentActivity(Robolectric.buildActivity(MainActivity.class).get());
        DataManager.addData(72, 97, 5);
        DataManager.addData(75, 99, 7);

        ReportMedicalDataIntentService service =
                Robolectric.buildIntentService(ReportMedicalDataIntentService.class).create().get();
        Thread loop = new Thread(() -> service.onHandleIntent(new Intent()));
        loop.start();
        try {
            await("the logged reading", () -> !stub.getBloodOxygenLog().isEmpty());
        } finally {
            Controller.setCurrentActivity(null);
            loop.join(10000);
        }
        assertFalse("the loop ends with the main screen", loop.isAlive());

        assertEquals(1, stub.getBloodOxygenLog().size());
        Map<String, String> logged = stub.getBloodOxygenLog().get(0);
        assertEquals(ann.getVirtualDeviceID(), logged.get("DeviceID"));
        assertEquals("1", logged.get("UserID"));
        assertEquals("98", logged.get("OxygenLevel"));
        assertEquals("73", logged.get("Pulse"));
        assertTrue(logged.get("TimeStamp"),
                logged.get("TimeStamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        assertFalse(DataManager.hasData());
    }
}
