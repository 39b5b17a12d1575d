// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): an element type declaration
// read from a DTD.
package com.ibm.etill.xml.parser;

import java.io.IOException;
import java.io.Writer;

public class ElementDecl {

    private String name;
    private String contentModel;

    ElementDecl(String name, String contentModel) {
        this.name = name;
        this.contentModel = contentModel;
    }

    public String getName() {
        return name;
    }

    /** Writes the declaration, e.g. {@code <!ELEMENT PSApiResult (OrderCollection)?>}. */
    public void print(Writer out) throws IOException {
        out.write("<!ELEMENT " + name + " " + contentModel + ">");
    }
}
