/*
 * Uploads buffered oximeter readings on the IntentService worker thread for as long as the current
 * activity is MainActivity. onHandleIntent resolves the device ID once, then loops on
 * reportDataToServer. Each pass drains DataManager into one averaged item and sends it in two SOAP
 * calls: blood oxygen with pulse, then heart rate with position and speed. Completion listeners
 * clear volatile flags, and sleeps inside reportDataToServer set the loop's pace.
 */
package com.evrerio.oxidata;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.evrerio.Controller;
import com.evrerio.Utils;
import com.evrerio.activity.MainActivity;
import com.evrerio.server.model.FamilyMember;
import com.evrerio.server.model.SoapResultBase;
import com.evrerio.server.soap.IOnAsyncTaskCompleteListener;
import com.evrerio.server.soap.SoapAsyncTaskLogBloodOxygen;
import com.evrerio.server.soap.SoapAsyncTaskLogHeartRate2;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

	public class ReportMedicalDataIntentService extends IntentService {
		private final String TAG = this.getClass().getSimpleName();
		
		/**
		 * Set just before the blood-oxygen call starts and cleared by its listener on success or
		 * failure; the loop thread reads it, hence volatile.
		 */
		volatile boolean isSoapCallInProcess = false;
		volatile boolean isHR2CallInProcess = false;
		
	    /**
	     * The pattern gives milliseconds and a numeric zone offset such as +0100.
	     */
	    Format dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		String deviceID = null;
		String userID = null;
	    
	    public ReportMedicalDataIntentService() {
	        super("ReportMedicalDataIntentService");
	    }

		@Override
	    protected void onHandleIntent(Intent intent) {
	        Log.d(TAG, "ReportMedicalDataIntentService started");
	        Log.i(TAG, String.format("ReportMedicalDataIntentService --> ACTIVITY=%s", Controller.getCurrentActivity() == null ? null : Controller.getCurrentActivity().getClass().getSimpleName()));
	                
	        // populate device and user ID...
	        if (deviceID == null) {
				FamilyMember currentFamilyMember =  Controller.getCurrentFamilyMember();
				if ( currentFamilyMember == null) {
					Log.e(TAG, "currentFamilyMember is null");
					return;
				}
				deviceID = currentFamilyMember.getVirtualDeviceID();
				userID = "1";
				Log.i(TAG, String.format("deviceID=%s; Name=%s", deviceID, currentFamilyMember.getName()));
	        }
			
	    	// Exits as soon as there is no current activity or it is not a MainActivity.
	    	while (Controller.getCurrentActivity() != null) {
	    		if (!(Controller.getCurrentActivity() instanceof MainActivity))
    				break;
		    	reportDataToServer();
	    	}

	        Log.d(TAG, "ReportMedicalDataIntentService finished");
		}

		private void reportDataToServer() {
            // While the previous blood-oxygen upload is unfinished, waits one second and gives up
            // the turn instead of starting another.
            if (isSoapCallInProcess) {
            	Utils.sleep(1000);
            	return;
            }

            // Nothing is buffered, so back off two seconds before polling again.
            if (DataManager.hasData() == false) {
				Utils.sleep(2000); 
				return;
            }
            
            // The buffer is emptied here, so a batch rejected below is gone; for example, a batch
            // of only location fixes averages to heartRate 0 and is dropped.
            DataItem dataItem = DataManager.getDataThenReset();

            if (dataItem.heartRate == 0)
            	return;
            
            if (dataItem.spo2 == 0)
            	return;

            Map<String, String> params = new HashMap<String, String>();
            params.put("DeviceID", deviceID);
            params.put("UserID", userID);
            params.put("TimeStamp", dateFormatter.format(dataItem.timeStamp));
            params.put("OxygenLevel", dataItem.spo2 + "");
            params.put("Pulse", dataItem.heartRate + "");
            
            Log.i(TAG, String.format("-------Sending----- DeviceID=%s; UserID=%s; Pulse=%s; spo2=%s", params.get("DeviceID"), params.get("UserID"), params.get("Pulse"), params.get("OxygenLevel")));

            IOnAsyncTaskCompleteListener listener = new IOnAsyncTaskCompleteListener<SoapResultBase>() {
                public void onTaskCompleteSuccess(SoapResultBase result) {
                	isSoapCallInProcess = false;
                }
                public void onTaskFailed(Exception ex) {
            		Log.e(TAG, ex.getMessage(), ex);
            		isSoapCallInProcess = false;
                }
            };

            // Raised before execute so the next loop pass sees the call as in progress even if the
            // task has not begun.
            isSoapCallInProcess = true;
            (new SoapAsyncTaskLogBloodOxygen(params, listener)).execute();
            // The same average goes out with its position and speed.
            sendHeartRate2(dataItem);
		}

    private void sendHeartRate2(final DataItem dataItem)
    {
        // Gives the blood-oxygen call up to one second's head start if it is still marked in
        // progress, then sends regardless.
        if (isSoapCallInProcess) {
        	Utils.sleep(1000);
        }
        Map<String, String> params = new HashMap<String, String>();
    	params.put("DeviceID", deviceID);
    	params.put("UserID", userID);
    	params.put("TimeStamp", dateFormatter.format(dataItem.timeStamp));
    	params.put("Pulse", dataItem.heartRate + "");
    	params.put("Latitude", dataItem.latitude + "");
    	params.put("Longitude", dataItem.longitude + "");
    	params.put("Speed", dataItem.speed + "");

        Log.i(TAG, String.format("-------Sending----- DeviceID=%s; UserID=%s; Pulse=%s; spo2=%s; Latitude=%s; Longitude=%s; Speed=%s", 
        		params.get("DeviceID"), 
        		params.get("UserID"), 
        		params.get("Pulse"), 
        		params.get("OxygenLevel"), 
        		params.get("Latitude"), 
        		params.get("Longitude"), 
        		params.get("Speed")));

        IOnAsyncTaskCompleteListener listener = new IOnAsyncTaskCompleteListener<SoapResultBase>() {
            public void onTaskCompleteSuccess(SoapResultBase result) {
            	isHR2CallInProcess = false;
            }
            public void onTaskFailed(Exception ex) {
        		Log.e(TAG, ex.getMessage(), ex);
        		isHR2CallInProcess = false;
            }
        };

        isHR2CallInProcess = true;
        (new SoapAsyncTaskLogHeartRate2(params, listener)).execute();

    }
	}
