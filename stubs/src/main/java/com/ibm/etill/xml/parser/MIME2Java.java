// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): maps a MIME charset name (as
// written in an XML declaration) to the name Java's readers and writers know.
package com.ibm.etill.xml.parser;

import java.nio.charset.Charset;

public class MIME2Java {

    /** Returns null for a charset Java does not know. */
    public static String convert(String mimeName) {
        if (mimeName == null)
            return null;
        String name = mimeName.trim().toUpperCase();
        if (name.equals("UTF-8"))
            return "UTF8";
        if (name.equals("ISO-8859-1"))
            return "ISO8859_1";
        if (name.equals("US-ASCII"))
            return "ASCII";
        try {
            return Charset.isSupported(name) ? Charset.forName(name).name() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
