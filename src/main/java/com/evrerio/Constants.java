/*
 * Holds the constants other classes share: intent extra keys, web service endpoints with their XML
 * namespaces, a parse error message, and Bluetooth LE settings, broadcast action names and UUIDs.
 * There is no behavior here. The web service base comes from a system property, and all the
 * endpoint strings are built from it once when the class is initialized.
 */
package com.evrerio;

import java.util.UUID;

public class Constants {

    public static final String SELECTED_FAMILY_MEMBER_POSITION = "SelectedFamilyMemberPosition";
    public static final String EXIT_APP = "ExitApp";

    /** The web service's host; the system property ws.url.base overrides it (e.g. for a local stub). */
    public static final String WS_URL_BASE = System.getProperty("ws.url.base", "https://www.webservice.example");
    /**
     * Both endpoint strings are fixed when the class loads, so setting ws.url.base after that has
     * no effect on them. Each ends in the "?WSDL" query.
     */
    public static final String WS_URL_ACCOUNT = WS_URL_BASE + "/secure/accountmanagement.asmx?WSDL";
    public static final String WS_URL_FEATURES = WS_URL_BASE + "/Features/App/ServiceV1.asmx?WSDL";
    public static final String WS_METHOD_NAMESPACE_ACCOUNT = "http://dev-company.example/";
    public static final String WS_METHOD_NAMESPACE_FEATURES = "http://devcompany.example/";
    public static final String UNABLE_TO_PARSE_SERVER_RESPONSE = "Unable to parse server response.";

    /**
     * Two values, matching the two endpoint and namespace pairs above.
     */
    public static enum WS_TYPE {ACCOUNT, FEATURES}

    // BLE constants
    public static final int BT_REQUEST_ENABLE = 1;
    public static final long BT_SCAN_PERIOD = 20000;
    public static final String BT_EXTRAS_DEVICE_NAME = "DeviceName";
    public static final String BT_EXTRAS_DEVICE_ADDRESS = "DeviceAddress";
    /**
     * Connection states numbered 0, 1 and 2 in the order a connection moves through them.
     */
    public static final int BT_STATE_DISCONNECTED = 0;
    public static final int BT_STATE_CONNECTING = 1;
    public static final int BT_STATE_CONNECTED = 2;
    /**
     * The action and extra names carry the app's package prefix so they do not clash with other
     * broadcasts.
     */
    public final static String BT_ACTION_GATT_CONNECTED =
            "com.evrerio.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String BT_ACTION_GATT_DISCONNECTED =
            "com.evrerio.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String BT_ACTION_GATT_SERVICES_DISCOVERED =
            "com.evrerio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String BT_ACTION_DATA_AVAILABLE =
            "com.evrerio.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String BT_EXTRA_DATA =
            "com.evrerio.bluetooth.le.EXTRA_DATA";
    public final static UUID BT_UUID_HEART_RATE_SERVICE =
            UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public final static UUID BT_UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Unlike the two UUID fields above, this one is a plain String, so callers must parse it with
     * UUID.fromString before use.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIG =
            "00002902-0000-1000-8000-00805f9b34fb";

}
