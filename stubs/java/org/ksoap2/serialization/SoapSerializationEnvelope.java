// Stand-in for ksoap2's SoapSerializationEnvelope (no registry here serves ksoap2): writes the
// request as a SOAP 1.1 envelope and reads the reply's first Body element into bodyIn.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyIn;
	public Object bodyOut;
	public boolean dotNet;
	public final int version;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The request: one element named after the operation, one child per property, in order. */
	public String write() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
		xml.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
		for (int i = 0; i < request.names.size(); i++) {
			String name = request.names.get(i);
			Object value = request.values.get(i);
			xml.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString()))
					.append("</").append(name).append('>');
		}
		xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Reads a reply; a SOAP Fault throws an IOException with its faultstring. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		while (!(parser.next() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("No SOAP Body");
		}
		if (parser.nextTag() != XmlPullParser.START_TAG) {
			bodyIn = null;
			return;
		}
		if ("Fault".equals(parser.getName())) {
			Object fault = readElement(parser);
			Object message = fault instanceof SoapObject ? ((SoapObject) fault).getProperty("faultstring") : fault;
			throw new IOException("SOAP Fault: " + message);
		}
		bodyIn = readElement(parser);
	}

	/**
	 * An element typed as an array becomes a Vector of its items, one with child elements a
	 * SoapObject; xsd:string gives a String, xsd:int an Integer, no type a SoapPrimitive.
	 */
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String type = parser.getAttributeValue(XSI, "type");
		String typeName = type == null ? null : type.substring(type.indexOf(':') + 1);
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				hasChildren = true;
				String childName = parser.getName();
				object.addProperty(childName, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		if ("Array".equals(typeName)) {
			return new Vector<Object>(object.values);
		}
		if (hasChildren) return object;
		if ("string".equals(typeName)) return text.toString();
		if ("int".equals(typeName)) return Integer.valueOf(text.toString().trim());
		return new SoapPrimitive(text.toString());
	}
}
