// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): markup text written out as it is,
// used for the declarations of a document type's internal subset.
package com.ibm.etill.xml.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PseudoNode extends TXNode {

    private String text;

    public PseudoNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    Node toDOM(Document owner) {
        // The JDK's DOM has no node for raw markup; DTD.print writes the text itself.
        throw new UnsupportedOperationException("PseudoNode outside a DTD");
    }
}
