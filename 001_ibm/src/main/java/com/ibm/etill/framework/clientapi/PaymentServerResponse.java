package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Server's answer to a command, read from its PSApiResult document: the primary and secondary
 * return codes, the messages for buyer and merchant, the object count and the returned objects
 * (PSOrder, PSBatch, PSAbout ... ; the members of a collection are returned one by one, and
 * packaged content as a byte array).
 */
public class PaymentServerResponse {

    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";

    private short primaryRC;
    private short secondaryRC;
    private int objectCount;
    private String buyerMessage;
    private String merchantMessage;
    private Vector objects = new Vector();

    public PaymentServerResponse(Document document) {
        Element root = document.getDocumentElement();
        try {
            // A missing attribute reads as "" and, like a value out of short range, fails here. It
            // surfaces as PaymentServerClientException.
            primaryRC = Short.parseShort(root.getAttribute("primaryRC"));
            secondaryRC = Short.parseShort(root.getAttribute("secondaryRC"));
            // Taken from the Server, not counted from the objects below.
            objectCount = Integer.parseInt(root.getAttribute("objectCount"));
        } catch (NumberFormatException e) {
            throw new PaymentServerClientException("no return codes in the result document");
        }
        // an absent attribute reads as the empty string
        buyerMessage = root.hasAttribute("buyerMessage") ? root.getAttribute("buyerMessage") : null;
        // A message present but empty stays "", while an absent one is null.
        merchantMessage = root.hasAttribute("merchantMessage") ? root.getAttribute("merchantMessage") : null;

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            // Text and comment nodes between the result elements are skipped.
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Object result = PSObject.processElement((Element) child);
            // A collection is flattened into its members in Hashtable order, not document order.
            if (result instanceof Hashtable) {
                for (Enumeration e = ((Hashtable) result).elements(); e.hasMoreElements();)
                    objects.addElement(e.nextElement());
            } else if (result != null) {
                objects.addElement(result);
            }
        }
    }

    public short getPrimaryRC() {
        return primaryRC;
    }

    public short getSecondaryRC() {
        return secondaryRC;
    }

    public String getBuyerMessage() {
        return buyerMessage;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    /**
     * The number of objects the Server found (with a result limit this can be more than it returned).
     */
    public int getObjectCount() {
        return objectCount;
    }

    public Enumeration getObjects() {
        return objects.elements();
    }
}
