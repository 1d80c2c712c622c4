/*
 * Exercises the app's HTTP helper, birth-date parsing, unit conversions and SOAP tasks. The
 * HttpClient test serves fixed replies from a JDK HttpServer on loopback and first checks that
 * nothing is sent until HttpClient.connManager is set. The SOAP tests use login(), fields(),
 * Outcome, requests, USER and PASSWORD inherited from WebServiceRig, where each task is started
 * with execute() and read after await(). Calls other than Login need the session cookie that
 * login() leaves in Controller, so login() must run before them.
 */
package com.evrerio.server;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evrerio.Controller;
import com.evrerio.Utils;
import com.evrerio.WebServiceRig;
import com.evrerio.server.http.HttpClient;
import com.evrerio.server.http.NameValue;
import com.evrerio.server.model.FamilyMember;
import com.evrerio.server.model.SoapResultBase;
import com.evrerio.server.model.SoapResultLogin;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMemberUpdate;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMembersGet;
import com.evrerio.server.soap.SoapAsyncTaskLogin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest extends WebServiceRig {

    /**
     * Sends a 200 reply and ends the exchange. When withLength is false, the HttpServer sends the
     * body chunked, so the client gets the bytes but no Content-Length header.
     */
    private static void reply(HttpExchange exchange, byte[] body, boolean withLength) throws IOException {
        exchange.sendResponseHeaders(200, withLength ? body.length : 0); // 0: chunked, no Content-Length
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Test
    public void httpClientGetsPostsAndReadsBytes() throws Exception {
        String xml = "<r>\n<soap:Body><Version>1.2</Version><Empty/></soap:Body>\n</r>";
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        // Port 0 lets the OS choose a free port, which is read back on the next lines to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", ex -> reply(ex, xml.getBytes(), true));
        // Echoes the method and the raw request body, so the assertion sees exactly what the
        // client posted.
        server.createContext("/form", ex -> reply(ex, (ex.getRequestMethod() + " "
                + new String(ex.getRequestBody().readAllBytes())).getBytes(), true));
        server.createContext("/image", ex -> reply(ex, image, true));
        server.createContext("/chunked", ex -> reply(ex, image, false));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // With HttpClient.connManager not yet set, the GET is expected to give "" and the
            // rig's requests list to stay empty.
            assertEquals("", HttpClient.getHttpGetResponse(base + "/page", "t"));
            assertTrue("no network, no request", requests.isEmpty());

            HttpClient.connManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            String page = HttpClient.getHttpGetResponse(base + "/page", "t");
            // The served text has two newlines, and the expected text drops them, so the lines
            // come back joined with no separator.
            assertEquals(xml.replace("\n", ""), page);
            // The lowercase name "version" finds the Version element here and yields its text,
            // "1.2".
            assertEquals("1.2", HttpClient.getXmlFields(page, "version", "t"));
            // The tag is matched by its full prefixed name, so "soap:Body" is found and a bare
            // "Body" is not.
            assertTrue(HttpClient.tagExists(page, "soap:Body", "t"));
            assertFalse(HttpClient.tagExists(page, "Body", "t"));

            ArrayList<NameValue> form = new ArrayList<>(Arrays.asList(new NameValue("a b", "x&y"), new NameValue("n", "1")));
            // "a b" becomes "a+b" and "&" becomes "%26", and the pairs are joined with "&" in list
            // order.
            assertEquals("POST a+b=x%26y&n=1", HttpClient.getHttpPostResponse(base + "/form", form, "t"));

            assertArrayEquals(image, HttpClient.getHttpGetByteArrayResponse(base + "/image", "image/png", "t"));
            // The bytes do arrive on /chunked, but with no Content-Length the helper is expected
            // to give null.
            assertNull("no Content-Length", HttpClient.getHttpGetByteArrayResponse(base + "/chunked", null, "t"));
        } finally {
            server.stop(0);
        }
    }

    private static String birthDate(String value) {
        FamilyMember member = new FamilyMember();
        member.setBirthDate(value);
        return member.getBirthDateYear() + " " + member.getBirthDateMonthInt() + " " + member.getBirthDateDayInt();
    }

    @Test
    public void birthDateReadsInBothForms() {
        assertEquals("2010 12 28", birthDate("2010-12-28T12:00:00Z"));
        // Single-digit month and day with no zone still parse, and the int getters drop leading
        // zeros.
        assertEquals("1985 3 7", birthDate("1985-3-7T00:00:00"));
    }

    @Test
    public void unitsConvertWithTwoDecimals() {
        // 70 kg is about 154.32 lb and 150 lb is 68.0389 kg, each kept to two decimals.
        assertEquals("154.32", Utils.stringKgToPound("70"));
        assertEquals("68.04", Utils.stringPoundToKg("150"));
        // An empty input gives "0" rather than an exception.
        assertEquals("0", Utils.stringPoundToKg(""));
        // 180 cm is 70.866 in, which is 5 ft (60 in) plus 10.866 in, shown as 10.87.
        assertEquals("5", Utils.getFeetPartFromCentimeters("180"));
        assertEquals("10.87", Utils.getInchesPartFromCentimeters("180"));
        // 5 ft 11 in is 71 in, and 71 × 2.54 = 180.34 cm.
        assertEquals("180.34", Utils.stringFeetInchesToCentimeters("5", "11"));
    }

    @Test
    public void errorResultCarriesTheServiceMessage() throws Exception {
        login();
        Outcome<SoapResultBase> update = new Outcome<>();
        // There is no member with ID 999, so the service answers with an error result and not a
        // fault.
        new SoapAsyncTaskFamilyMemberUpdate(fields("FamilyMemberID", "999", "Name", "Nobody"), update).execute();

        assertFalse(update.await().result.isSuccess());
        assertEquals("No family member with FamilyMemberID 999.", update.result.getErrorMessage());

        Outcome<SoapResultLogin> refused = new Outcome<>();
        // A wrong password gives a result whose isSuccess() is false, and does not fail the task.
        new SoapAsyncTaskLogin(fields("UserID", USER, "Password", "not-" + PASSWORD), refused).execute();
        assertFalse(refused.await().result.isSuccess());
    }

    @Test
    public void sessionCookieFromLoginIsSentWithTheNextCall() throws Exception {
        Outcome<List<FamilyMember>> refused = new Outcome<>();
        // Without a login there is no session cookie, so the task fails and its failure message
        // must contain "Not logged in".
        new SoapAsyncTaskFamilyMembersGet(refused).execute();
        assertTrue(refused.await().failure.getMessage(), refused.failure.getMessage().contains("Not logged in"));

        login();
        // The cookie Controller keeps after login is expected in the form name=value, where the
        // value holds only lowercase letters and digits.
        assertTrue(Controller.getCookie(), Controller.getCookie().matches("ASP\\.NET_SessionId=[a-z0-9]+"));
        Outcome<List<FamilyMember>> members = new Outcome<>();
        new SoapAsyncTaskFamilyMembersGet(members).execute();
        // Sending that cookie lets the call through, and the test expects an empty member list.
        assertEquals(0, members.await().result.size());
    }
}
