// Small replacement for ksoap2's SoapFault (only what the app uses), because ksoap2 can't be had here.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public String faultcode;

	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}

	@Override
	public String getMessage() {
		return faultstring;
	}
}
