// Stand-in for the maker's XML library (com.ibm.etill.xml.parser), written on the JDK's DOM:
// character data.
package com.ibm.etill.xml.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TXText extends TXNode {

    private String data;

    public TXText(String data) {
        this.data = data;
    }

    Node toDOM(Document owner) {
        return owner.createTextNode(data == null ? "" : data);
    }
}
