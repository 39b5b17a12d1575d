// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): one attribute definition of an
// attribute-list declaration read from a DTD.
package com.ibm.etill.xml.parser;

import java.io.IOException;
import java.io.Writer;

public class AttDef {

    private String name;
    private String type;
    private String mode;
    private String defaultValue;

    AttDef(String name, String type, String mode, String defaultValue) {
        this.name = name;
        this.type = type;
        this.mode = mode;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** Writes the definition, e.g. {@code primaryRC CDATA #REQUIRED}. */
    public void print(Writer out) throws IOException {
        out.write(name + " " + type);
        if (mode != null)
            out.write(" " + mode);
        if (defaultValue != null) {
            char quote = defaultValue.indexOf('"') < 0 ? '"' : '\'';
            out.write(" " + quote + defaultValue + quote);
        }
    }
}
