package com.evrerio.activity.dataparser;

/**
 * Cuts the notified bytes of the live stream into 5-byte frames for PackageParser.parse. A byte
 * with bit 7 set starts a frame; a frame may span notifications, and bytes before the first start
 * byte are dropped.
 */
public class DataParser {
    private PackageParser mPackageParser;
    private int[] mFrame = new int[5];
    // Bytes of the current frame so far; -1 while waiting for a start byte.
    private int mCount = -1;

    public DataParser(PackageParser packageParser) {
        mPackageParser = packageParser;
    }

    public void add(byte[] data) {
        for (byte b : data) {
            int value = b & 0xff;
            if ((value & 0x80) != 0) {
                mCount = 0;
            } else if (mCount < 0) {
                continue;
            }
            mFrame[mCount++] = value;
            if (mCount == mFrame.length) {
                mPackageParser.parse(mFrame.clone());
                mCount = -1;
            }
        }
    }
}
