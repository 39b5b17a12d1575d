package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.TypicalClientSocket;

/**
 * One answer queued for the sender thread: the bytes, the connection to write them to, the
 * time to send them and whether it is an auth or a response file (RFR) answer.
 */
public class ResponseInfo
{
    /**
     * The array is stored by reference; later changes to it show through getResponseBytes.
     */
    private byte[] responseBytes;
    private TypicalClientSocket responseSocket;
    private long timestampToService;
    /**
     * An answer counts as RFR until setAuth is called.
     */
    private boolean auth = false;
    /**
     * This class has no setter for it, so shouldWeDropConnectionAtServiceTime always returns
     * false.
     */
    private boolean dropConnection = false;

    public byte[] getResponseBytes()                  { return responseBytes; }
    public void setResponseBytes(byte[] bytes)        { responseBytes = bytes; }
    public TypicalClientSocket getResponseSocket()    { return responseSocket; }
    public void setResponseSocket(TypicalClientSocket s) { responseSocket = s; }
    public long getTimestampToService()               { return timestampToService; }
    public void setTimestampToService(long t)         { timestampToService = t; }
    public void setAuth()                             { auth = true; }
    public void setRFR()                              { auth = false; }
    public boolean isAuth()                           { return auth; }

    /**
     * True when the connection is to be closed instead of answered; the simulators never ask
     * for it.
     */
    public boolean shouldWeDropConnectionAtServiceTime() { return dropConnection; }
}
