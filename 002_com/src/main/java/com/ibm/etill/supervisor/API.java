package com.ibm.etill.supervisor;

import com.ibm.etill.ETill;
import com.ibm.etill.io.ComPoint;
import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.FrameworkDataStream;
import com.ibm.etill.io.ServerSocketComPoint;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.platform.PlatformCode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This is a base class for the admin API .
 */
public abstract class API implements Runnable {

    // The connection point on which commands are received.
    private ComPoint comPoint;

    // A string describing this thread
    protected String myName;

    // The size of a command name
    public static final int COMMANDNAME_LENGTH = 15;

    // The size of a parameter name of the switches
    // passed on an admin API command.
    public static final int PARAMETERNAME_LENGTH = 16;

    // The minimum length of a valid admin command.
    public static final long MIN_COMMAND_LENGTH = 40;

    // The maximum length of a command.
    public static final long MAX_COMMAND_LENGTH = 65535;
    
    // The maximum length of a parameter value in an admin command.
    public static final int MAX_PARAMETER_LENGTH = 16000;

    // The API read timeout
    public static final int API_READ_TIMEOUT = 5000;

    /** Constructor.
     *
     * @param name The name of this API thread
     * @param comPoint The connection point that this API thread
     *  will listen for command requests
     * @exception IOException If the connection point is null
     */
    public API(String name, ComPoint comPoint) throws IOException {

        // The name is copied so later changes to the caller's reference cannot alter it; a null
        // name throws NullPointerException before the ComPoint check.
        this.myName = new String(name);

        // Rejecting a null ComPoint here means run() can call establishConnection without a null
        // check.
        if (comPoint == null) {
            throw new IOException("Null ComPoint.");
        }
        this.comPoint = comPoint;
    }
    public String getName() {
            return this.myName;
    }

/** Thread run.
 */
  public void run() {

    if (Trace.tracing())
       Trace.trace("ENTER: APIThread run()");

    ETillConnection eTillConnection = null;
    // Despite its name, true means keep looping; it turns false only when the server socket says
    // the failure may be ignored.
    boolean mustReturn = true;

    try {

        while (mustReturn) {

            try {
                    // Set the active thread
                    PlatformCode.getMyPlatform().mySetActiveThread(myName);
                    // Establish the API connection.
                    eTillConnection = comPoint.establishConnection();
            } catch (Exception e) {
                // Only a ServerSocketComPoint can declare a connection failure ignorable; any
                // other ComPoint failure is always logged and fatal to the thread.
                if (comPoint instanceof ServerSocketComPoint) {
                    // Handle initial API connection failure
                    if (((ServerSocketComPoint)comPoint).
                        ignoreException(e)) {
                        // Close connection and release Thread.
                        PlatformCode.getMyPlatform().myCloseConnection();
                        PlatformCode.getMyPlatform().myRemoveActiveThread();
                        // Ending the loop here skips processCommand, because the connection was
                        // never established.
                        mustReturn = false;
                    } else {
                        // Log and issue exception.
                        Vector executions = new Vector();
                        executions.addElement(myName);
                        executions.addElement(e.toString());

                        ErrorLog.log(ETill.RB_ID,
                                     "0201",
                                     executions);
                        ErrorLog.printStackTrace(e);
                        // This framework exception is not caught by the ETillRuntimeException
                        // handler below unless it is a subclass of it, so it may leave run()
                        // directly.
                        throw new ETillFrameworkException(
                              "API communication error");
                    }
                } else {
                    Vector executions = new Vector();
                    executions.addElement(myName);
                    executions.addElement(e.toString());
                    ErrorLog.log(ETill.RB_ID,
                               "0201",
                               executions);
                    ErrorLog.printStackTrace(e);
                    throw new
                    ETillFrameworkException("API communication error");
                }
           }

           // Guards processCommand when the accept step just ended the loop.
           if (mustReturn) {

              try {
                // Process the incoming eTill administrative command
                processCommand(eTillConnection);
              } catch (Exception e) {

                Vector executions = new Vector();
                executions.addElement(myName);
                executions.addElement(e.toString());
                ErrorLog.log(ETill.RB_ID,
                               "0200",
                               executions);
                ErrorLog.printStackTrace(e);
                // Reflect the exception up the Thread hierarchy
                if (e instanceof ETillRuntimeException) {
                    // Any exception from a command ends the loop; the finally block still closes
                    // the connection first.
                    throw((ETillRuntimeException) e);
                } else  {
                    throw(new ETillRuntimeException(e.toString()));
                }
               } finally {
                // Close the API connection
                try {eTillConnection.closeConnection();} catch (IOException e) {}
            }
           }
        }
    } catch (ETillRuntimeException e) {

         // Runtime errors from either stage end up here, so the thread exits after reporting to
         // the Supervisor.
         Supervisor.handleRuntimeError(e);

    } catch (ThreadDeath e) {
        // Close connection and release Thread.
        PlatformCode.getMyPlatform().myCloseConnection();
        PlatformCode.getMyPlatform().myRemoveActiveThread();
           // A fresh ThreadDeath is rethrown so the thread still dies after its platform slot is
           // released.
           throw(new ThreadDeath());
    }

    if (Trace.tracing())
      Trace.trace("EXIT: " + myName);

  }

  /**
   * Process the incoming admin command.
   *
   * @param eTillConnection Admin API connection to the administrative
   *                       interface
   *
   */
  protected abstract void processCommand(ETillConnection eTillConnection)
                                            throws IOException;

    /**
     * Expects "NAME?key=value&key=value"; the part before the first '?' is stored under "COMMAND".
     * A command with no '?' makes the second nextToken throw NoSuchElementException, and a pair
     * with no '=' makes substring throw.
     */
    protected void parseAPICommand(String aCommand, Hashtable params) {
        String cmd;

        String token;
        String name;
        String value;

        StringTokenizer st = new StringTokenizer(aCommand, "?");

        // The caller's table is cleared, so keys from an earlier command never survive into this
        // one.
        params.clear();

        cmd = st.nextToken();

        params.put("COMMAND", cmd);

        st = new StringTokenizer(st.nextToken(), "&");
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            int index;

            if (Trace.tracing()) Trace.trace(token+"being parsed in API");

            index = token.indexOf("=");
            name = token.substring(0, index);
            value = token.substring(index+1);

            params.put(name, value);
        }
    }

    /**
     * Reads a binary command: a 4-byte total length, a 15-byte command name, then repeated entries
     * of a 4-byte value length, a 16-byte name and the value bytes. For example, one 5-byte value
     * gives a total of 15 + 4 + 16 + 5 = 40, the minimum.
     */
    protected void parseAPI(FrameworkDataStream frameworkDataStream,
                            Hashtable ht)
                            throws IOException {

        long totalCommandLength, currentIndex, parameterLength;
        byte[] valueByteArray;
        byte[] nameByteArray;
        byte[] commandByteArray;
        String parameterName=null;
        String commandName=null;
        DataInputStream dis = new
          DataInputStream(frameworkDataStream.getSocket()
                          .getInputStream());

        // Cleared first, so a command rejected part way still leaves only the entries read before
        // the failure.
        ht.clear();

        // Parse the command

        currentIndex = 0;

        // Read the total length of the command.
        totalCommandLength = (long) dis.readInt();
        // A negative length read from the stream also fails this check.
        if (totalCommandLength < MIN_COMMAND_LENGTH) {

            // Issue an internal log event.
            ErrorLog.logError
                      (ETill.RB_ID,
                       "0215",
                       null,
                       Long.toString(totalCommandLength),
                       frameworkDataStream.getSocket().getInetAddress().toString(),
                       Long.toString(MIN_COMMAND_LENGTH));
            
            // Flush the incoming stream.
            drainInputStream(dis);
            
            // Issue an exception to be caught by the API for an internal log event.
            throw new IndexOutOfBoundsException();
        }

        // Read the command name
        commandByteArray = new byte[COMMANDNAME_LENGTH];
        // The name is read before the maximum check so that the rejection log can name the
        // command.
        dis.readFully(commandByteArray, 0,COMMANDNAME_LENGTH);
        currentIndex = currentIndex + COMMANDNAME_LENGTH;
        // ISO-8859-1 maps each byte to one char, so trailing padding stays in the name.
        commandName = new String(commandByteArray, 0,
                               COMMANDNAME_LENGTH,
                               "8859_1");

        ht.put("COMMAND", commandName);

        // Check that the total length does not exceed the maximum.
        if (totalCommandLength > MAX_COMMAND_LENGTH) {

            // Issue an internal log event.
            Vector executions = new Vector();
            executions.addElement(Long.toString(totalCommandLength));
            executions.addElement(commandName);
            executions.addElement(frameworkDataStream.getSocket().getInetAddress().toString());
            executions.addElement(Long.toString(MAX_COMMAND_LENGTH));
            ErrorLog.log(ETill.RB_ID,
                         "0214",
                         executions);
            
            // Flush the incoming stream.
            drainInputStream(dis);
            
            // Issue an exception to be caught by the API for an internal log event.
            throw (new IndexOutOfBoundsException(
                         "The command length "
                         + totalCommandLength + " specified for the "
                         + commandName
                         + " exceeds the maximum valid length "
                         + MAX_COMMAND_LENGTH));
        }

        // currentIndex counts the bytes consumed after the length word, including the 4-byte value
        // lengths and the names.
        while (currentIndex < totalCommandLength) {
            // Get the length of the parameter value
            parameterLength = (long) dis.readInt();
            // Counts the 4 bytes of the value length word just read.
            currentIndex = currentIndex + 4;

            // Get the parameter name
            nameByteArray = new byte[PARAMETERNAME_LENGTH];
            dis.readFully(nameByteArray, 0,PARAMETERNAME_LENGTH);
            currentIndex = currentIndex + PARAMETERNAME_LENGTH;
            parameterName = new String(nameByteArray, 0,
                                        PARAMETERNAME_LENGTH,
                                        "8859_1");

          // Verify that the parameter length is valid and does not
          // cause the total command length to be exceeded.
          if (parameterLength <= 0) {
              
              // Issue an internal log event.
              Vector executions = new Vector();
              executions.addElement(commandName);
              executions.addElement(parameterName);
              // The value always fits in an int because it came from readInt.
              executions.addElement(Integer.toString((int)parameterLength));
              ErrorLog.log(ETill.RB_ID,
                           "0211",
                           executions);
              
              // Flush the incoming stream.
              drainInputStream(dis);
              
              // Issue an exception to be caught by the API for an internal log event.
              throw (new IndexOutOfBoundsException(commandName
                                                   + " parameter length of "
                                                   + parameterName
                                                   + " "
                                                   + (int) parameterLength
                                                   + " is less than or equal to zero "));

          } else if (parameterLength > MAX_PARAMETER_LENGTH) {
              
              // Issue an internal log event.
              Vector executions = new Vector();
              executions.addElement(commandName);
              executions.addElement(parameterName);
              executions.addElement(Integer.toString((int)parameterLength));
              executions.addElement(Integer.toString(MAX_PARAMETER_LENGTH));
              ErrorLog.log(ETill.RB_ID,
                           "0213",
                           executions);
              
              // Flush the incoming stream.
              drainInputStream(dis);
              
              // Issue an exception to be caught by the API for an internal log event.
              throw (new IndexOutOfBoundsException(commandName
                                                   + " parameter "
                                                   + parameterName
                                                   + " of length "
                                                   + (int) parameterLength
                                                   + " exceeds the maximum valid length of a parameter "
                                                   + MAX_PARAMETER_LENGTH));

          } else if ((parameterLength < totalCommandLength)
                     && ((currentIndex + parameterLength) <= totalCommandLength)) {

                // Read the parameter value
                valueByteArray = new byte[(int)parameterLength];
                dis.readFully(valueByteArray, 0,(int)parameterLength);
                currentIndex = currentIndex + parameterLength;

                // Values are stored as raw bytes, and a repeated parameter name overwrites the
                // earlier value.
                ht.put(parameterName, valueByteArray);

            } else  {
                
                // Issue an internal log event.
                Vector executions = new Vector();
                executions.addElement(commandName);
                executions.addElement(parameterName);
                executions.addElement(Integer.toString((int)parameterLength));
                executions.addElement(Long.toString(totalCommandLength));
                ErrorLog.log(ETill.RB_ID,
                             "0212",
                             executions);
                
                // Flush the incoming stream.
                drainInputStream(dis);
                
                // Issue an exception to be caught by the API for an internal log event.
                throw (new IndexOutOfBoundsException(commandName
                                                     + " parameter "
                                                     + parameterName
                                                     + " of length "
                                                     + (int) parameterLength
                                                     + " causes the length of the command to exceed the total length "
                                                     + totalCommandLength));
            }
        }
    }
    
    /** 
     *  Attempts to flush any remaining bytes from an input stream.
     */
    private void drainInputStream(DataInputStream dis) {
        int available;
        
        // Get the number of bytes available to read, up to a maximum of 65535.
        try {
            // Only the bytes already buffered are discarded, capped at 65535, so this never blocks
            // for more input and a sender may still have bytes in flight.
            available = Math.min(dis.available(), 0xffff);
        } catch (IOException e) {
            return;
        }

        if (Trace.tracing()) Trace.trace("API: Draining " + available + " bytes from input stream");
        
        // Read any number of bytes from the stream.
        if(available > 0) {   
            byte[] temp = new byte[available];
            try { 
                // A single read may return fewer bytes than requested; any remainder stays in the
                // stream.
                dis.read(temp,0,available);
            } catch (IOException ioe) { }
        }
    }
}
