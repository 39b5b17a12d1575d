package com.ibm.etill.setcassette.comm;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.ServerSocketComPoint;

import java.io.IOException;
import java.net.Socket;

/**
 * SETPayInitServerComPoint.java
 * This class represents a SETPayInitServerComPoint.
 *
 */
public final class SETPayInitServerComPoint extends ServerSocketComPoint 
{
	/**
	 * Copyright statement
	 */
	private static String Copyright() 
	{
			return " (c) Copyright Sample Vendor 1997, 1998.";
	}
	

	/**
	 *  applicationType - application type to be used in HTTP request header
	 */
	private String applicationType;

	/**
	 *  max_Content_Length -The maximum number of inbound bytes (Content-Length)
	 *  a request can have for this protocol
	 */
	private int max_Content_Length;
          
   
	/**
	 * Public constructor 
	 * -- called method to instantiate new Object of this class
	 *
	 * @param port -- the integer version of the port number
	 */
	public SETPayInitServerComPoint(int port,String applicationType, 
		int max_Content_Length)
	{
		// Binds the listening port through the superclass; accept below blocks until a client
		// connects.
		super(port);
		setClassName("SETPayInitServerComPoint");
		this.applicationType = applicationType;
		this.max_Content_Length = max_Content_Length;

	}

	/**
	 * Establishes a connection and constructs the appropriate DataStream
	 * that uses this connection.
	 *
	 * @return d SETPayInitServerDataStream object
	 * @exception IOException
	 */
	public ETillConnection establishConnection() throws IOException
	{
	  Socket connySocket = null;
	  ETillConnection d = null;
	  // accept blocks, and an IOException from it goes straight to the caller; unlike the client
	  // comPoints, failures here are neither logged nor turned into a null return.
	  connySocket = accept();
	  d = new SETPayInitServerDataStream( applicationType, max_Content_Length);
	  ((SETPayInitServerDataStream)d).setConnection(connySocket);
	  return d;
	}
        
	     
}
