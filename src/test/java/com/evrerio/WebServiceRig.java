/*
 * Gives each test class a local stub service on a fixed port and a proxy selector that logs
 * request paths. Before each test it resets the app's static state. Subclasses drive SOAP tasks
 * with Outcome listeners, and await pumps the main looper until the listener reports. login and
 * loadMembers chain these steps to put a signed-in session and a member list in place before a
 * screen is opened.
 */
package com.evrerio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrerio.activity.BaseActivityWithSpinnerInActionbar;
import com.evrerio.activity.MainActivity;
import com.evrerio.oxidata.DataManager;
import com.evrerio.server.http.HttpClient;
import com.evrerio.server.model.FamilyMember;
import com.evrerio.server.model.SoapResultLogin;
import com.evrerio.server.soap.IOnAsyncTaskCompleteListener;
import com.evrerio.server.soap.SoapAsyncTaskFamilyMembersGet;
import com.evrerio.server.soap.SoapAsyncTaskLogin;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import webservice.StubWebService;

/**
 * Base of the web-service tests. Constants is loaded once for all test classes, so every class uses
 * one fixed port, with its own StubWebService. A ProxySelector records each request's path and
 * refuses hosts but 127.0.0.1.
 */
public abstract class WebServiceRig {
    /**
     * The port here must match the one passed to stub.start in startService.
     */
    public static final String BASE = "http://127.0.0.1:18089";
    public static final String USER = "ann@example.com";
    public static final String PASSWORD = "secret1";
    /**
     * A thread-safe list, since the selector runs on whichever thread opens a connection while the
     * test thread reads and clears the list.
     */
    protected static final List<String> requests = new CopyOnWriteArrayList<>();
    protected static StubWebService stub;
    private static ProxySelector previous;

    static {
        // Set in a static initializer so it happens when this class loads, before any test touches
        // Constants. startService asserts that this order held.
        System.setProperty("ws.url.base", BASE);
        System.setProperty("http.keepAlive", "false"); // no pooled connection outlives a stub
    }

    @BeforeClass
    public static void startService() throws IOException {
        assertEquals("Constants was loaded before ws.url.base was set", BASE, Constants.WS_URL_BASE);
        previous = ProxySelector.getDefault();
        // URL connections consult the default selector. select therefore records each request path
        // and throws for any other host, which makes a stray remote call fail.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (!"127.0.0.1".equals(uri.getHost())) {
                    throw new IllegalArgumentException("only 127.0.0.1 may be contacted: " + uri);
                }
                requests.add(uri.getPath());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Nothing to do on failure, since NO_PROXY is the only route offered.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Each test class gets a new stub. stopService frees the port so the next class can bind
        // it.
        stub = new StubWebService(USER, PASSWORD);
        stub.start("127.0.0.1", 18089);
    }

    @AfterClass
    public static void stopService() {
        stub.stop();
        // Restores the selector saved in startService.
        ProxySelector.setDefault(previous);
    }

    @Before
    public void resetBeforeEachTest() throws Exception {
        // JUnit runs this before a subclass's own @Before methods, so subclass setup such as
        // logging in starts from the reset state.
        resetApp();
        requests.clear();
        stub.getBloodOxygenLog().clear();
        stub.getHeartRateLog().clear();
    }

    /** The app's static state, and the process-wide cookie handler HttpClient installs. */
    public static void resetApp() throws Exception {
        // These static fragment references are nulled through reflection so a new MainActivity
        // does not see fragments left by an earlier test.
        for (String name : new String[]{"tabFragUsers", "tabFragHome", "tabFragDnld"}) {
            field(MainActivity.class, name).set(null, null);
        }
        ((List<?>) field(BaseActivityWithSpinnerInActionbar.class, "spinnerContentList").get(null)).clear();
        Controller.setCookie(null);
        Controller.setFamilyMembers(Collections.<FamilyMember>emptyList());
        Controller.setSpinnerSelectedPosition(0);
        Controller.setTabSelectedPosition(0);
        Controller.setCurrentActivity(null);
        // Device type 1 is the starting value. MainScreenTest shows that it gives two tabs.
        Controller.setDeviceType(1);
        // LoginFlowTest expects this placeholder to be replaced by the version a login reports.
        Controller.serverVersion = "--";
        MainActivity.mHWVer = MainActivity.mSWVer = MainActivity.mBLEVer = MainActivity.mMacAddr = "";
        MainActivity.mDevInfoEnable = false;
        // Called only for its reset; any data it returns is discarded.
        DataManager.getDataThenReset();
        // Clears the connection and cookie state HttpClient keeps, along with the process-wide
        // cookie handler, so no session cookie from an earlier test reaches the stub.
        HttpClient.connManager = null;
        HttpClient.cookieManager = null;
        CookieHandler.setDefault(null);
    }

    /**
     * Reflection helper for private static and instance fields. A wrong name throws
     * NoSuchFieldException, which fails the test.
     */
    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, where AsyncTask results land, until done (20 s at most). */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each wait, so an already-true one returns at once.
        // Otherwise, every 50 ms it asserts the 20000 ms deadline has not passed and idles the
        // main looper, which is what delivers task results to listeners.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads alternating key and value arguments in order, so fields("Name", "Cid") gives
     * {Name=Cid}. An odd count throws ArrayIndexOutOfBoundsException at the last key. A repeated
     * key keeps its first position but takes the last value.
     */
    protected static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A task listener that keeps what the task delivered. */
    public static class Outcome<T> implements IOnAsyncTaskCompleteListener<T> {
        public T result; // set on the main looper, run by await() on this thread
        public Exception failure;
        /**
         * Set by either callback, so await stops whether the task succeeded or failed.
         */
        private boolean done;

        public void onTaskCompleteSuccess(T result) {
            this.result = result;
            done = true;
        }

        public void onTaskFailed(Exception e) {
            failure = e;
            done = true;
        }

        /**
         * Returns this so the caller can read result or failure in the same expression, as login()
         * does.
         */
        public Outcome<T> await() throws InterruptedException {
            WebServiceRig.await("the task", () -> done);
            return this;
        }
    }

    protected static void login() throws InterruptedException {
        Outcome<SoapResultLogin> login = new Outcome<>();
        new SoapAsyncTaskLogin(fields("UserID", USER, "Password", PASSWORD), login).execute();
        // Fails the calling test unless the stub accepts USER and PASSWORD.
        assertTrue(login.await().result.isSuccess());
    }

    /** What MainActivity does when it starts, for screens opened without it. */
    protected static List<FamilyMember> loadMembers() throws InterruptedException {
        Outcome<List<FamilyMember>> members = new Outcome<>();
        new SoapAsyncTaskFamilyMembersGet(members).execute();
        // The fetched list replaces Controller's, and the value returned is read back from
        // Controller.
        Controller.setFamilyMembers(members.await().result);
        return Controller.getFamilyMembers();
    }

    /**
     * Position of the member with that ID in Controller's list, or -1 when absent, which the
     * delete test relies on.
     */
    protected static int indexOf(String memberId) {
        List<FamilyMember> members = Controller.getFamilyMembers();
        return IntStream.range(0, members.size())
                .filter(i -> memberId.equals(members.get(i).getFamilyMemberID())).findFirst().orElse(-1);
    }
}
