/*
 * Runs one worker thread that owns a Payment Server client and executes one CAL request at a time
 * for whichever handler hands it work. The constructor reads connection settings from the given
 * properties and builds either the SSL or the plain client, with or without SOCKS. The thread must
 * then be started. run() then waits on this object's monitor until doWork() stores a work item and
 * a handler and calls notifyAll(). It issues the command, retrying certain communication failures,
 * and passes the response or the exception to the handler's setResult(). Finally it clears both
 * fields and waits again.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * CALThreads are used to issue low level CAL commands to the Payment Server.
 * CALThreads are built to be used in a ThreadPool and for it's thread
 * to be reused over and over again.  CALThread extends Thread.
 *
 * @see com.ibm.etill.ui.ThreadPool
 */
public class CALThread extends Thread implements UIConstants {

    private static String Copyright() {
      return
      " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved." +
      "   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems." ;
   }

   /**
    * The pending request and the handler to report to; both are set together in doWork() and
    * cleared together at the end of each run() pass, and both are accessed only under this
    * object's monitor.
    */
   CALWorkItem calWorkItem = null;
   CALWorkHandler calWorkHandler = null;

   /**
    * Created once in the constructor and reused for every command this thread issues.
    */
   PaymentServerClient cal;


   /**
    * Constructor.
    *
    * @param p Properties to use for establishing connection to Payment Server.
    * @exception Exception if the Payment Server port is not an integer or the client cannot be created.
    */
   public CALThread(Properties p) throws Exception {
      String dtdPath = p.getProperty("wpmui.DTDPath");
      String psHostName = p.getProperty("wpmui.PaymentServerHostname");
      String psPortString = p.getProperty("wpmui.PaymentServerPort");
      String socksHostName = p.getProperty("wpmui.SocksServerHostname");
      String socksPortString = p.getProperty("wpmui.SocksServerPort");
      String disableSSL = p.getProperty("wpmui.DisableSSL");
	  
      // -1 marks a port that was not parsed; for the SOCKS port this value later turns SOCKS off.
      int psPort = -1;
      int socksPort = -1;
      // The Payment Server port is required: a missing or non-numeric value makes parseInt throw
      // NumberFormatException, which becomes a constructor failure.
      try {
         psPort = Integer.parseInt(psPortString);
      } catch (NumberFormatException nfe) {
         throw new Exception("In UI Servlet init config, " +
                             "wpmui.PaymentServerPort" + " value '" + 
                             psPortString + "' must be a integer.");
      }

      // A missing or bad SOCKS port is tolerated; socksPort stays -1 and the client is built
      // without SOCKS.
      try {
         socksPort = Integer.parseInt(socksPortString);
      } catch (NumberFormatException nfe) {
         // ignore.  We won't use the socks port.
      }

	  Class calClass = null;
	  try {
          // A value of exactly "1" throws ClassNotFoundException on purpose, so control jumps to
          // the catch and the plain client is used; any other value, or no value, tries the SSL
          // client first.
          if (disableSSL != null && disableSSL.equals("1")) {
	      throw new ClassNotFoundException("SSL has been disabled!");
          }

   		  calClass = Class.forName("com.ibm.etill.framework.clientapi.PaymentServerSSLClient");
	  } catch (ClassNotFoundException cnfe) {
	      // Fallback when SSL is disabled or the SSL client class cannot be loaded; if this class
	      // cannot be loaded either, the exception leaves the constructor.
	      calClass = Class.forName("com.ibm.etill.framework.clientapi.PaymentServerClient");
	  }
	  
      // SOCKS needs both a host and a parsed port; for example, host set with port "abc" gives
      // socksPort -1, and the plain init below is used.
      boolean usingSocks = socksHostName != null && socksPort != -1;

      if (usingSocks) {
         // newInstance() needs a public no-argument constructor; init() then supplies the
         // connection details.
         cal = (PaymentServerClient) calClass.newInstance();
         cal.init(dtdPath, psHostName, psPort, socksHostName, socksPort);
         if (Trace.isAnyoneTracing()) {
      	    Trace.traceDebug("MPFUI", "CALThread: new " + calClass.getName() + ": " +
                              dtdPath + ", " + psHostName + ", " + psPort + ", " +
                              socksHostName + ", " + socksPort);
	     }
      } else {
         cal = (PaymentServerClient) calClass.newInstance();
         cal.init(dtdPath, psHostName, psPort);
	     if (Trace.isAnyoneTracing()) {
      	    Trace.traceDebug("MPFUI", "CALThread: new " + 
                              calClass.getName() + ": " +
                              dtdPath + ", " + psHostName + ", " + psPort);
	     }
      }
   }


   /**
    * Executes the specified work.
    *
    * @param calWorkItem specified CALWorkItem
    * @param calWorkHandler specified CALWorkHandler.
    */
   public synchronized void doWork(CALWorkItem calWorkItem, CALWorkHandler calWorkHandler) {
      // Called by the handler while this thread waits in run(); because run() holds the monitor
      // except inside wait(), this call blocks until the thread is idle.
      this.calWorkItem = calWorkItem;
      this.calWorkHandler = calWorkHandler;
      notifyAll();
   }



	/**
	 * Loops, waiting until some work comes along for it to execute.
	 */
	public synchronized void run() {
	   while (true) {
	      // A null work item means no work is pending. wait() releases the monitor so doWork() can
	      // enter. Wakeups and interrupts both loop back to recheck the field.
	      if (calWorkItem == null) {
            try {
               wait();
               continue;
            } catch (InterruptedException ie) {
               continue;
            }
         }
         try {

            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("MPFUI", "CALThread: about to issue command: " +
                  calWorkItem.getCommand());
               // Traces each parameter: every element of a Vector value, and any non-Vector value,
               // is written as text together with its UI.getNiceBytes() form; byte arrays are
               // written in byte form only.
               Enumeration e = calWorkItem.getParameters().keys();
               while (e.hasMoreElements()) {
                  String parmKey = (String) e.nextElement();
                  Object parmObj = calWorkItem.getParameters().get(parmKey);
                  if (parmObj instanceof Vector) {
                     Enumeration valueElements = ((Vector) parmObj).elements();
                     while (valueElements.hasMoreElements()) {
                        Object parmValue = valueElements.nextElement();
                        if (parmValue instanceof byte[]) {
                           Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = [" + 
                                            UI.getNiceBytes((byte[]) parmValue) + "]");
                        } else {
                           Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = '" + 
                                            parmValue + "' [" + 
                                            UI.getNiceBytes(parmValue.toString()) + "]");
                        }
                     }
                  } else if (parmObj instanceof byte[]) {
                     Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = [" + 
                                      UI.getNiceBytes((byte[]) parmObj) + "]");
                  } else {
                     Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = '" + 
                                      parmObj.toString() + "' [" + 
                                      UI.getNiceBytes(parmObj.toString()) + "]");
                  }
               }
            }

            boolean successfulCommunication = false;
            int communicationAttempts = 0;
            PaymentServerResponse response = null;
            // Retries only when the exception text contains both quoted phrases and fewer than
            // three attempts have failed. After three such failures the exception is rethrown and
            // reaches the catch below.
            while (successfulCommunication == false) {
               		  try {
                      // A non-null PM auth object selects the issueCommand overload that uses it;
                      // otherwise the userid and password are sent.
                      if (calWorkItem.getPMAuthObject() != null) {
                         response = cal.issueCommand(calWorkItem.getCommand(),
                                                     calWorkItem.getParameters(),
                                                     calWorkItem.getPMAuthObject());
                                                      
                      } else {
                         response = cal.issueCommand(calWorkItem.getCommand(),
                                                     calWorkItem.getParameters(),
                                                     calWorkItem.getUserid(),
                                                     calWorkItem.getPassword());
                      }
                      successfulCommunication = true;
            		  } catch (PaymentServerCommunicationException e) {
                     communicationAttempts++;
                     Trace.traceDebug("MPFUI", "CALThread: communication attempt " + communicationAttempts + " failed.");
                     if (communicationAttempts < 3 &&
                         e.toString().indexOf("network connection with server has been closed") != -1 &&
                         e.toString().indexOf("connection establishment") != -1) {
                        // ignore.
                     } else {
                        throw e;
                     }
            		  }
			}

            // The handler records the response and returns this thread to its pool. Fields are
            // cleared afterwards while the monitor is still held, so a new doWork() cannot run
            // before they are reset.
            calWorkHandler.setResult(calWorkItem, response, this);

            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("MPFUI", "CALThread: just set result for command: " +
                  calWorkItem.getCommand());
            }

         } catch (Exception e) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("MPFUI", "CALThread: Exception caught: " + e.toString());
            }
            // The exception itself is stored as the result; CALWorkHandlerResults.getResult()
            // later rethrows it for the caller.
            calWorkHandler.setResult(calWorkItem, e, this);
         }

         // need to reset calWorkItem and calWorkHandler
         calWorkItem = null;
         // Clearing the item is what sends the next pass back into wait().
         calWorkHandler = null;

	   }
	}

}
