/*
 * Builds the XML documents of a payment response. Both public builders start from the superclass
 * header document and root element. When the return codes carry a message, they append a
 * PackagedContent element holding that message, decoded as ISO8859_1 and URL-encoded.
 * getReceivePaymentXMLDocument also tags the element with a content type that getContentType scans
 * from the message text. The root is attached to the document only after its children are added.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.clientapi.PaymentServerRequest;
import com.ibm.etill.xml.parser.TXDocument;
import com.ibm.etill.xml.parser.TXElement;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/* This class builds the XML documents of a payment
 * response for the PaymentServer API.
 */
public class PaymentResponse extends PSAPIResponse {
    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright IBM"
                + " Corporation 1997, 2001.  All Rights Reserved. "
                + "  US Government Users Restricted Rights - Use,"
                + " duplication or  disclosure restricted by GSA ADP "
                + "Schedule Contract with IBM Corp.";
    }

    private static String ISO8859_1 = "ISO8859_1";

    private TXElement root = null;

    /**
     * Kept alongside the superclass copy because both builders read its message bytes; both
     * constructors set it.
     */
    private ReturnCodes rc;

    public PaymentResponse(ReturnCodes rc, String command, String dtdPath) {
        super(rc, command, dtdPath);
        this.rc = rc;
    }

    public PaymentResponse(ReturnCodes rc, String command, String dtdPath,
            String buyerMessage, String merchantMessage) {
        super(rc, command, dtdPath, buyerMessage, merchantMessage);
        this.rc = rc;
    }

    public TXDocument getPaymentXMLDocument() {
        TXDocument doc = getHeaderDocument();
        TXElement root = getRootElement(doc);
        if (rc.message != null) {
            TXElement XMLPayment = (TXElement) doc
                    .createElement("PackagedContent");
            XMLPayment.setAttribute("content", "Messages");
            XMLPayment.setAttribute("transform", "URLEncoded");
            try {
                // Decoding as ISO8859_1 maps each byte to exactly one char, so every byte of the
                // message reaches the URL encoder unchanged.
                XMLPayment.appendChild(doc.createTextNode(PaymentServerRequest
                        .urlEncode(new String(rc.message, ISO8859_1))));
            } catch (UnsupportedEncodingException uee) {
                // shouldn't ever happen
            }
            root.appendChild(XMLPayment);
        }
        doc.appendChild(root);
        return doc;
    }

    public TXDocument getReceivePaymentXMLDocument() {
        TXDocument doc = getHeaderDocument();
        TXElement root = getRootElement(doc);
        if (rc.message != null) {
            TXElement XMLPayment = (TXElement) doc
                    .createElement("PackagedContent");
            XMLPayment.setAttribute("content", "Messages");
            XMLPayment.setAttribute("transform", "URLEncoded");
            XMLPayment.setAttribute("contentType",getContentType(rc.message));
            try {
                XMLPayment.appendChild(doc.createTextNode(PaymentServerRequest
                        .urlEncode(new String(rc.message, ISO8859_1))));
            } catch (UnsupportedEncodingException uee) {
                // shouldn't ever happen
            }
            root.appendChild(XMLPayment);
        }
        doc.appendChild(root);
        return doc;
    }
    
    private String getContentType(byte[] argContent)
    {
        // Decodes with the platform default charset, unlike the ISO8859_1 decode used for the
        // element text.
        String tmpContent = new String( argContent );
        String value = null;
        
        // The cheap pre-check admits any casing of the label through "ype:", for example
        // "content-type:". The loop then matches the label token case-insensitively.
        if ( tmpContent.indexOf("Content-Type:") != -1 || tmpContent.indexOf("ype:") != -1 )
        {
            StringTokenizer st = new StringTokenizer( tmpContent );
            String label;
            while ( st.hasMoreTokens() )
            {
                label = st.nextToken();
                if ( label.equalsIgnoreCase( "Content-Type:") )
                {
                    // Takes the next whitespace-separated token, so "Content-Type: text/plain;
                    // charset=x" yields "text/plain;". If the label is the last token, nextToken
                    // throws NoSuchElementException.
                    value = st.nextToken();
                    value = value.trim();
                    // Only the first label found counts: a value without a slash, such as
                    // "Messages", gives null.
                    if ( value.indexOf( '/' ) == -1 )
                        value = null;
                    break;
                }
            }
        }
        return value;
    }

}
