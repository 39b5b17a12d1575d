package com.ibm.etill.io;

import java.io.IOException;

/**
 * This is the socket com point which returns instances of
 * ETillConnection.
 */
public abstract class SocketComPoint implements ComPoint {
    /**
     * Not applied to any socket in this class; it is only handed out through getTimeOut().
     */
    static final int DEFAULTTIMEOUT = 5000;

    private String host;      // host to connect to
    private int port;         // port on which to connect
    private String className; // the name of the class which instantiated this
                              //   instance of SocketComPoint

    private static String Copyright() {
        return " (c) Copyright IBM Corporation 1997, 1998.";
    }

    /**
     * Constructs a SocketComPoint
     * @param host The name of the host to connect to.
     * @param port The port to connect to.
     */
    public SocketComPoint(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * getTimeOut
     * @return the timeout to use when waiting for data on an established
     * connection.
     */
    public int getTimeOut() {
        return DEFAULTTIMEOUT;
    }
    
    /**
     * getClassName
     * @return the name of the factory class which instantiated
     * this instance of SocketComPoint
     */
    public String getClassName() {
        return className;
    }

    /**
     * setClassName
     * @param className the name of the factory class which instantiated
     * this instance of SocketComPoint
     */
    public void setClassName (String className) {
        this.className = className;
    }
  
    /**
     * Gets the host to connect to
     * @return String value of the host name
     */
    public String getHost(){
        return host;
    }

    /**
     * Gets the port to connect to
     * @return Int value of the port 
     */
    public int getPort(){
        return port;
    }

    /**
     * Support the exception exit trace calls
     * @return a String representing this instance of the object
     */
    public String toString()
    {
        // With no class name set, this prints "null[Host= ...".
        return className + "[Host= " + host + " Port= " + port + "]";
    }

    /**
     * Establishes a connection with the host from which a request
     * has originated.
     * @exception java.io.IOException Problem establishing the connection.
     */
    public abstract ETillConnection establishConnection()
                                   throws IOException;

}
