// Small replacement for ksoap2's HttpTransportSE (only what the app uses), because ksoap2 can't be had here.
// POSTs a SOAP 1.1 envelope with HttpURLConnection and reads the answer with the JDK's DOM.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

	public static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;

	private int timeout = 20000;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends envelope.bodyOut, sets envelope.bodyIn to the answer (a SoapObject or a SoapFault) and
	 * returns the response headers, one HeaderProperty per value, with names in canonical form.
	 */
	public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV_NS).append("\"><soap:Body>");
		SoapObject out = (SoapObject) envelope.bodyOut;
		writeElement(sb, out.getName(), out.getNamespace(), null, out);
		sb.append("</soap:Body></soap:Envelope>");
		byte[] request = sb.toString().getBytes(StandardCharsets.UTF_8);

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction);
			if (headers != null) {
				for (Object o : headers) {
					HeaderProperty h = (HeaderProperty) o;
					con.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			con.setFixedLengthStreamingMode(request.length);
			try (OutputStream os = con.getOutputStream()) {
				os.write(request);
			}

			int code = con.getResponseCode();
			InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
			if (is == null) {
				throw new IOException("HTTP " + code + " with no body from " + url);
			}
			byte[] response;
			try (InputStream in = is) {
				response = readAll(in);
			}

			List<HeaderProperty> result = new ArrayList<HeaderProperty>();
			for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
				// Unlike ksoap2, which hands back every header entry under the name the connection
				// reports (the status line under a null name included), this stub skips the status
				// line and rewrites names with canonical().
				if (e.getKey() == null) {
					continue; // the status line
				}
				for (String value : e.getValue()) {
					result.add(new HeaderProperty(canonical(e.getKey()), value));
				}
			}

			envelope.bodyIn = parseBody(response, code);
			return result;
		} finally {
			con.disconnect();
		}
	}

	private static void writeElement(StringBuilder sb, String name, String ns, String parentNs, Object value) {
		sb.append('<').append(name);
		String n = ns == null ? "" : ns;
		if (!n.equals(parentNs)) {
			sb.append(" xmlns=\"").append(escape(n)).append('"');
		}
		if (value == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (value instanceof SoapObject) {
			SoapObject so = (SoapObject) value;
			for (int i = 0; i < so.getPropertyCount(); i++) {
				PropertyInfo p = so.getPropertyInfo(i);
				writeElement(sb, p.getName(), p.getNamespace(), n, p.getValue());
			}
		} else {
			sb.append(escape(value.toString()));
		}
		sb.append("</").append(name).append('>');
	}

	private static Object parseBody(byte[] response, int code) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		} catch (Exception e) {
			throw new IOException("HTTP " + code + ", unreadable SOAP response: " + e.getMessage(), e);
		}
		Element body = firstChild(doc.getDocumentElement(), ENV_NS, "Body");
		Element first = body == null ? null : firstChild(body, null, null);
		if (first == null) {
			throw new IOException("HTTP " + code + ", SOAP response without a Body element");
		}
		if (ENV_NS.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
			Element fc = firstChild(first, null, "faultcode");
			Element fs = firstChild(first, null, "faultstring");
			return new SoapFault(fc == null ? null : fc.getTextContent(), fs == null ? null : fs.getTextContent());
		}
		return toSoapObject(first);
	}

	/** An element with child elements or with no content at all becomes a SoapObject, else its text. */
	private static SoapObject toSoapObject(Element e) {
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element c = (Element) n;
			PropertyInfo p = new PropertyInfo();
			p.setNamespace(c.getNamespaceURI());
			p.setName(c.getLocalName());
			p.setValue(!c.hasChildNodes() || firstChild(c, null, null) != null ? toSoapObject(c) : c.getTextContent());
			so.addProperty(p);
		}
		return so;
	}

	/** The first child element with this local name (any if null) and namespace (any if null). */
	private static Element firstChild(Element parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& (localName == null || localName.equals(n.getLocalName()))
					&& (ns == null || ns.equals(n.getNamespaceURI()))) {
				return (Element) n;
			}
		}
		return null;
	}

	/** "set-cookie" and "Set-cookie" become "Set-Cookie". */
	static String canonical(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean start = true;
		for (char c : name.toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = c == '-';
		}
		return sb.toString();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
