// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): reads a DTD file into a DTD of
// element and attribute declarations, with the JDK's SAX parser (declaration handler).
package com.ibm.etill.xml.parser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a DTD file's element and attribute declarations with the JDK's SAX parser. getInputStream
 * opens the file, and readDTDStream parses a one-element wrapper document whose external subset
 * the entity resolver serves from that stream, once. Entity declarations are dropped, and
 * closeInputStream closes the stream, ignoring any IOException.
 */
public class Parser {

    private String name;

    public Parser(String name) {
        this.name = name;
    }

    /** Opens the file; systemId names it for relative references inside the DTD. */
    public Source getInputStream(String fileName, String publicId, String systemId) throws IOException {
        return new Source(new FileInputStream(fileName), systemId != null ? systemId : Stderr.file2URL(fileName).toString());
    }

    public void closeInputStream(Source source) {
        try {
            source.stream.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /** Reads the declarations of an external DTD. */
    public DTD readDTDStream(final Source source) throws Exception {
        final DTD dtd = new DTD(null, null);
        DeclHandler declarations = new DeclHandler() {
            public void elementDecl(String elementName, String model) {
                dtd.addElementDecl(new ElementDecl(elementName, model));
            }
            public void attributeDecl(String eName, String aName, String type, String mode, String value) {
                dtd.addAttDef(eName, new AttDef(aName, type, mode, value));
            }
            public void internalEntityDecl(String entityName, String value) {
            }
            public void externalEntityDecl(String entityName, String publicId, String systemId) {
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", declarations);
        reader.setErrorHandler(new DefaultHandler() {
            public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
                throw new SAXException(name + ": " + e.getMessage(), e);
            }
        });
        // the DTD is read as the external subset of a one-element document
        reader.setEntityResolver(new DefaultHandler() {
            private boolean opened = false;
            public InputSource resolveEntity(String publicId, String systemId) {
                if (!opened) {
                    opened = true;
                    InputSource in = new InputSource(source.stream);
                    in.setSystemId(source.systemId);
                    return in;
                }
                return null;
            }
        });
        String wrapper = "<!DOCTYPE dtd SYSTEM \"" + source.systemId + "\"><dtd/>";
        InputSource in = new InputSource(new StringReader(wrapper));
        in.setSystemId(source.systemId);
        reader.parse(in);
        return dtd;
    }
}
