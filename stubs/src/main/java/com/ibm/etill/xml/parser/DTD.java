// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): a document type. It is either a
// reference to an external DTD (SYSTEM identifier) or an internal subset made of PseudoNode
// declarations; a DTD read by Parser.readDTDStream also lists its element and attribute declarations.
package com.ibm.etill.xml.parser;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DTD extends TXNode {

    private String name;
    private ExternalID externalID;
    private LinkedHashMap elementDecls = new LinkedHashMap();
    private LinkedHashMap attributeDecls = new LinkedHashMap();

    public DTD(String name, ExternalID externalID) {
        this.name = name;
        this.externalID = externalID;
    }

    public Enumeration getElementDeclarations() {
        return new Vector(elementDecls.values()).elements();
    }

    public Enumeration getAttributeDeclarations(String elementName) {
        Vector attDefs = (Vector) attributeDecls.get(elementName);
        return (attDefs == null ? new Vector() : attDefs).elements();
    }

    void addElementDecl(ElementDecl decl) {
        elementDecls.put(decl.getName(), decl);
    }

    void addAttDef(String elementName, AttDef def) {
        Vector attDefs = (Vector) attributeDecls.get(elementName);
        if (attDefs == null) {
            attDefs = new Vector();
            attributeDecls.put(elementName, attDefs);
        }
        // the first declaration of an attribute is binding
        for (Enumeration e = attDefs.elements(); e.hasMoreElements();)
            if (((AttDef) e.nextElement()).getName().equals(def.getName()))
                return;
        attDefs.addElement(def);
    }

    /** Writes the document type declaration. */
    public void print(Writer out) throws IOException {
        out.write("<!DOCTYPE " + name);
        if (externalID != null && externalID.getSystemLiteral() != null) {
            String id = externalID.getSystemLiteral();
            char quote = id.indexOf('"') < 0 ? '"' : '\'';
            out.write(" SYSTEM " + quote + id + quote);
        }
        if (!children.isEmpty()) {
            out.write(" [\n");
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                String text = ((PseudoNode) e.nextElement()).getText();
                out.write(text);
                if (!text.endsWith("\n"))
                    out.write("\n");
            }
            out.write("]");
        }
        out.write(">");
    }

    Node toDOM(Document owner) {
        throw new UnsupportedOperationException("DTD is printed as text");
    }
}
