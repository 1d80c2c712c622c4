/*
 * Buffers readings in one static list shared across the process, with a running count beside it.
 * Producers append oximeter samples and location fixes under a lock on that list. The drain
 * methods take the whole list, put an empty one in its place and zero the count.
 */
package com.evrerio.oxidata;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataManager {
	/**
	 * Every add and drain updates this together with the list inside the same synchronized block,
	 * so it tracks the list size.
	 */
	private static int mDataItemCount = 0;
	private static List<DataItem> mDataItemList = new ArrayList<DataItem>();
	
	
	public static int getDataCount() {
		synchronized (mDataItemList) {
			return mDataItemCount;
		}
	}
	
	public static boolean hasData() {
		synchronized (mDataItemList) {
			return mDataItemCount > 0;
		}
	}

    public static void addData(Date timeStamp, int heartRate, int spo2, int pi) {
        DataItem dataItem = new DataItem();
        dataItem.timeStamp = timeStamp;
        dataItem.heartRate = heartRate;
        dataItem.spo2 = spo2;
        dataItem.pi = pi;
        synchronized (mDataItemList) {
            mDataItemCount++;
            mDataItemList.add(dataItem);
        }
    }	

    /**
     * Stamps the sample with the current time.
     */
    public static void addData(int heartRate, int spo2, int pi) {
        addData(new Date(),heartRate, spo2,pi);
    }

    /**
     * Only speed and position are filled and heartRate stays 0, which is how getDataThenReset
     * tells a location item apart.
     */
    public static void addData(Location location) {
        DataItem dataItem = new DataItem();
        dataItem.timeStamp = new Date();
        dataItem.speed = location.getSpeed();
        dataItem.latitude = location.getLatitude();
        dataItem.longitude = location.getLongitude();
        synchronized (mDataItemList) {
            mDataItemCount++;
            mDataItemList.add(dataItem);
        }
    }
	
    /**
     * Returns null rather than an empty list when nothing is buffered; otherwise the caller
     * receives the old list itself.
     */
    public static List<DataItem> getDataItemListThenReset() {
	    List<DataItem> dataItems = null;
		synchronized (mDataItemList) {
			if (mDataItemCount > 0) {
				dataItems = mDataItemList;
				mDataItemList =  new ArrayList<DataItem>();
				mDataItemCount = 0;
			}
		}
		return dataItems;
	}

    /**
     * Drains the buffer and folds it into one averaged item whose timestamp is that of the last
     * drained item.
     */
    public static DataItem getDataThenReset() {
        List<DataItem> list = null;
        synchronized (mDataItemList) {
            if (mDataItemCount > 0) {
                list = mDataItemList;
                mDataItemList =  new ArrayList<DataItem>();
                mDataItemCount = 0;
            } else
                return null;
        }
        if (list != null && list.size() > 0) {
            // calculate average for all the values
            Date dt = new Date();
            float speed = 0;
            double latitudeSum = 0;
            double longitudeSum = 0;
            int heartRateSum = 0;
            int spo2Sum = 0;
            int piSum = 0;
            int countHR = 0;
            int countSpeed = 0;
            for (DataItem item : list) {
                dt = item.timeStamp;
                // Positive heart rates count as vitals; everything else, including location fixes
                // left at 0, goes into the location averages.
                if (item.heartRate > 0) {
                    countHR++;
                    heartRateSum+= item.heartRate;
                    spo2Sum += item.spo2;
                    piSum+= item.pi;
                } else {
                    countSpeed++;
                    speed += item.speed;
                    latitudeSum += item.latitude;
                    longitudeSum += item.longitude;
                }
            }
            DataItem item = new DataItem();
            item.timeStamp = dt;
            if (countHR > 0) {
                // Integer division truncates: heart rates 70 and 75 give 145 / 2 = 72.
                item.heartRate = heartRateSum/ countHR;
                item.spo2 = spo2Sum/ countHR;
                item.pi = piSum/ countHR;
            }
            // An empty bucket leaves its fields at 0, so a batch of only location fixes yields
            // heartRate and spo2 of 0.
            if (countSpeed > 0) {
                item.speed = speed / countSpeed;
                item.latitude = latitudeSum / countSpeed;
                item.longitude = longitudeSum / countSpeed;
            }
            return item;
        }
		return null;
	}
}
