package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import java.util.Vector;

public class PsplText implements PsplConstants {

    private String textID;
    private String text;

    private static String Copyright() {return " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";}

    /*
     * <text>
     *    <![CDATA[ some text... ]]>
     * </text>
     */
    public PsplText( Element element ) {
        // Expects the first child to be a text or CDATA node; any other first child, such as an
        // element, fails the cast.
        Text t = (Text)element.getFirstChild();
        if ( t != null ) {
            text = t.getData();
        }
        textID = element.getAttribute( "textid" );
    }

    /*
     * Constructs a PsplText object whose text just contains a simple
     * string (not a CDATA section).  This is suitable when creating
     * pseudo-PsplText objects on the fly rather than reading them
     * from a PSPL document.
     */
    public PsplText( String text ) {
        this.text = text;
        this.textID = "";
    }

    /*
     * <block>
     *   <tag>
     *     <text textid="someKey">
     *        <![CDATA[ some english text... ]]>
     *     </text>
     *   </tag>
     * </block>
     * @param element {block}  
     * @param tagName {tag}
     */
    public PsplText( Element element, String tagName ) {
        // Only the first element with the tag is used, for both its text and its textid. Without
        // such an element, text and textid stay null.
        text = Pspl.getElement( element, tagName );
        Vector v = Pspl.getElements( element, tagName );
        if ( v.size() != 0 ) {
            Element el = (Element)v.firstElement();
            textID = el.getAttribute( "textid" );
        }
    }

    public String toString() {
        return toString( "" );
    }

    public String toString( String indent ) {
        String s = indent;
        if ( textID != null ) { 
            s += "textid = " + textID;
        } else {
            s += "textid(" + text + ")" + "\n";
        }

        return s;
    }

    public String getTextID() {
        // A blank textid is reported as null, so callers treat it the same as no textid and use
        // the literal text.
        if ( textID != null && textID.trim().equals("") )
            return null;
        return textID;
    }

    public String getText() {
        return text;
    }
}
