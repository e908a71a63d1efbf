/*
 * Stand-in for kSOAP2's org.ksoap2.serialization.SoapSerializationEnvelope: a SOAP 1.1 envelope
 * that writes the request object as XML and reads the response body back, every value as text.
 * Own code, holding only what the app's SOAP task uses.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SoapSerializationEnvelope {

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private SoapObject bodyOut;

	private SoapObject bodyIn;

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/**
	 * The value of the first child of the response element, e.g. the text of fncXResult inside
	 * fncXResponse; null before a response was read.
	 */
	public Object getResponse() {
		if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
			return null;
		}
		// kSOAP2 returns a Vector of all children when the response element has more than one, and
		// a SoapPrimitive rather than a String for a text value. This stub always returns the text
		// of the first child as a String.
		return bodyIn.getPropertyInfo(0).getValue();
	}

	/**
	 * The request as UTF-8 XML. Parameters are written in the method's namespace; a null value
	 * is written as an empty element.
	 */
	public byte[] write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
				.append("<").append(bodyOut.getName()).append(" xmlns=\"").append(escape(bodyOut.getNamespace())).append("\">");
		for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
			PropertyInfo property = bodyOut.getPropertyInfo(i);
			Object value = property.getValue();
			xml.append("<").append(property.getName()).append(">")
					.append(value == null ? "" : escape(value.toString()))
					.append("</").append(property.getName()).append(">");
		}
		xml.append("</").append(bodyOut.getName()).append("></soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads a response envelope. A SOAP fault is thrown as an IOException carrying its
	 * faultstring.
	 */
	public void parse(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Unreadable SOAP response: " + e.getMessage(), e);
		}
		Element body = firstChild(document.getDocumentElement());
		while (body != null && !("Body".equals(body.getLocalName()) && ENV.equals(body.getNamespaceURI()))) {
			body = nextSibling(body);
		}
		Element response = body == null ? null : firstChild(body);
		if (response == null) {
			throw new IOException("SOAP response without a body element");
		}
		// This stub throws the fault while parsing. kSOAP2 keeps the fault and throws it as a
		// SoapFault from getResponse.
		if ("Fault".equals(response.getLocalName()) && ENV.equals(response.getNamespaceURI())) {
			Element child = firstChild(response);
			String message = "SOAP fault";
			for (; child != null; child = nextSibling(child)) {
				if ("faultstring".equals(child.getLocalName())) {
					message = child.getTextContent();
				}
			}
			throw new IOException(message);
		}
		bodyIn = new SoapObject(response.getNamespaceURI(), response.getLocalName());
		for (Element child = firstChild(response); child != null; child = nextSibling(child)) {
			PropertyInfo property = new PropertyInfo();
			property.setName(child.getLocalName());
			property.setValue(child.getTextContent());
			bodyIn.addProperty(property);
		}
	}

	private static Element firstChild(Node node) {
		Node child = node.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	private static Element nextSibling(Node node) {
		Node sibling = node.getNextSibling();
		while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
			sibling = sibling.getNextSibling();
		}
		return (Element) sibling;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
