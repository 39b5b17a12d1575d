/*
 * Runs a service loop for one cassette: each pass takes a connection from the ComPoint, lets the
 * cassette build a request, looks up the named order and has the cassette service it while holding
 * the order's lock, then releases the order through Supervisor and closes the connection. An
 * IOException that the ServerSocketComPoint says to ignore ends the loop; other unexpected
 * exceptions are logged and passed to Supervisor.handleRuntimeError, which also ends it.
 */
package com.ibm.etill.supervisor;

import com.ibm.etill.ETill;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.ProtocolRequest;
import com.ibm.etill.cassette.ProtocolResponse;
import com.ibm.etill.io.ComPoint;
import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.ServerSocketComPoint;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.platform.PlatformCode;

import java.io.IOException;
import java.util.Vector;

public final class ProtocolThread extends Thread {
  private static Object localHostMonitor = new Object();
  /**
   * The thread joins the given group under the given name, which is also registered as the active
   * thread at the start of each pass.
   */
  public ProtocolThread(ThreadGroup tg, ComPoint comPoint, Cassette cassette, String myName) {
    super(tg, myName);

    this.comPoint = comPoint;
    this.cassette = cassette;
    this.myName=myName;

  } // end constructor

  public void run() {
    if (Trace.tracing())
       Trace.trace(this.myName + " ENTER: ProtocolThread.run()." );
    boolean loop=true;
    Order order=null;
    ETillConnection protocolConnection = null;
        try {
          while (loop)
          {
                try {
                       // Cleared each pass so the finally block never releases an order or closes
                       // a connection left from an earlier pass.
                       order=null;
                       protocolConnection = null;

                    //Set the active thread
                    PlatformCode.getMyPlatform().mySetActiveThread(myName);
                    
                    // Establish the protocol connection.
                    protocolConnection =
                        comPoint.establishConnection();

                    // From here the active thread is set to the cassette's payment system name
                    // instead of this thread's name.
                    if (Trace.tracing())
                       Trace.trace("ComPoint Connection Established.\n" +
                                          protocolConnection.toString()+"\n");

                    // Set the active thread name to the name of the
                    // payment system.
                    PlatformCode.getMyPlatform().
                            mySetActiveThread(cassette.getPaymentSystemName());

                    // Create and set up the ProtocolResponse and
                    // ProtocolRequest objects to the cassette.
                    ProtocolResponse protocolResponse =
                        new ProtocolResponse(protocolConnection);
                    // The cassette reads the request from the connection; a null request, or one
                    // lacking a merchant or order number, is serviced without an order.
                    ProtocolRequest protocolRequest =
                        cassette.createProtocolRequest(protocolConnection);

                    if ((protocolRequest != null) &&
                        (protocolRequest.getMerchantName() != null) &&
                        (protocolRequest.getOrderNumber() != null) ) {

                        // A non-null result is released in the finally block; threads that get the
                        // same order object service it one at a time, since servicing runs
                        // synchronized on it.
                        order = PlatformCode.getMyPlatform().myRetrieveOrder
                            (protocolRequest.getMerchantName(), protocolRequest.
                             getOrderNumber());

                        // An unknown order is logged as 0206 with the payment system name, and the
                        // cassette still services the request to produce its error response; the
                        // ETillAbortOperation then skips to the next pass.
                        if(order == null) {
                            // Order does not exist in the system.
                            // Therefore, log it.
                            Vector executions = new Vector();
                            executions.addElement
                                (cassette.getPaymentSystemName());

                            ErrorLog.log(ETill.RB_ID,
                                         "0206",
                                         executions);

                            // Service the request with the Cassette to produce
                            // the correct formatted error response package.
                            cassette.service(protocolRequest, protocolResponse);
                            // Abort the operation.
                            throw (new ETillAbortOperation
                                   ((short) 2,
                                    (short) 204));
                            } else {
                               // Synchronize around the order to restrict
                               // accesses to this order.
                               synchronized (order) {
                               // Set this order to a variable on what to process
                               protocolRequest.setOrder(order);
                               // passing on the cassette
                               cassette.service(protocolRequest, protocolResponse);
                           }
                        }
                    } else {
                      // Without an order or merchant, service the request directly.
                      cassette.service(protocolRequest, protocolResponse);
                    }
          } catch (IOException ex)
            {
                // Per-connection I/O failures are traced and the loop moves on, as do
                // NumberFormatException and ETillAbortOperation below, so one bad request does not
                // stop the thread.
                if (Trace.tracing())
                   Trace.trace(this.myName + " inner try:" + ex.toString());
                // The loop ends only when the ServerSocketComPoint judges the exception ignorable,
                // after the platform connection is closed and the active thread removed.
                if ((comPoint instanceof ServerSocketComPoint) &&
                     (((ServerSocketComPoint)comPoint).ignoreException(ex) ))
                {
                   loop = false;
                   // Close the connection.
                   PlatformCode.getMyPlatform().myCloseConnection();
                   // Remove the thread 
                   PlatformCode.getMyPlatform().myRemoveActiveThread();
                }
                // Otherwise keep going.
            }catch (NumberFormatException ex)
            {
                /* Ignore and keep going. */
            } catch (ETillAbortOperation eao)
            {
                /* Release the order and keep going. */
            }catch (Exception e)
            {

                // Any other exception is logged as 0207 with the payment system name and its text,
                // then rethrown as ETillRuntimeException; the finally block runs before it reaches
                // the outer handler.
                Vector executions = new Vector();
                executions.addElement(cassette.getPaymentSystemName());
                executions.addElement(e.toString());
                ErrorLog.log(ETill.RB_ID,
                             "0207",
                             executions);
                ErrorLog.printStackTrace(e);
                if (e instanceof ETillRuntimeException)
                {
                        throw( (ETillRuntimeException) e);
                }
                else
                {
                        throw (new ETillRuntimeException(e.toString()));
                }
            }
            finally
            {
                // Runs after every pass, including aborts and errors, so a retrieved order is
                // released and the connection closed; a failed close is ignored.
                if (order != null)
                {
                    Supervisor.releaseOrder(order);
                    order = null;
                }
                if (protocolConnection != null) {
                   try { protocolConnection.closeConnection(); } catch (IOException iex) {}
                }
            }
           }

        }
        catch(ETillRuntimeException e){
         Supervisor.handleRuntimeError(e);
        }catch(ThreadDeath e)
        {
            // Close the connection.
            PlatformCode.getMyPlatform().myCloseConnection();
            // Remove the thread 
            PlatformCode.getMyPlatform().myRemoveActiveThread();
            // On ThreadDeath the platform connection is closed and the active thread removed, and
            // a fresh ThreadDeath is thrown so the thread still terminates.
            throw( new ThreadDeath() );
        }
       
        if (Trace.tracing())
            Trace.trace("EXIT: " + this.myName);
		return;
  } // end run

  private ComPoint comPoint;
  private Cassette cassette;
  private String myName;

} // end ProtocolThread.java
