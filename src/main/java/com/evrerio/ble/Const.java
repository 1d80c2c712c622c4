package com.evrerio.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The oximeter's data service and its characteristics, and the command frames of the wrist device:
 * 0x55 0xAA LEN CMD payload... CHK, where LEN = frame length - 2 and CHK = ~(sum of the bytes from
 * LEN to the last payload byte).
 */
public class Const {
    public static final UUID UUID_SERVICE_DATA = UUID.fromString("a0500001-6f3c-4e2a-9b1d-5c7e8f901234");
    // The app writes commands here ...
    public static final UUID UUID_CHARACTER_SEND = UUID.fromString("a0500002-6f3c-4e2a-9b1d-5c7e8f901234");
    // ... and the device notifies its stream and its responses here.
    public static final UUID UUID_CHARACTER_RECEIVE = UUID.fromString("a0500003-6f3c-4e2a-9b1d-5c7e8f901234");

    public static final byte[] CMD_READ_RECORD = {0x55, (byte) 0xAA, 0x03, 0x02, (byte) 0xFA};
    public static final byte[] CMD_READ_BATT_LEVEL = {0x55, (byte) 0xAA, 0x03, 0x10, (byte) 0xEC};
    public static final byte[] CMD_READ_DEVICE_TIME = {0x55, (byte) 0xAA, 0x03, 0x11, (byte) 0xEB};
    public static final byte[] CMD_READ_DEVICE_MAC = {0x55, (byte) 0xAA, 0x03, 0x12, (byte) 0xEA};
    public static final byte[] CMD_READ_BUZZ_STATE = {0x55, (byte) 0xAA, 0x03, 0x14, (byte) 0xE8};
    public static final byte[] CMD_READ_RECORDS_COUNT = {0x55, (byte) 0xAA, 0x03, 0x15, (byte) 0xE7};
    public static final byte[] CMD_SET_BUZZ_ON = {0x55, (byte) 0xAA, 0x04, 0x21, 0x01, (byte) 0xD9};
    public static final byte[] CMD_SET_BUZZ_OFF = {0x55, (byte) 0xAA, 0x04, 0x21, 0x00, (byte) 0xDA};
    /**
     * Payload Y-2000, month 1-12, day, hour, minute, second: PackageParser.sendBleCmd fills a copy
     * of it and its checksum.
     */
    public static final byte[] CMD_SET_TIME = {0x55, (byte) 0xAA, 0x09, 0x22, 0, 0, 0, 0, 0, 0, (byte) 0xD4};
    public static final byte[] CMD_ERASE_RECORDS = {0x55, (byte) 0xAA, 0x03, 0x30, (byte) 0xCC};
    public static final byte[] CMD_READ_SW_VER = {0x55, (byte) 0xAA, 0x03, (byte) 0xE0, 0x1C};
    public static final byte[] CMD_READ_HW_VER = {0x55, (byte) 0xAA, 0x03, (byte) 0xE1, 0x1B};

    /**
     * Command code to frame, filled by TabFragDnload.
     */
    public static final Map<Integer, byte[]> mCmdMap = new HashMap<Integer, byte[]>();
}
