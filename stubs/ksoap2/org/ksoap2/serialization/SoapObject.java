// Small replacement for ksoap2's SoapObject (only what the app uses), because ksoap2 can't be had here.
// A property's value is a String (an element holding text) or a SoapObject (an element with child
// elements, or with no content at all).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;

	private final String name;

	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	/** The property at index (0-based), in document order. */
	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public boolean hasProperty(String name) {
		return find(name) != null;
	}

	/** The value of the first property with this name; throws a RuntimeException when there is none. */
	public Object getProperty(String name) {
		PropertyInfo info = find(name);
		if (info == null) {
			throw new RuntimeException("illegal property: " + name);
		}
		return info.getValue();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	/** The value of the first property with this name, or null when there is none. */
	public Object getPropertySafely(String name) {
		PropertyInfo info = find(name);
		return info == null ? null : info.getValue();
	}

	/** The text of the first property with this name, or "" when there is none or it is not text. */
	public String getPrimitivePropertySafelyAsString(String name) {
		Object value = getPropertySafely(name);
		return value instanceof String ? (String) value : "";
	}

	private PropertyInfo find(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.getName())) {
				return info;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties) {
			sb.append(info.getName()).append('=').append(info.getValue()).append("; ");
		}
		return sb.append('}').toString();
	}
}
