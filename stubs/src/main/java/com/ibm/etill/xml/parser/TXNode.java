// Stand-in for the maker's XML library (com.ibm.etill.xml.parser), written on the JDK's DOM:
// the common base of the nodes the server builds its result documents from.
package com.ibm.etill.xml.parser;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class TXNode {

    protected Vector children = new Vector();

    public TXNode appendChild(TXNode child) {
        children.addElement(child);
        return child;
    }

    /** The JDK DOM node for this node and its children, owned by the given document. */
    abstract Node toDOM(Document owner);
}
