/*
 * Implements javax.naming.Name as a carrier for one raw string, kept in the public _name field;
 * the string is never split into components.
 */
package com.ibm.commerce.litecontainer;

import java.util.Enumeration;

import javax.naming.InvalidNameException;
import javax.naming.Name;

/**
 * A name holding a single string; component operations are no-ops.
 */

public final class LiteName implements Name {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    public String _name;

    public LiteName(String name) {
        _name = name;
    }

    // Cloning the content

    public Object clone() {
        return new LiteName(_name);
    }

    /**
     * Always returns 0, so any two LiteNames compare as equal whatever their strings.
     */
    public int compareTo(Object obj) {
        return 0;
    }

    /**
     * Reports zero components and isEmpty reports true even when _name holds text.
     */
    public int size() {
        return 0;
    }

    public boolean isEmpty() {
        return true;
    }

    public Enumeration getAll() {
        return null;
    }

    public String get(int posn) {
        return null;
    }

    /**
     * The prefix, suffix and add methods ignore their arguments and return this unchanged, while
     * get, getAll and remove return null.
     */
    public Name getPrefix(int posn) {
        return this;
    }

    public Name getSuffix(int posn) {
        return this;
    }

    public boolean startsWith(Name n) {
        return false;
    }

    public boolean endsWith(Name n) {
        return false;
    }

    public Name addAll(Name suffix) throws InvalidNameException {
        return this;
    }

    public Name addAll(int posn, Name n) throws InvalidNameException {
        return this;
    }

    public Name add(String comp) throws InvalidNameException {
        return this;
    }

    public Name add(int posn, String comp) throws InvalidNameException {
        return this;
    }

    public Object remove(int posn) throws InvalidNameException {
        return null;
    }
}
