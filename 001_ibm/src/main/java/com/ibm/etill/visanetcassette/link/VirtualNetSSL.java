/*
 * Sends VisaNet requests over HTTPS by handing each network step to an SSLConnection worker that
 * the Supervisor runs on its own thread, while the calling thread waits on a shared lock object
 * for that worker's result. A request flows from send or sendRequest to sendHttpRequest, which
 * calls openConnection, then readHeaders, checks the HTTP status and content type, and then calls
 * createTransactionResponse to collect the body. The fields sslConnection and commLock are the
 * state shared with the worker; killConnection resets both, and sendRequest always calls it when
 * it finishes, so each request starts with a new worker. authorize and settle either answer from a
 * test record in loopback mode or delegate to AuthSSL or DataCaptureSSL.
 */
package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.visanetcassette.VisaNetCassette;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatException;
import com.ibm.etill.visanetcassette.protocol.VisaNetTestRecord;
import com.ibm.jsse.JSSEProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.Security;
import java.util.Properties;

/**
 * This class establishes connection with VirtualNetService of Visanet
 * and send transaction message using the SSL protocol.
 */

public class VirtualNetSSL  extends VirtualNet
{
    /**
     * Worker for the current request, or null when none exists; openConnection creates it, and
     * killConnection or closeConnection clears it.
     */
    private SSLConnection sslConnection = null;
    /**
     * Monitor shared with the worker: this class calls a worker method and waits on this object
     * while holding it, and the worker signals it when the step ends. killConnection swaps in a
     * new object, so each new worker gets a fresh lock.
     */
    private Object commLock             = new Object();
    /**
     * Passed to every SSLConnection this class creates; it is private and no code here assigns it,
     * so it stays false.
     */
    private static boolean simulator     = false;

    /**
     * Construct a VirtualNetSSL object from the provided parameters object.
     * 
     * @param tcpparms A VisaNetTCPParms object containing the parameters to be used.
     */
    public VirtualNetSSL( VisaNetTCPParms tcpparms )
    {
        super( tcpparms );

        // Prepends the SSL URL handler package to java.protocol.handler.pkgs, keeping any packages
        // already listed after a '|' separator, so URL protocol handlers are looked up there
        // first. Example: an existing value of a.b becomes the handler package followed by |a.b.
        Properties properties = System.getProperties();
        String handlers = System.getProperty("java.protocol.handler.pkgs");
        
        if (handlers == null)
        {
            properties.put("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
        }
        else
        {
            properties.put("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol|" + handlers);
        }
            
        // Security.addProvider does nothing and returns -1 when a provider of the same name is
        // already installed, so constructing several links does not install it more than once.
        Security.addProvider(new JSSEProvider());
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL( VisaNetTCPParms )");
        
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("VisaNet", "Link layer will be communicating with host:  " + tcpparms.getVisaNetURL());
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VirtualNetSSL( VisaNetTCPParms )");
    }

    /**
     * Close the connection to the VisaNet Switch.
     *
     */
    public void closeConnection() 
    {
        //Just kill the connection, it's closed. Clean-up.
        if(sslConnection != null)
        {
            // Stops the worker thread and drops the reference so the next openConnection creates a
            // new worker; unlike killConnection it keeps the current commLock.
            sslConnection.stopThread();
            sslConnection = null;
        }
    }
    
    
    /**
     * Synchronized on this like sendRequest, so a stop waits for any request in progress to finish
     * before tearing down the worker.
     */
    public synchronized void stop()
    {
        killConnection();
    }
    
    private void killConnection()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL.killConnection()");
            
        // Copies the reference and clears the field before stopping the worker, so the field is
        // already null by the time stopThread runs.
        SSLConnection sslc = sslConnection;
        sslConnection = null;
        // A fresh lock means the next worker created in openConnection does not share a monitor
        // with the one being stopped.
        commLock = new Object();
        
        // With no worker present this only replaces the lock, so repeated calls stop nothing
        // further.
        if (sslc != null)
        {
            sslc.stopThread();
        }
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.killConnection()");
    }

    
    /**
     * Transmit a message to VisaNet IP Service using the SSL protocol and return the response. 
     * 
     * @param requestType The type of the request to be transmitted.
     * @param bytesToSend The request bytes to be transmitted.
     * @param contentType The content type of the request.
     * 
     * @return A VisaNetSSLResponse containing the VisaNet IP Service response.
     * 
     * @throws VisaNetNetworkingException 
     */
    protected VisaNetSSLResponse send ( String requestType, byte[] bytesToSend, String contentType ) throws VisaNetNetworkingException
    {
        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL.send()");

        // Wraps the raw bytes with their request type and content type and goes through
        // sendRequest, so the call is serialized with other requests and the worker is torn down
        // afterward.
        VisaNetSSLRequest vnsReq = new VisaNetSSLRequest ( requestType, contentType, bytesToSend );
        VisaNetSSLResponse vnsRes = sendRequest( vnsReq );

        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.send()");

        return vnsRes;
    }


    /**
     * Using the parms from the provided parms obj. this method will return a 
     * connection object for the transaction.    
     * 
     * @return HttpURLConnection the SSL connection object.
     */  
    private HttpURLConnection openConnection(VisaNetTCPParms tcpparms, VisaNetSSLRequest request) throws VisaNetNetworkingException, MalformedURLException
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL.openConnection()");

        
        // Each retryable failure uses one retry, and the exception comes when a failure occurs
        // with none left, so a maximum of 2 allows three attempts in all.
        int retries = tcpparms.getMaxConnectRetries();
        HttpURLConnection connection = null;

        // Leaves only by returning a connection or by throwing.
        while (true)
        {
            // A new worker is needed on the first pass, after killConnection cleared it, or once
            // its thread has ended; a worker still alive after a plain failure is reused on the
            // next pass.
            if (sslConnection == null || sslConnection.isAlive() == false)
            {
	            if (Trace.isAnyoneTracing())
	                Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():Creating work item");
            	
            	try
            	{
                    // Holding commLock while scheduling and then waiting keeps the worker from
                    // signalling before this thread is waiting, because notify requires the
                    // monitor and wait releases it.
                    synchronized (commLock)
                    {
                        sslConnection = new SSLConnection( commLock, simulator );
                        
                        // When we've successfully scheduled the sslConnection, the
		                // framework will call the sslConnection object's doYourWork.
		                // doYourWork should notify us when processing has been initiated
		                // so we don't timeout.
                        Supervisor.addItemToServiceQueue(sslConnection);
		                
		                if (Trace.isAnyoneTracing())
		                    Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():Waiting for doYourWork to start");
		
                          
                        // The timeout setting is in seconds; a value of 30 waits up to 30000 ms.
                        // wait also returns when the time runs out, so the result is checked next
                        // rather than assumed.
                        commLock.wait( (tcpparms.getConnectTimeout() * 1000) );
                        
                        // Any result other than SUCCESS here, including a worker that has not
                        // started within the timeout, ends the call at once without using the
                        // retry count.
                        if( sslConnection.getResult() != sslConnection.SUCCESS )
                        {
                            // We seem to be having a problem getting another thread, bail out.
		                	String msg = "VirtualNetSSL.openConnection():Unable to get service thread";
		                	if (Trace.isAnyoneTracing())
	             				Trace.traceErrorOccurred("VisaNet", msg);
		                	
	             			throw new VisaNetNetworkingException((short)30001);
                        }
		                
		                if (Trace.isAnyoneTracing())
		                   Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():doYourWork is ready for work.");
                    }
            	}
            	catch (InterruptedException e)
            	{
	               // An interrupt is only logged; the code goes on to connect using the worker
	               // that was just scheduled.
	               if (Trace.isAnyoneTracing())
	                  Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():Interrupted");
            	}
            }
      
            if (Trace.isAnyoneTracing())
               Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():Connecting");
            
            try
            {
                synchronized (commLock)
                {
                    // connect hands the parameters and request to the worker; the lock is held
                    // across this call and the wait for the same reason as when scheduling.
                    sslConnection.connect(tcpparms, request);
		
                    // Turn control over to the SSLConnection thread. When it
                    // calls notify, we'll stop waiting...
                    if (Trace.isAnyoneTracing())
                        Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():Entering wait");

                    commLock.wait((tcpparms.getConnectTimeout() * 1000));
 
                    if (Trace.isAnyoneTracing())
                        Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():Ending wait");
                }
            }
            catch (InterruptedException e)
            {
	            // Someone interrupted us; the connection result is checked below.
	            if (Trace.isAnyoneTracing())
	               Trace.traceErrorOccurred("VisaNet","VirtualNetSSL.openConnection():Interrupted");
            }
		    
            // After the wait the result decides: SUCCESS returns the worker's connection,
            // FAILURE_NO_RETRY ends the call, PENDING means the worker did not finish within the
            // timeout and is discarded, and any other value leaves the worker in place for a
            // retry.
            int result = sslConnection.getResult();
            if (result == sslConnection.SUCCESS)
            {
                connection = sslConnection.getConnection();
			
			    if (Trace.isAnyoneTracing())
			       Trace.traceFunctionExit("VisaNet","VirtualNetSSL.openConnection()");
            
                return connection;
            }
            else
            {
            	if (result == sslConnection.FAILURE_NO_RETRY)
            	{
                    // Dropped before throwing so the failed worker does not remain for the next
                    // request.
                    killConnection();
    		        String msg = "VirtualNetSSL.openConnection():Connection attempt failed, retry not valid.";
    		        if (Trace.isAnyoneTracing())
     				    Trace.traceErrorOccurred("VisaNet", msg);
    		        
     				throw new VisaNetNetworkingException((short)30001);            		
            	}
            	else if (result == sslConnection.PENDING)
            	{
            		if (Trace.isAnyoneTracing())
            		    Trace.traceDebug("VisaNet","VirtualNetSSL.openConnection():killing connection");
            		
            		// Clearing sslConnection makes the next pass schedule a new worker instead of
            		// reusing one that is still busy.
            		killConnection();
            	}
			
            	String msg = "Connection attempt failed, retries remaining = " + retries;
    		
            	// Example with a maximum of 1: the first failure logs retries remaining = 1 and
            	// decrements to 0; the second failure finds 0 and throws.
            	if (retries < 1)
            	{
                    killConnection();
                    
                    if (Trace.isAnyoneTracing())
     				    Trace.traceErrorOccurred("VisaNet", msg);
                    throw new VisaNetNetworkingException((short)30001);            		
            	}
    		
            	retries--;
				
	            if (Trace.isAnyoneTracing())
     			    Trace.traceDebug("VisaNet", msg);
            }
        }
    }

    private VisaNetSSLResponse createTransactionResponse(VisaNetSSLRequest request, String contentType ) throws IOException, VisaNetNetworkingException
    {
        // Same retry accounting as openConnection: a maximum of N gives N + 1 read attempts.
        int retries = tcpparms.getMaxReadRetries();
        byte[] responseBody = null;

        while (retries >= 0)
        {
            // Requires the worker opened by openConnection; if it has been cleared or its thread
            // has ended, the read cannot proceed and 30017 is thrown.
            if (sslConnection != null && sslConnection.isAlive()==true)
            {
	            try
            	{
                    synchronized (commLock)
                    {
                        // readAll starts the body read on the worker, which signals commLock when
                        // done; holding the lock across both calls prevents a missed signal.
                        sslConnection.readAll();
                        commLock.wait((tcpparms.getReadTimeout() * 1000));
                    }
            	}
            	catch (InterruptedException e)
            	{
            		//This is ok.  It just means we were interrupted.
            	}
            }
            else
            {
            	throw new VisaNetNetworkingException((short)30017);
            }

            // Unlike openConnection, a PENDING result here is not retried: it is treated as a read
            // timeout, the worker is discarded and 30000 is thrown.
            int result = sslConnection.getResult();
            if (result != sslConnection.SUCCESS)
            {            	
        		if (result == sslConnection.FAILURE_NO_RETRY)
        		{
             		killConnection();
        			String msg = "VirtualNetSSL.createTransactionResponse()."
        					+ "Read failed, retry not valid.";
        			if (Trace.isAnyoneTracing())
        				Trace.traceErrorOccurred("VisaNet", msg);
                    
        			throw new VisaNetNetworkingException((short)30003);        			
        		}
        		else if (result == sslConnection.PENDING)
        		{
        			killConnection();
        			String msg = "VirtualNetSSL.createTransactionResponse():Timeout while readings.";
        			if (Trace.isAnyoneTracing())
        				Trace.traceErrorOccurred("VisaNet", msg);
                    
        			throw new VisaNetNetworkingException((short)30000);        			
        		}
            	
        		// Only results other than SUCCESS, FAILURE_NO_RETRY and PENDING reach this retry
        		// path, and the next pass reads again on the same worker.
        		String msg = "VirtualNetSSL.createTransactionResponse():Failed - retries remaining = " + retries;
        		if (retries < 1)
        		{
            		killConnection();
            		
        			if (Trace.isAnyoneTracing())
        				Trace.traceErrorOccurred("VisaNet", msg);
                    
        			throw new VisaNetNetworkingException((short)30003);        			
        		}
            	retries--;
        		
    			if (Trace.isAnyoneTracing())
    				Trace.traceDebug("VisaNet", msg);
            }
            else // result == sucess
            {
            	
	            // The body comes from the worker, not from the HttpURLConnection; the loop ends on
	            // the first successful read.
	            responseBody = sslConnection.getResponseData();
	
	            if ( Trace.isAnyoneTracing() )
	            {
	                Trace.traceDebug(
	                "VisaNet",
	                "Response"
	                    + System.getProperty( "line.separator" )
	                    + "*****>"
	                    + responseBody
	                    + System.getProperty( "line.separator" ));
	            }

	            break;
            }
        }

        // The response carries the request's type and the content type chosen by sendHttpRequest,
        // already lower-cased there.
        return new VisaNetSSLResponse(request.getRequestType(),contentType,responseBody);
    }

    private VisaNetSSLResponse sendHttpRequest( VisaNetSSLRequest request ) throws VisaNetNetworkingException
    {
        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL.sendHttpRequest()");

        VisaNetSSLResponse response = null;
        try
        {
            if ( Trace.isAnyoneTracing() )
            {
                Trace.traceDebug(
                "VisaNet",
                "VirtualNetSSL.sendHttpRequest()"
                    + " - request = "
                    + System.getProperty( "line.separator" )
                    + "*****>"
                    + request.getMessage()
                    + System.getProperty( "line.separator" ));
            }

            // Order matters: the connection must be open before readHeaders, which in turn must
            // complete before the status and content type are examined.
            HttpURLConnection urlConnection = openConnection(tcpparms, request);
            readHeaders();
            
            // getResponseCode is asked of the HttpURLConnection directly, and any IOException it
            // throws is turned into 30003 by the catch below.
            int responseCode = urlConnection.getResponseCode();
		
            if ( responseCode == 200 )
            {
                // The content type is taken from the worker; null becomes an empty string so it
                // falls into the unsupported branch with 30023.
                String contentType = sslConnection.getContentType();
                if(contentType == null)
                {
                    contentType = new String();
                }
                else
                {
                    // Lower-casing does not change the match, which ignores case, but it does fix
                    // the form passed on to the response; for example X-Visa-II/x-auth becomes
                    // x-visa-ii/x-auth.
                    contentType = contentType.toLowerCase();
                }
                
                String strMsg;
		
                if(contentType.length() == 0)
                {
                    //Content type cannot be unknown.
                    strMsg = "VirtualNetSSL.openConnection():Unsupported content type of " + contentType;
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred( "VisaNet", strMsg);
                    
                    throw new VisaNetNetworkingException((short)30023);                    
                }
		
                // Five content types are accepted: a generic transaction response and the auth and
                // settle types in both their plain and FHMS forms from VisaNetLLPConstants.
                if(contentType.equalsIgnoreCase("x-data/xact-response")                                    ||
                contentType.equalsIgnoreCase(VisaNetLLPConstants.AUTH_CONTENT_TYPE)                         ||
                contentType.equalsIgnoreCase(VisaNetLLPConstants.AUTH_RESPONSE_CONTENT_TYPE_FHMS)           ||
                contentType.equalsIgnoreCase(VisaNetLLPConstants.SETTLE_CONTENT_TYPE)                       ||
                contentType.equalsIgnoreCase(VisaNetLLPConstants.SETTLE_RESPONSE_CONTENT_TYPE_FHMS))
                {
                    response = createTransactionResponse( request, contentType);
                }
                else
                {
                    strMsg  = "VirtualNetSSL.openConnection():Unsupported content type of ";
                    strMsg += contentType;
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred( "VisaNet", strMsg);
                    
                    throw (new VisaNetNetworkingException((short)30023));
                }
            }
            else // HTTP Response code not 200
            {
                // Any status other than 200 ends the request with 30003; the status and its
                // message go to the trace only.
                String strMsg;
                strMsg  = "VirtualNetSSL.sendHttpRequest():";
                strMsg += urlConnection.getResponseCode();
                strMsg += ": ";
                strMsg += urlConnection.getResponseMessage();
                
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred( "VisaNet", strMsg);
                throw (new VisaNetNetworkingException((short)30003));                
            }
        }
        catch ( java.io.IOException exc )
        {
            // IOExceptions from the connection steps, including a MalformedURLException from
            // openConnection, which is an IOException, are all reported as 30003.
            String strMsg = "VirtualNetSSL.sendHttpRequest():IOException";
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred( "VisaNet",strMsg);
            throw (new VisaNetNetworkingException((short)30003));                
        }

        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.sendHttpRequest()");

        return response;                
    }
    
    /**
     * Generic sendRequest method.
     * 
     * @param request The request to be transmitted.
     * @return The response to the request.
     * @throws VisaNetNetworkingException
     */
    public synchronized VisaNetSSLResponse sendRequest( VisaNetSSLRequest request ) throws VisaNetNetworkingException
    {
        // The method is synchronized on this, so only one request at a time uses sslConnection and
        // commLock, and stop shares the same monitor.
        VisaNetSSLResponse vnsRes = null;

        try
        {
            if ( Trace.isAnyoneTracing() )
                Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL.sendRequest()");

            vnsRes = sendHttpRequest( request );

        }
        catch ( VisaNetNetworkingException exc )
        {
            throw exc;
        }
        finally
        {
            // Runs on success and on failure, so every request ends with its worker stopped and
            // the next request opens a new one.
            killConnection();
        }

        if ( Trace.isAnyoneTracing() )
            Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.sendRequest()");
        
        return vnsRes;                
    }

    /**
     * Perform an authorization request transaction using the
     * authorization request provided.
     * 
     * @param request The VisaNet Authorization request to be processed.
     * @param upperLevelRetryRequested Boolean value indicating if a retry is being
     *      attempted at the request of an upper level in the VisaNet Cassette.
     * 
     * @return A VisaNetAuthResponse object containing the authorization response.
     * 
     * @throws VisaNetNetworkingException 
     */
    public VisaNetAuthResponse authorize (VisaNetAuthRequest request, boolean upperLevelRetryRequested) throws VisaNetNetworkingException
    {
        VisaNetAuthResponse authRes;

        // stopped is inherited from VirtualNet; once set, every authorization is refused with
        // 30006 before any loopback or network work.
        if (stopped)
            throw (new VisaNetNetworkingException((short)30006));            

        // In loopback mode the response comes from the test record.
        if(VisaNetCassette.doingLoopback())
        {
            try
            {
                // In loopback mode the reply bytes come from the request's test record and are
                // parsed over their whole length, so no connection is opened.
                VisaNetTestRecord testRecord = request.getTestRecord();
                byte[] rspBytes = testRecord.getResponseBytes(0, 0);
                authRes = request.createResponseObject(rspBytes,0,rspBytes.length);
                return authRes;
            }
            catch(VisaNetFormatException fmtExc)
            {
                // A bad response message was configured in the test record
                // file; report it as a networking error.
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("VisaNet","VirtualNetSSL.authorize():  Unable to create response in loopback mode due to bad response bytes in test record.");
                // A format error in those configured bytes is reported as networking error 30010.
                throw (new VisaNetNetworkingException((short)30010));                
            }
        }

        // A new AuthSSL is built for each call and given this link to send through.
        authRes = new AuthSSL(this).authorize(request, upperLevelRetryRequested);

        return (authRes);
    }
    
    /**
     * Perform a close batch/settlement request transaction using the
     * batch/settlement request provided.
     * 
     * @param request The VisaNet Batch/Settlement request to be processed.
     * @param upperLevelRetryRequested Boolean value indicating if a retry is being
     *      attempted at the request of an upper level in the VisaNet Cassette.
     * 
     * @return A VisaNetBatchResponse object containing the batch/settlement response.
     * 
     * @throws VisaNetNetworkingException 
     */
    public VisaNetBatchResponse settle(VisaNetBatchRequest request, boolean upperLevelRetryRequested) throws VisaNetNetworkingException
    {
        VisaNetBatchResponse batchRes;

        // Same stopped check and loopback handling as authorize, producing a batch response
        // instead.
        if (stopped)
            throw (new VisaNetNetworkingException((short)30006));            
    
        // In loopback mode the response comes from the test record.
        if(VisaNetCassette.doingLoopback())
        {
            try
            {
                VisaNetTestRecord testRecord = request.getTestRecord();
                byte[] rspBytes = testRecord.getResponseBytes(0, 0);
                batchRes = request.createResponseObject(rspBytes,0,rspBytes.length);
                return batchRes;
            }
            catch(VisaNetFormatException fmtExc)
            {
                // A bad response message was configured in the test record
                // file; report it as a networking error.
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("VisaNet","VirtualNetSSL.settle():  Unable to create response in loopback mode due to bad response bytes in test record.");
                throw (new VisaNetNetworkingException((short)30010));                
            }
        }
        // A new DataCaptureSSL is built for each call and given this link.
        batchRes = new DataCaptureSSL(this).settle(request, upperLevelRetryRequested);

        return (batchRes);
    }
    
    
    /**
     * Waits for the worker to read the HTTP response headers, using the same lock-and-wait
     * handshake and retry count as createTransactionResponse; it returns nothing and ends normally
     * only once the worker reports SUCCESS.
     */
    private void readHeaders() throws VisaNetNetworkingException
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet","VirtualNetSSL.readHeaders()");
        
		int retries = tcpparms.getMaxReadRetries();

		while (retries >= 0)
        {
		    // Must follow a successful openConnection; without a live worker it throws 30017.
		    if (sslConnection != null && sslConnection.isAlive()==true)
		    {
	            try
	        	{
	                synchronized (commLock)
	                {
	                	sslConnection.readHeaders();
	                	commLock.wait((tcpparms.getReadTimeout() * 1000));
	                }
	        	}
	        	catch (InterruptedException e)
	        	{
                    // An interrupt is logged and the result check below still runs.
                    String msg = "VirtualNetSSL.readHeaders():Interrupted Exception. ";
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet",msg);
	        	}
		    }
            else
            {
                throw new VisaNetNetworkingException((short)30017);
            }
		    
            // Checks getCurrentResult rather than getResult; otherwise the branches match the body
            // read: FAILURE_NO_RETRY gives 30003, PENDING gives 30000, and other failures retry
            // until none remain.
            int result = sslConnection.getCurrentResult();
		    if (result != sslConnection.SUCCESS)
		    {     
                if (result == sslConnection.FAILURE_NO_RETRY) 
                {
                    killConnection();
                    String msg = "VirtualNetSSL.readHeaders():failed, retry not valid.";
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet",msg);
                    
                    throw new VisaNetNetworkingException((short)30003);                        
                }
                else if (result == sslConnection.PENDING)
                {
                    killConnection();
                    String msg = "VirtualNetSSL.readHeaders():Not responding. ";
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet",msg);
                    
                    throw new VisaNetNetworkingException((short)30000);                        
                }
		            
                String msg = "VirtualNetSSL.readHeaders():Failed - retries remaining = " + retries;
                if (retries < 1)
                {
                    killConnection();
                    
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet",msg);
                    
                    throw new VisaNetNetworkingException((short)30003);                        
                }
                
    			retries--;
    			
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("VisaNet",msg);
		    }
		    else
		    {
		        break;
		    }
        }
		
		if (Trace.isAnyoneTracing())
		    Trace.traceFunctionExit("VisaNet","VirtualNetSSL.readHeaders()");
    }
    
    /**
     * processError
     * @param errorResponse  The string of the HTTP response code
     *            and the response mnemonic. 
     *
     * @return true if the error response may be retried.
     *         
     * @exception VisaNetNetworkingException thrown for error responses
     *          that cannot be retried.
     *
     */
    protected boolean processError(String errorResponse) throws VisaNetNetworkingException
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("VisaNet", "VirtualNetSSL.processError()");
            Trace.traceDebug("VisaNet", "ErrorResponse from VirtualNet SSL Gateway: " + errorResponse);            
        }

        boolean retry =  false;
        // The first three characters are read as the numeric HTTP code; for example a string
        // starting 509: gives 509, and non-digits there make new Integer throw
        // NumberFormatException.
        String errorCode = errorResponse.substring(0,3);
        errorResponse.substring(6);

        int eCode = (new Integer(errorCode)).intValue(); 

        // Codes in the switch throw: 502 and 505 give 30010, 504, 506 to 508 and 510 to 514 give
        // 30020, and 509 gives 30007. Any other code, 503 included, returns true so the caller may
        // retry.
        switch (eCode)
        {
            case 502:
            case 505:
                if ( Trace.isAnyoneTracing() )
                    Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.processError()");

                throw (new VisaNetNetworkingException((short)30010));            

            case 504:
            case 506:
            case 507:
            case 508:
            case 510:
            case 511:
            case 512:
            case 513:
            case 514:
                if ( Trace.isAnyoneTracing() )
                    Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.processError()");
    			throw (new VisaNetNetworkingException((short)30020));            
            case 509:
                if ( Trace.isAnyoneTracing() )
                    Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.processError()");
                throw (new VisaNetNetworkingException((short)30007));            
            default:
                retry = true;
                if ( Trace.isAnyoneTracing() )
                    Trace.traceFunctionExit("VisaNet", "VirtualNetSSL.processError()");
        }
        // Only reached from the default branch, so the value returned here is always true.
        return retry;
    }
    
}
