// Stand-in for the maker's XML library (com.ibm.etill.xml.parser), written on the JDK's DOM: a
// document built from TX* nodes and printed as a well-formed XML document. Elements, text and
// comments are written by the JDK's identity Transformer; the XML declaration and the document type
// declaration (with its internal subset) have no DOM form and are written as text.
package com.ibm.etill.xml.parser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class TXDocument extends TXNode {

    private String version = "1.0";
    private String encoding = null;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public TXElement createElement(String tagName) {
        return new TXElement(tagName);
    }

    public TXText createTextNode(String data) {
        return new TXText(data);
    }

    public TXComment createComment(String data) {
        return new TXComment(data);
    }

    public DTD createDTD(String name, ExternalID externalID) {
        return new DTD(name, externalID);
    }

    /**
     * Writes the document to the writer, which must encode in the given Java encoding; the XML
     * declaration names the encoding set by setEncoding (or else the given one). Flushes the writer.
     */
    public void print(PrintWriter pw, String javaEncoding) {
        try {
            Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            String declared = encoding != null ? encoding : javaEncoding;
            if (declared != null)
                transformer.setOutputProperty(OutputKeys.ENCODING, declared);

            pw.write("<?xml version=\"" + version + "\"");
            if (declared != null)
                pw.write(" encoding=\"" + declared + "\"");
            pw.write("?>\n");
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                TXNode child = (TXNode) e.nextElement();
                if (child instanceof DTD) {
                    ((DTD) child).print(pw);
                } else {
                    org.w3c.dom.Node node = child.toDOM(dom);
                    transformer.transform(new DOMSource(node), new StreamResult(pw));
                }
                pw.write("\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } catch (Exception e) {
            throw new RuntimeException("TXDocument.print: " + e);
        } finally {
            pw.flush();
        }
    }

    org.w3c.dom.Node toDOM(Document owner) {
        throw new UnsupportedOperationException("a document is printed, not nested");
    }
}
