/*
 * Calls SetFamilyMemberInfo through SoapAsyncTaskBase with the caller's parameter map and reduces
 * SetFamilyMemberInfoResult to a success flag plus the server's error message.
 */
package com.evrerio.server.soap;

import android.util.Log;

import com.evrerio.server.model.SoapResultBase;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends a request to SetFamilyMemberInfo
 */
public class SoapAsyncTaskFamilyMemberUpdate extends SoapAsyncTaskBase<SoapResultBase> {
	
	private final String TAG = getClass().getName();

	public SoapAsyncTaskFamilyMemberUpdate(Map<String, String> requestParameterMap, IOnAsyncTaskCompleteListener<SoapResultBase> taskCompletionListener) {
		super(requestParameterMap, taskCompletionListener);
	}

	@Override
	protected SoapResultBase parseSoapResponse(SoapObject soapObject) {
		// Left null if SetFamilyMemberInfoResult is absent, so the listener gets onTaskFailed.
		SoapResultBase result = null;
		String errorMessage = "";
		
		boolean isSuccess = false;
		if (soapObject.hasProperty("SetFamilyMemberInfoResult")) {
			SoapObject setFamilyMemberInfoResult = (SoapObject) soapObject.getProperty("SetFamilyMemberInfoResult");
			// A present Success element is enough; its value is never read.
			if (setFamilyMemberInfoResult.hasProperty("Success")) {
				isSuccess = true;
			} else {
				errorMessage = getErrorMessage(setFamilyMemberInfoResult);
			}
			
			// Created on refusal as well, so a rejected update arrives through
			// onTaskCompleteSuccess with isSuccess false.
			result = new SoapResultBase(isSuccess, errorMessage);
			
			Log.d(TAG, String.format("Parsed result --> isSuccess: %b", isSuccess));
		}
		
		return result;
	}

	@Override
	protected String getWsMethodName() {
		return "SetFamilyMemberInfo";
	}
}
