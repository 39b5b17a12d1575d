// Stand-in for the maker's XML library (com.ibm.etill.xml.parser), written on the JDK's DOM:
// an element with attributes (kept in the order set) and child nodes.
package com.ibm.etill.xml.parser;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TXElement extends TXNode {

    private String tagName;
    private LinkedHashMap attributes = new LinkedHashMap();

    public TXElement(String tagName) {
        this.tagName = tagName;
    }

    /** A null value leaves the attribute out. */
    public void setAttribute(String name, String value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    Node toDOM(Document owner) {
        Element element = owner.createElement(tagName);
        for (java.util.Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            element.setAttribute((String) entry.getKey(), (String) entry.getValue());
        }
        for (Enumeration e = children.elements(); e.hasMoreElements();)
            element.appendChild(((TXNode) e.nextElement()).toDOM(owner));
        return element;
    }
}
