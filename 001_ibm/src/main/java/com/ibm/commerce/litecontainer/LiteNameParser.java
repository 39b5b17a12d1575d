/*
 * Parses any string by wrapping it whole in a new LiteName, with no syntax check or splitting.
 */
package com.ibm.commerce.litecontainer;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public final class LiteNameParser implements NameParser {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    public Name parse(String name) throws NamingException {
        return new LiteName(name);
    }
}
