// Stand-in for the dependency checker's exception (com.ibm.commerce.depchecker.engine.DepCheckException):
// a failed check, possibly wrapping the exception that caused it.
package com.ibm.commerce.depchecker.engine;

public class DepCheckException extends Exception {
    private final Throwable wrapped;

    public DepCheckException(String message) {
        super(message);
        wrapped = null;
    }

    public DepCheckException(String message, Throwable wrapped) {
        super(message);
        this.wrapped = wrapped;
    }

    public boolean isWrappedException() {
        return wrapped != null;
    }

    public Throwable getWrappedException() {
        return wrapped;
    }
}
