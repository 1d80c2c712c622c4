/*
 * Holds one timestamped reading: either a pulse-oximeter sample or a location fix.
 */
package com.evrerio.oxidata;

import java.util.Date;

public class DataItem {
	public Date timeStamp;
	public int  heartRate ;
	public int  spo2      ;
	public int  pi        ;
	// for GPS data
	public float speed;
    public double latitude;
    public double longitude;	

}
