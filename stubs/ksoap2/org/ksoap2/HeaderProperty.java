// Small replacement for ksoap2's HeaderProperty (only what the app uses), because ksoap2 can't be had here.
package org.ksoap2;

public class HeaderProperty {

	private final String key;

	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
