// Stand-in for the maker's XML library (com.ibm.etill.xml.parser), written on the JDK's DOM:
// a comment.
package com.ibm.etill.xml.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TXComment extends TXNode {

    private String data;

    public TXComment(String data) {
        this.data = data;
    }

    Node toDOM(Document owner) {
        return owner.createComment(data == null ? "" : data);
    }
}
