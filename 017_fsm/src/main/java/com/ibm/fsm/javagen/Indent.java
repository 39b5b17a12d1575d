package com.ibm.fsm.javagen;

/**
 * Class Indent is used to keep track of the indentation of 
 * generated code. 
 */
class Indent {
    private StringBuffer sb       = new StringBuffer("");
    private int          incValue = 2;
    private String       inc      = "  ";

public String toString() {
    return (sb.toString());
}

public void Increment() {
    sb.append(inc);
}

public void Decrement() {
    // Removes two characters per level to match inc; calling it more times than Increment leaves a
    // negative length and throws.
    sb.setLength(sb.length() - incValue);
}

public int length() {
    return (sb.length());
}
}
