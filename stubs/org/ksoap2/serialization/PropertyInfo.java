/*
 * Stand-in for kSOAP2's org.ksoap2.serialization.PropertyInfo (the SOAP client library the app
 * was built with): a named value, sent as one parameter of a web method or read back as one
 * child of the response element. Own code, holding only what the app and its SOAP task use.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

	private String name;

	private Object value;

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
