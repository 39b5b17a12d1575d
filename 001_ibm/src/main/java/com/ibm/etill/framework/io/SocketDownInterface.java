package com.ibm.etill.framework.io;

/**
 * Implemented by an object that wants to hear when the socket it uses has broken
 * (see TypicalClientSocket.notifyIfSocketIsDown).
 */
public interface SocketDownInterface {

    /**
     * Called when the socket is known to be down.
     */
    public void yourSocketIsDown();
}
