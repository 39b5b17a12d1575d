package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Parses an XDM (PSApiResult) document from the Server with the JDK's XML parser, without
 * validating. A document type given by SYSTEM identifier (the DTDPATH of the request) is not
 * fetched: the results are read from the elements and attributes alone.
 */
public class XDMParser {

    /**
     * Kept as a constant in the class; nothing in this class reads it.
     */
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";

    private Document document;

    public XDMParser(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            // Stops the DTD named by the SYSTEM identifier from being loaded. If the factory does
            // not support this feature, it throws ParserConfigurationException, which is reported
            // below as "XML parser not available".
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = factory.newDocumentBuilder().parse(in);
        } catch (SAXException e) {
            // Only the message is kept in the IOException, not the SAXException itself.
            throw new IOException("Response invalid: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new IOException("XML parser not available: " + e.getMessage());
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * The document as indented XML text.
     */
    public String getFormattedXML() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent width to 2 spaces; the INDENT key alone does not fix a width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // Any transform failure returns null instead of throwing, so callers must check for
            // null.
            return null;
        }
    }
}
