/*
 * Runs a worker thread that keeps taking connections from its ComPoint. For each one, the cassette
 * builds a request from the connection and services it into a response, and the thread then
 * post-processes the resulting order, for example by scheduling an asynchronous approve. Each work
 * item runs under the request's locks, and the finally block resets the commit point, releases
 * those locks, closes the connection and frees thread resources, whatever the outcome. An I/O
 * failure lets the platform decide whether the loop ends, and a cassette failure queues a stop of
 * that cassette. Any other exception is logged and rethrown out of the loop, and an
 * ETillRuntimeException is then passed to the supervisor's runtime-error handler.
 */
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.ProtocolRequest;
import com.ibm.etill.framework.cassette.ProtocolResponse;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.StopCassetteWorkItem;
import com.ibm.etill.framework.platform.PlatformCode;

import java.io.IOException;
import java.util.Vector;

final public class ProtocolThread extends PaymentServerThread
{
    private Cassette cassette = null;
    private static Object localHostMonitor = new Object();
    private com.ibm.etill.framework.io.ComPoint comPoint;
    private String myName;
    /**
     * Volatile because safeStop sets it from another thread while run reads it. It is checked only
     * at the top of each loop pass, so an item already in progress finishes first.
     */
    private volatile boolean shouldStop;

    public ProtocolThread(ThreadGroup group, com.ibm.etill.framework.io.ComPoint aComPoint,
                          Cassette cassette, String threadName)
    {
        super(group, threadName);
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "ProtocolThread.ProtocolThread");
        comPoint = aComPoint;
        this.cassette = cassette;
        myName = threadName;
        shouldStop = false;
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "ProtocolThread.ProtocolThread");
    }

    public void run()
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "ProtocolThread.run");

        // Set only in the IOException path, when the platform reports that this ComPoint is
        // finished.
        boolean done = false;

        if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", myName + " ENTER: ProtocolThread.run().");
        try
        {
            while(!done && !shouldStop)
            {
                ETillConnection etds = null;
                ProtocolRequest request = null; 
                ProtocolResponse response = null;

                try
                {
                    // get the com point connection
                    etds = comPoint.establishConnection();
                    if(Trace.isAnyoneTracing()) Trace.traceStartWorkItem("MPF", "Start work item on protocol thread");

                    if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "ComPoint Connection Established." + etds.toString() + "");

                    // Create the protocol request
                    try
                    {
                        // ETillAbortOperation is rethrown untouched so that the outer catch can
                        // drop the item quietly. Any other exception from the cassette goes to the
                        // supervisor's handler rather than to the generic catch below.
                        request = cassette.createProtocolRequest(etds);
                    }
                    catch(com.ibm.etill.framework.payapi.ETillAbortOperation ao)
                    {
                        // Rethrow exception to the ETillAbortOperation handler below
                        throw ao;
                    }
                    catch(Exception re)
                    {
                        FrameworkSupervisor.handleCassetteRuntimeException(cassette, re);
                    }

                    // Create an empty response object for the cassette to fill in
                    response = new ProtocolResponse(etds);

                    // Make sure that the thread has all of the resources it needs
                    request.obtainLocks();

                    // Invoke the cassette to service this request.
                    try
                    {
                        cassette.service(request, response);
                    }
                    catch(com.ibm.etill.framework.payapi.ETillAbortOperation ao)
                    {
                        // Rethrow exception to the ETillAbortOperation handler below
                        throw ao;
                    }
                    catch(Exception re)
                    {
                        FrameworkSupervisor.handleCassetteRuntimeException(cassette, re);
                    }

                    // Get the order object from the protocol request object
                    com.ibm.etill.framework.payapi.FrameworkOrder order = (com.ibm.etill.framework.payapi.FrameworkOrder)request.getOrder();

                    // Null when the cassette produced no order for this request, in which case
                    // only a trace line is written.
                    if(order != null)
                    {
                        String acctNum = order.getAccountNumber();
                        if(acctNum != null)
                        {
                            // Check if Auto Approve and Auto Resubmit are allowed for this order
                            AccountAdmin account = FrameworkAccountAdmin.obtainObject(order.getPaymentSystemName(), order.getMerchantNumber(), acctNum);
                            // Runs before the approve-flag test below, so any change that the
                            // account settings make to the order's auto flags is seen there.
                            order.adjustAutoFlagsBasedOnAccountSettings(account, false);
                        }

                        // Check if an asynchronous approve is needed
                        if((order.getApproveFlag() == 2) && (order.getCurrentState() == 1))
                        {
                            // The approve is not done on this thread; the supervisor schedules it
                            // using the cassette, keywords and protocol data of the original order
                            // request.
                            com.ibm.etill.framework.supervisor.FrameworkSupervisor.scheduleAsynchronousApprove(order, order.getCassetteOrder().cassette(),
                                                                                                               order.getOrderRequestObject().getFrameworkKeywords(),
                                                                                                               order.getOrderRequestObject().getProtocolData());
                        }
                    }
                    else
                    {
                        if(Trace.isAnyoneTracing())
                            Trace.traceDebug("MPF", "Null order received from cassette.");
                    }
                }
                catch(IOException e)
                {
                    if(Trace.isAnyoneTracing())
                        Trace.traceDebug("MPF", myName + " inner try:" + e.toString());
                    // An I/O failure ends only this item. The platform inspects the ComPoint to
                    // decide whether the whole loop should stop.
                    done = PlatformCode.getMyPlatform().isDone(comPoint);
                }
                catch(com.ibm.etill.framework.payapi.ETillAbortOperation ao)
                {
                    // Catch ao by itself and do nothing.  The cleanup is done in the finally block.
                }
                catch(com.ibm.etill.framework.log.ETillCassetteException e)
                {
                    // Log exception
                    String cassName = e.getCassette().getPaymentSystemName();
                    // When no admin object is found, no stop is queued, but the exception is still
                    // printed and logged below.
                    com.ibm.etill.framework.admin.FrameworkCassetteAdmin cassAdmin = com.ibm.etill.framework.admin.FrameworkCassetteAdmin.obtainObject(cassName);

                    try
                    {
                        // Stop the bad cassette
                        if(cassAdmin != null)
                            ServiceThread.addItemToList(new StopCassetteWorkItem(cassAdmin));
                    }
                    catch(com.ibm.etill.framework.payapi.ETillAbortOperation ea)
                    {
                        // A failure to queue the stop becomes a framework exception that leaves
                        // the loop. The finally block still runs its cleanup before the exception
                        // escapes.
                        throw new com.ibm.etill.framework.log.ETillFrameworkException();
                    }

                    ErrorLog.printStackTrace(e);
                    Object[] parms = { cassName };
                    ErrorLog.logInfo("PMFramework", "0731", parms);
                }
                catch(Exception e)
                {
                    // Log the error
                    Vector inserts = new Vector();
                    inserts.addElement(cassette.getPaymentSystemName());
                    inserts.addElement(e.toString());
                    // Logged with the cassette's payment system name and the exception text, then
                    // rethrown so that it escapes the loop: an ETillRuntimeException as it is,
                    // anything else wrapped. The finally cleanup runs before it leaves.
                    ErrorLog.log("PMFramework", "0207", inserts);
                    ErrorLog.printStackTrace(e);

                    // rethrow the exception as a runtime exception
                    if (e instanceof com.ibm.etill.framework.log.ETillRuntimeException)
                        throw(com.ibm.etill.framework.log.ETillRuntimeException)e;
                    else
                        throw new com.ibm.etill.framework.log.ETillFrameworkException(e.toString());
                }
                finally
                {    
                    // Make sure that the CommitPoint doesn't contain any stale data for the next time it is used for a commit.
                    getCommitPoint().noCommit();

                    // request is still null if the connection or request creation failed, so locks
                    // are released only when a request object exists.
                    if(request != null)
                        request.releaseLocks();

                    if(etds != null)
                    {
                        try
                        {
                            // Close failures are swallowed so that releaseResources below still
                            // runs and the loop can continue.
                            etds.closeConnection();
                        }
                        catch(IOException cex)
                        {
                        }
                    }
                    releaseResources();
                }

                if(Trace.isAnyoneTracing()) Trace.traceStartWorkItem("MPF", "Finished work item on protocol thread");
            }
        }
        catch(com.ibm.etill.framework.log.ETillRuntimeException e)
        {
            // Ends the thread. The runtime exception is handed to the supervisor instead of
            // reaching the thread's default uncaught-exception handling.
            FrameworkSupervisor.handleRuntimeError(e);
        }
        catch(ThreadDeath e)
        {
            //notify the platform that a connection needs to be closed
            PlatformCode.getMyPlatform().myCloseConnectionOnThreadDeath();

            // rethrow the death to allow the thread to exit
            throw(new ThreadDeath());
        }
        
        if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "EXIT: " + myName);

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "ProtocolThread.run");
    }

    /**
     * Only requests a stop; run exits after its current item. checkAccess throws SecurityException
     * if the caller may not modify this thread.
     */
    public void safeStop()
    {
        checkAccess();      
        shouldStop = true;
    }
}
