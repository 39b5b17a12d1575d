package com.ibm.etill.framework.io;

import java.io.IOException;

/**
    <OL>
    <li> This interface represents the existence of a communication 
         point. For a server, the communication point is a <i>listen</i>
	 on a given port, for example.  For a client, the communication point 
	 is a <i>connect</i> to a server via a URL, for
	 example.  In either case, the end result is an 
	 <A HREF="ETillConnection.html">ETillConnection</A> object which may be used to read from the
	 communication in the <B>PUSH</B> model.
    <li> Notice: The establishConnection() must wait for
	 the next connection to occur before returning. This is important.
         The calling layers assume from the behaviour
	 that this method blocks.  It also discontinues the
	 calling thread until the method returns.
    </OL>

    @see ETillConnection
*/
public interface ComPoint {
    /**
	Since it is entirely possible for a ComPoint to 
	represent something that is not open or closed,
	but simply has a <i>quasi-closed state</i>,
	then we should represent these states in a wrapper
	sort of way.
     */
    public static final int COMPOINT_OPEN = 1;
    /**
     * Three distinct values, 1 to 3. Nothing in this interface reports which state a ComPoint is
     * in.
     */
    public static final int COMPOINT_CLOSED = 2;
    public static final int COMPOINT_ERROR = 3;

    /** 
	establishConnections MUST set up the 
	required protocol streams and preferable
	wait for a client BEFORE returning.	
     */
    public ETillConnection establishConnection() throws IOException;
}
