// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): an open input for the parser.
package com.ibm.etill.xml.parser;

import java.io.InputStream;

public class Source {

    InputStream stream;
    String systemId;

    Source(InputStream stream, String systemId) {
        this.stream = stream;
        this.systemId = systemId;
    }
}
