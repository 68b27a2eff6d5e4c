// Stand-in for ksoap2's SoapPrimitive (no registry here serves ksoap2): an untyped text value.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
