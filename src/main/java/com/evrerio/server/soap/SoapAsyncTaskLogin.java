/*
 * Calls Login on the account web service rather than the features one, by overriding the type
 * getter that the base constructor reads. The parser reads LoginResult and takes success from the
 * presence of a Success element. When a Server element exists, it copies the server's name,
 * version and current time, and it stores the version in Controller. The base saves any returned
 * cookie before this parsing runs.
 */
package com.evrerio.server.soap;

import android.util.Log;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.server.model.SoapResultLogin;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends a request to Login
 */
public class SoapAsyncTaskLogin extends SoapAsyncTaskBase<SoapResultLogin> {

	private final String TAG = getClass().getName();

	public SoapAsyncTaskLogin(Map<String, String> requestParameterMap, IOnAsyncTaskCompleteListener<SoapResultLogin> taskCompletionListener) {
		super(requestParameterMap, taskCompletionListener);
	}

	/**
	 * Called from the base constructor, before this subclass's fields are set, so it must not read
	 * them.
	 */
	@Override
	protected Constants.WS_TYPE getWsType_DefaultToFeature() {
		return Constants.WS_TYPE.ACCOUNT;
	}
	
	@Override
	protected SoapResultLogin parseSoapResponse(SoapObject soapObject) {
		SoapResultLogin result = null;

		SoapObject loginResult = (SoapObject) soapObject.getProperty("LoginResult");
		if (loginResult != null) {
			String serverName = "";
			String serverVersion = "";
			String serverCurrentTime = "";
			
			// A refused login holds no Success and may hold no Server.
			boolean isSuccess = loginResult.hasProperty("Success");
			SoapObject server = (SoapObject) loginResult.getPropertySafely("Server");
			if (server != null) {
				serverName = server.getPrimitivePropertySafelyAsString("Name");
				serverVersion = server.getPrimitivePropertySafelyAsString("Version");
				serverCurrentTime = server.getPrimitivePropertySafelyAsString("CurrentTime");
				// Static shared state, updated as a side effect of parsing on the background
				// thread.
				Controller.serverVersion = serverVersion;
			}

			// The error message is always empty. A refused login shows only as isSuccess false,
			// with empty server fields when Server is absent.
			result = new SoapResultLogin(isSuccess, "", serverName, serverVersion, serverCurrentTime);
			
			Log.d(TAG, String.format("Parsed result --> isSuccess: %b, serverName: %s, serverVersion: %s, serverCurrentTime: %s.", isSuccess, serverName, serverVersion, serverCurrentTime));
		}

		return result;
	}

	@Override
	protected String getWsMethodName() {
		return "Login";
	}
}
