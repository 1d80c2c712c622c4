package com.evrerio.server.soap;

import android.os.AsyncTask;
import android.util.Log;

import com.evrerio.Constants;
import com.evrerio.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * A generic base class for all the async SOAP requests.
 * 
 * This class does all the common job of invoking the SOAP web service,
 * checking the login cookie and pass the response to the sub-classes
 * for required parsing/processing.
 */
public abstract class SoapAsyncTaskBase<R> extends AsyncTask<Void, Void, R> {
	
	private final String TAG = getClass().getName();
	
	private String soapUrl;
	
	private String soapMethodNamespace;
	
	private String soapMethodName;
	
	private Map<String, String> requestParameterMap;
	
	private IOnAsyncTaskCompleteListener<R> taskCompletionListener;
	
	private Exception mostRecentException;
	
	/**
	 * Constructor where all the web service-related objects are setup.
	 * @param requestParameterMap a map of request parameters
	 * @param taskCompletionListener the listener after the task is completed
	 */
	public SoapAsyncTaskBase(Map<String, String> requestParameterMap, IOnAsyncTaskCompleteListener<R> taskCompletionListener) {
		if (Constants.WS_TYPE.FEATURES == getWsType_DefaultToFeature()) {
			this.soapUrl = Constants.WS_URL_FEATURES;
			this.soapMethodNamespace = Constants.WS_METHOD_NAMESPACE_FEATURES;
		} else {
			this.soapUrl = Constants.WS_URL_ACCOUNT;
			this.soapMethodNamespace = Constants.WS_METHOD_NAMESPACE_ACCOUNT;
		}
				
		this.soapMethodName = getWsMethodName();
		this.requestParameterMap = requestParameterMap;
		this.taskCompletionListener = taskCompletionListener;
	}
	
	/**
	 * Inspects and gets the WS type who extends this base class.
	 * The child class can override this getter to specific a web service type other than FEATURE.
	 * @return expected web service type
	 */
	protected Constants.WS_TYPE getWsType_DefaultToFeature() {
		return Constants.WS_TYPE.FEATURES;
	}
	
	/**
	 * Create the SoapObject to be used as the HTTP request body
	 * @return the request object
	 */
	protected SoapObject createRequestOutputSoapObject() {
		SoapObject result = new SoapObject(soapMethodNamespace, soapMethodName);
		
		// build up request
		if (requestParameterMap != null && requestParameterMap.size() > 0) {
			for (Map.Entry<String, String> entry : requestParameterMap.entrySet()) {
				PropertyInfo info = new PropertyInfo();
				info.setNamespace(soapMethodNamespace);
				info.setName(entry.getKey());
				info.setValue(entry.getValue());
				result.addProperty(info);
			}
		}
		
		return result;
	}
	
	/**
	 * Sub-classes MUST implement this method
	 * @return the expected web service method name
	 */
	protected abstract String getWsMethodName();

	/**
	 * This is where the request is actually made to the remote web service.
	 * Any failure is kept as the most recent exception and reported in onPostExecute.
	 */
	@Override
	protected final R doInBackground(Void... v) {
		mostRecentException = null;
		R result = null;
		String cookie = null, sessionID = "";
		
		try {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			SoapObject requestObject = createRequestOutputSoapObject();
			envelope.setOutputSoapObject(requestObject);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(soapUrl);
			List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
			if (Controller.getCookie() != null) {
				sessionID = Controller.getCookie();
				Log.d(TAG, "About to execute SoapAsyncTask. . Cookie is set.");
				headerList.add(new HeaderProperty("Cookie", sessionID));
			}
			List<?> headerIn = androidHttpTransport.call(soapMethodNamespace + soapMethodName, envelope, headerList);
			
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault fault = (SoapFault) envelope.bodyIn;
				throw new Exception(fault.getMessage());
			} else {
				if (envelope.bodyIn instanceof SoapObject) {
					cookie = findCookie(headerIn);
					
					if (cookie != null && cookie.length() > 0) {
						Controller.setCookie(cookie);
					}
					
					result = parseSoapResponse((SoapObject) envelope.bodyIn);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to invoke the web service: ", e);
			mostRecentException = e;
		}
		
		return result;
	}
	
	private String findCookie(List<?> headerIn) {
		String result = null;
		for (Object e : headerIn) {
			HeaderProperty header = (HeaderProperty) e;
			if ("Set-Cookie".equals(header.getKey())) {
				String value = header.getValue();
				// keep only the name=value part, without the cookie attributes
				int end = value.indexOf(';');
				result = end >= 0 ? value.substring(0, end) : value;
				break;
			}
		}
		return result;
	}

	/**
	 * Process the response object and send the results to the original requester
	 * via the callback interface object --
	 * i.e. IOnAsyncTaskCompleteListener
	 */
	@Override
	protected final void onPostExecute(R v) {
		// call the task completion listener callback with most recent found error
		if (taskCompletionListener != null) {
			// any exception will be considered as a failure
			if (v != null && mostRecentException == null) {
				taskCompletionListener.onTaskCompleteSuccess(v);
			} else {
				taskCompletionListener.onTaskFailed(mostRecentException);
			}
		}
		
		soapMethodName = null;
		requestParameterMap = null;
		taskCompletionListener = null;
		mostRecentException = null;
	}
	
	/**
	 * Let the sub-classes build up the desired result object from the SoapObject
	 * @param soapObject the response body
	 * @return the parsed result
	 */
	protected abstract R parseSoapResponse(SoapObject soapObject);
	
	/**
	 * Quick-harness to read server response error message. First checks if there is a property named "Error"
	 * @param soapObject the result object
	 * @return the error message, or an empty string if there is none
	 */
	protected String getErrorMessage(SoapObject soapObject) {
		if (null != soapObject && soapObject.hasProperty("Error")) {
			try {
				return ((SoapObject) soapObject.getProperty("Error")).getPrimitivePropertySafelyAsString("Message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "Error occurred while parsing the response for server error message.";
		}

		return "";
	}
}
