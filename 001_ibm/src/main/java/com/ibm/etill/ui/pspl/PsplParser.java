package com.ibm.etill.ui.pspl;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;

/**
 * Parses a PSPL file into a DOM document.  The encoding the file was read
 * with is set on the InputSource, so the caller can ask it afterwards.
 */
class PsplParser extends DOMParser implements PsplConstants {

    /**
     * Parsing happens in the constructor, and getDocument returns the result. Parse and read
     * failures both become an unchecked PsplException.
     */
    PsplParser( InputSource psplIS ) {
        try {
            parse( psplIS );
        } catch( SAXException se ) {
            throw new PsplException( "Could not parse PSPL file '" + psplIS.getSystemId()
                                     + "': " + se.getMessage() );
        } catch( IOException ioe ) {
            // The IOException's toString is used so its class name stays in the message.
            throw new PsplException( "Could not read PSPL file '" + psplIS.getSystemId()
                                     + "': " + ioe.toString() );
        }

        // the encoding named in the XML declaration, else the one the parser detected
        Document document = getDocument();
        // getXmlEncoding is null when the declaration names no encoding, so the parser's detected
        // encoding is used instead.
        String encoding = document.getXmlEncoding();
        if ( encoding == null )
            encoding = document.getInputEncoding();
        psplIS.setEncoding( encoding );
    }
}
