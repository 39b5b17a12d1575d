/*
 * Holds one pending simulator response: the bytes to write, the socket to write them on, the time
 * at which they are due and whether they answer an auth or a batch request. It has plain accessors
 * with no synchronization of its own. A new object has neither kind flag set, and the
 * communication host starts at a fixed default until setCommunicationHost replaces it.
 */
package com.ibm.etill.visanetcassette.simulator;

import com.ibm.etill.framework.io.TypicalClientSocket;

/**
 * A response the simulator's sender thread writes once its time has come:
 * the bytes, the socket, when to send them and what kind of response it is.
 */
public class ResponseInfo {

    private byte[] responseBytes;
    private TypicalClientSocket responseSocket;
    private long timestampToService;
    private String communicationHost = "VITAL";
    private boolean auth;
    private boolean batch;
    private boolean dropConnection;

    public byte[] getResponseBytes()               { return responseBytes; }
    public void setResponseBytes(byte[] b)         { responseBytes = b; }
    public TypicalClientSocket getResponseSocket() { return responseSocket; }
    public void setResponseSocket(TypicalClientSocket s) { responseSocket = s; }
    /**
     * The due time is stored as given; the unit is whatever the caller compares it against.
     */
    public long getTimestampToService()            { return timestampToService; }
    public void setTimestampToService(long t)      { timestampToService = t; }
    public String getCommunicationHost()           { return communicationHost; }
    public void setCommunicationHost(String h)     { communicationHost = h; }
    /**
     * setAuth and setBatch each clear the other flag, so at most one of isAuth and isBatch is
     * true.
     */
    public void setAuth()                          { auth = true; batch = false; }
    public boolean isAuth()                        { return auth; }
    public void setBatch()                         { batch = true; auth = false; }
    public boolean isBatch()                       { return batch; }
    public boolean shouldWeDropConnectionAtServiceTime() { return dropConnection; }
}
