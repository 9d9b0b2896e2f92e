// Stand-in for ksoap2's SoapSerializationEnvelope, which no registry reachable here serves: only
// the members that this project calls. It writes SOAP 1.1 requests and reads their responses.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the request body from a SoapObject whose properties are primitives, SoapObjects and
 * KvmSerializables (each mapped class is named in an i:type attribute), and parses a response
 * into SoapObjects.
 */
public class SoapSerializationEnvelope {
    private static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    private final HashMap<Class<?>, String> typeNames = new HashMap<Class<?>, String>();
    private SoapObject bodyOut;
    /** The element that the response body holds, such as GetApkInfoResponse. */
    public SoapObject bodyIn;

    public void addMapping(String namespace, String name, Class<?> clazz) {
        // The namespace argument is ignored in this stub, so i:type carries only the bare type
        // name; ksoap2 keeps the namespace and writes the type with a namespace prefix.
        typeNames.put(clazz, name);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first property of the response element, the call's result; null when it has none.
     */
    public Object getResponse() {
        return bodyIn == null || bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:i=\"").append(INSTANCE_NAMESPACE).append("\" xmlns:v=\"")
                .append(ENVELOPE_NAMESPACE).append("\"><v:Body>");
        xml.append('<').append(bodyOut.getName()).append(" xmlns=\"").append(escape(bodyOut.getNamespace()))
                .append("\">");
        writeChildren(xml, bodyOut);
        xml.append("</").append(bodyOut.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private void writeChildren(StringBuilder xml, SoapObject soapObject) {
        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            writeElement(xml, soapObject.getPropertyName(i), soapObject.getProperty(i));
        }
    }

    private void writeElement(StringBuilder xml, String name, Object value) {
        if (value == null) {
            return;
        }
        xml.append('<').append(name);
        if (typeNames.containsKey(value.getClass())) {
            xml.append(" i:type=\"").append(typeNames.get(value.getClass())).append('"');
        }
        xml.append('>');
        if (value instanceof SoapObject) {
            writeChildren(xml, (SoapObject) value);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable serializable = (KvmSerializable) value;
            for (int i = 0; i < serializable.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                serializable.getPropertyInfo(i, null, info);
                writeElement(xml, info.name, serializable.getProperty(i));
            }
        } else {
            xml.append(escape(value.toString()));
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads a response envelope into bodyIn. A SOAP fault is thrown as an IOException with its
     * faultstring.
     */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstChildElement(envelope);
        } catch (Exception e) {
            throw new IOException("Invalid SOAP response: " + e.getMessage(), e);
        }
        Element content = body == null ? null : firstChildElement(body);
        if (content == null) {
            throw new IOException("Invalid SOAP response: no body");
        }
        if ("Fault".equals(content.getLocalName())) {
            // A fault is thrown here as a plain IOException holding only its faultstring, unlike
            // ksoap2, which raises a SoapFault that also carries the fault code and detail.
            String faultString = ((SoapObject) convert(content)).getPropertyAsString("faultstring");
            throw new IOException(faultString);
        }
        Object converted = convert(content);
        bodyIn = converted instanceof SoapObject ? (SoapObject) converted : null;
    }

    private static Element firstChildElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Object convert(Element element) {
        SoapObject soapObject = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                soapObject.addProperty(node.getLocalName(), convert((Element) node));
            }
        }
        String text = element.getTextContent();
        // A text leaf comes back as a String in this stub, where ksoap2 gives a SoapPrimitive.
        return soapObject.getPropertyCount() == 0 && !text.isEmpty() ? text : soapObject;
    }
}
