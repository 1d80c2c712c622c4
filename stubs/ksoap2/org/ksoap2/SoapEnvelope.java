// Small replacement for ksoap2's SoapEnvelope (only what the app uses), because ksoap2 can't be had here.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	/** The response: a SoapObject, or a SoapFault. Set by HttpTransportSE.call. */
	public Object bodyIn;

	/** The request: a SoapObject. */
	public Object bodyOut;

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
