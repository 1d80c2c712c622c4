/*
 * Posts the caller's parameters to LogHeartRate2. The reply is a nil element, so any non-fault
 * SOAP body is turned into a success result.
 */
package com.evrerio.server.soap;

import com.evrerio.server.model.SoapResultBase;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class SoapAsyncTaskLogHeartRate2 extends SoapAsyncTaskBase<SoapResultBase> {

	private final String TAG = getClass().getName();

	public SoapAsyncTaskLogHeartRate2(Map<String, String> requestParameterMap, IOnAsyncTaskCompleteListener<SoapResultBase> taskCompletionListener) {
		super(requestParameterMap, taskCompletionListener);
	}

	/**
	 * Nothing in the body is read, so the error message is always empty.
	 */
	@Override
	protected SoapResultBase parseSoapResponse(SoapObject soapObject) {
		// @formatter:off
		// <LogHeartRate2Result xsi:nil="true"/>
		// @formatter:on
		return new SoapResultBase(true, "");
	}

	@Override
	protected String getWsMethodName() {
		return "LogHeartRate2";
	}
}
