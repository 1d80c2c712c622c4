// Small replacement for ksoap2's PropertyInfo (only what the app uses), because ksoap2 can't be had here.
package org.ksoap2.serialization;

public class PropertyInfo {

	private String namespace;

	private String name;

	private Object value;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
