/*
 * Represents one configured payment gateway account for the SET cassette. At construction it
 * gathers the matching brand, days-off and HTTP connection settings. Afterwards it composes SET
 * requests through the shared SETFacade, writes them to the gateway and turns the parsed replies
 * into FSM inputs. Each public send method checks openNow: when open, the auth, batch-item and
 * batch-admin requests are committed as a pending operation before write() is called, so a failed
 * exchange can be resent from the stored PDU; when closed, a timed operation is handed to the till
 * timer thread for the next opening time from getNextTransition. Every SDK call runs inside
 * SETFacade.SDKLock, and the public send methods are synchronized on this instance.
 */
package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.SocketComPoint;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Account;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.comm.SETHTTPErrorClientComPoint;
import com.ibm.etill.setcassette.comm.SETHTTPPayClientComPoint;
import com.ibm.etill.setcassette.config.AcquirerOffDaysProfile;
import com.ibm.etill.setcassette.config.BrandProfile;
import com.ibm.etill.setcassette.config.ConstAcquirerOffDaysProfile;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.facade.SETFacade;
import com.ibm.etill.setcassette.parms.AcquirerItemParms;
import com.ibm.etill.setcassette.parms.AuthReqParms;
import com.ibm.etill.setcassette.parms.AuthRevReqParms;
import com.ibm.etill.setcassette.parms.BatchAdminParms;
import com.ibm.etill.setcassette.parms.BatchMessageParms;
import com.ibm.etill.setcassette.parms.ComposeMessageParms;
import com.ibm.etill.setcassette.parms.PCertParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.transaction.BatchItem;
import com.ibm.etill.setcassette.transaction.SETBatch;
import com.ibm.etill.setcassette.transaction.SETConstants;
import com.ibm.etill.setcassette.transaction.SETCredit;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETMessageRecordPtr;
import com.ibm.etill.setcassette.transaction.SETOrder;
import com.ibm.etill.setcassette.transaction.SETPayment;
import com.ibm.etill.setcassette.transaction.SETTransaction;
import com.ibm.etill.supervisor.Supervisor;
import com.ibm.etill.supervisor.TimeableTransaction;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/*****************************************************************************
//                                                                          //
// Module Name: SETAcquirer.java                                            //
//   Description:                                                           //
//     For each configured payment gateway accessed by the SET cassette,    //
//     the cassette maintains one instance of an SETAcquirer object.        //
//                                                                          //
******************************************************************************/

public final class SETAcquirer
    implements Account, SETConstants, PaymentAPIConstants {

    private static String Copyright(){
    return " (c) Copyright Example Vendor 1997, 1998.";}

    /**
     * Obtained from <code>BrandProfile</code> items associated with this 
     * account that have HaveCert == false
     * @see BrandProfile
     */
    public Vector uncertifiedBrands = new Vector();

    /**
     * Obtained from <code>BrandProfile</code> items associated with this 
     * account that have HaveCert == true
     * @see BrandProfile
     */
    public Vector certifiedBrands = new Vector();

    /**
     * Configuration data pertaining to this <code>SETAcquirer</code> object
     */
    public ConstAcquirerProfile acquirerProfile;

    /**
     * Days-off entries whose account number and merchant name match this acquirer, filled once by
     * bindAcquirerOffDays. getNextTransition treats an empty list together with equal start and
     * stop times as open around the clock.
     */
    private Vector daysOffProfiles = new Vector();
    /**
     * Connection point for SET requests and their replies. It is built only when the gateway
     * protocol is HTTP and is otherwise left null.
     */
    private SETHTTPPayClientComPoint comPoint;
    /**
     * Separate connection point used only to push SETError PDUs back to the gateway. write() is
     * called on it with no retries, and its reply is not used.
     */
    private SETHTTPErrorClientComPoint errorComPoint;
    private String className;
    /**
     * The matching brand whose ID equals the profile's signing brand ID, passed into PCertParms,
     * BatchMessageParms and BatchAdminParms. While it is null, sendPCertToAcq returns without
     * sending anything.
     */
    private ConstBrandProfile signingBrand;
    /**
     * Shared SDK wrapper. Every call on it in this class is made while holding the static
     * SETFacade.SDKLock, which serialises SDK use across all acquirer instances, not just this
     * one.
     */
    private SETFacade setFacade;
    /**
     * Set by open() and cleared by close(). Each public send method reads it to choose between
     * sending now and queuing the work for the next opening time.
     */
    private boolean openNow = false;

    /**
     * Most recent batch created for this account on the acquirer's behalf. bindBatch seeds it from
     * a single existing batch, and addItemToBatch replaces it, moving the old one to state 4,
     * whenever a reply names a batch ID that does not exist yet.
     */
    private SETBatch implicitBatch;

    /**
     * Fills the brand lists, the days-off list and the connection points from configuration before
     * calling bindBatch. bindBatch can throw ETillCassetteException and abort construction when
     * the account already has more than one batch or when the default batch cannot be created.
     */
    public SETAcquirer(ConstAcquirerProfile profile, SETFacade facade) {
        acquirerProfile = profile;
        setFacade = facade;
        bindBrands();
        bindAcquirerOffDays();
        bindComPoints();
        bindBatch();
        className = "SETAcquirer";
    } 

    /**
     * Created by bindBatch with batch number -1 and state 1 when the acquirer controls batches,
     * and null otherwise. The queue and send methods skip adding order.currentOperationBatch to
     * the update list when it is this batch.
     */
    public SETBatch defaultBatch;
    /**
     * Scans every brand configuration record and keeps those whose account number and merchant
     * name both match this acquirer, splitting them by HaveCert. A kept brand whose ID equals the
     * profile's signing brand ID becomes signingBrand; if several records match, the last one
     * scanned wins.
     */
    private void bindBrands() {
        
        Enumeration configRecords = BrandProfile.getConfigRecords();
        
        while(configRecords.hasMoreElements()){
	    ConstBrandProfile brandProfile = (ConstBrandProfile) configRecords.nextElement();
	    if (brandProfile.getAccountNumber().equals(acquirerProfile.getAccountNumber()) && brandProfile.getMerchantName().equals(acquirerProfile.getMerchantName())) {

            if (brandProfile.getHaveCert()) {
                certifiedBrands.addElement(brandProfile);

                if (Trace.tracing())
                    Trace.trace(className + ": Brand " + brandProfile.getBrandID() + " added to list of certified brands for Acquirer " + acquirerProfile.getAccountNumber() + ".");

            } else {
                uncertifiedBrands.addElement(brandProfile);

                if (Trace.tracing())
                    Trace.trace(className + ": Brand " + brandProfile.getBrandID() + " added to list of uncertified brands for Acquirer " + acquirerProfile.getAccountNumber() + ".");

            }

            if (brandProfile.getBrandID().equals(acquirerProfile.getSigningBrandID())) {
                signingBrand = brandProfile;

                if (Trace.tracing())
                    Trace.trace(className + ": Signing Brand for acquirer "  + acquirerProfile.getAccountNumber() + " is " + brandProfile.getBrandID() + ".");

            }
	    }
	}
	
        // If no matching brand carried the signing brand ID, message 0432 is logged with the
        // signing brand ID, account number and merchant name as inserts. Construction still
        // continues, with signingBrand left null.
        if (signingBrand == null) {
            Vector options = new Vector();
            options.addElement(acquirerProfile.getSigningBrandID());
            options.addElement(acquirerProfile.getAccountNumber());
            options.addElement(acquirerProfile.getMerchantName());
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0432", options);
        }
    }

    /**
     * Collects the days-off records for this merchant and account, ignoring records for any other
     * account. With no matches, getNextTransition decides only from the start and stop times.
     */
    private void bindAcquirerOffDays() {
        Enumeration configRecords = 
            AcquirerOffDaysProfile.getConfigRecords();
        while(configRecords.hasMoreElements()){
	    ConstAcquirerOffDaysProfile daysOffProfile = (ConstAcquirerOffDaysProfile) configRecords.nextElement();
	    if (daysOffProfile.getAccountNumber().equals(acquirerProfile.getAccountNumber()) && daysOffProfile.getMerchantName().equals(acquirerProfile.getMerchantName()))
	    daysOffProfiles.addElement(daysOffProfile);
	}
    }

    private void bindComPoints() {
        
        // The protocol test ignores case, so "http" also matches.
        if (acquirerProfile.getGatewayProtocol().equalsIgnoreCase("HTTP")) {
            
            if (Trace.tracing())
                Trace.trace(className + ": Creating a SETHTTPPayClientComPoint to communicate with Acquirer.");
            
            // The gateway URI comes from the system property GatewayURI.<merchant name>.<account
            // number>. The profile's read timeout is multiplied by 1000, so a value of 30 is
            // passed as 30000.
            comPoint = new SETHTTPPayClientComPoint(
                                                    acquirerProfile.getGatewayHostName(),
                                                    acquirerProfile.getGatewayPort(),
                                                  System.getProperty("GatewayURI."+acquirerProfile.getMerchantName()+"."+acquirerProfile.getAccountNumber()),
                                                    acquirerProfile.getMaxConnections(),
                                                    acquirerProfile.getReadTimeout()*1000,
                                                    "application/set",
                                                    256);
            
            if (Trace.tracing())
                Trace.trace(className + ": Creating a SETHTTPErrorClientComPoint for errors to Acquirer.");

            // The error point shares host, port, URI and content type with the request point but
            // takes no connection limit or read timeout.
            errorComPoint = new SETHTTPErrorClientComPoint(
                                                           acquirerProfile.getGatewayHostName(),
                                                           acquirerProfile.getGatewayPort(),
                                                      System.getProperty("GatewayURI."+acquirerProfile.getMerchantName()+"."+acquirerProfile.getAccountNumber()),
                                                           "application/set",
                                                           256);
        } else {
            // Any protocol other than HTTP logs 0303 with the protocol, host and port, and leaves
            // both connection points null.
            Vector options = new Vector();
            options.addElement(acquirerProfile.getGatewayProtocol());
            options.addElement(acquirerProfile.getGatewayHostName());
            options.addElement(Integer.toString(acquirerProfile.getGatewayPort()));
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0303", options);
        }
    }

    /**
     * Runs only when the acquirer controls batches. An account may already hold at most one batch,
     * which becomes implicitBatch; two or more make it throw ETillCassetteException.
     */
    private void bindBatch() {
        
        if (acquirerProfile.getAcquirerControlsBatch()) {
                        Vector batches = Supervisor.batchesForAccount(acquirerProfile.getMerchantName(), acquirerProfile.getAccountNumber());
            
            if(batches.size() > 1) throw new ETillCassetteException();
            
            if(batches.size() == 1) implicitBatch = (SETBatch) batches.firstElement();
            
            try{
                // A fresh default batch is created with batch number -1 and its state set to 1. A
                // Supervisor creation failure is rethrown as the unchecked ETillCassetteException,
                // which is why bindBatch declares no checked exception.
                defaultBatch = (SETBatch) Supervisor.createBatch(acquirerProfile.getMerchantName(), acquirerProfile.getAccountNumber(), -1, "SET");
	        defaultBatch.currentState = 1;	    
	    }catch(ETillAbortOperation e){
		throw new ETillCassetteException();
	    }
        }
    }

    /**
     * @param brandID String representation of the brand ID
     * @return boolean
     */
    public boolean accepts(String brandID) {
       // Only certifiedBrands is searched, so a brand still waiting for a successful PCert reply
       // is not accepted. The incoming ID is trimmed before comparison, records with a null brand
       // ID are passed over, and the loop stops at the first match.
       boolean found = false;
       ConstBrandProfile target;
       String cr_lf = System.getProperty("line.separator");

        Enumeration elements = certifiedBrands.elements();
        
        while (!found && elements.hasMoreElements()) {
            
            target = (ConstBrandProfile) elements.nextElement();
	        if(target.getBrandID() != null && target.getBrandID().equals(brandID.trim())) {
                
            if (Trace.tracing()){
                Trace.trace(className + ": Found BrandProfile whose brandID " + target.getBrandID() + " matches the one on the SET message ");
            }

                found = true;
            }

            if (Trace.tracing()){

                Trace.trace(className + ": Acquirer " + acquirerProfile.getAccountNumber() + ", brand " + target.getBrandID() + ".");

                Trace.trace(className + ": Found = " + found + ".");

            }
        }
		
        return found;
    }

    /**
     * @return boolean
     */
    public boolean isOpen() {
        return openNow;
    }

    /**
     * Calling open() while already open does nothing. The flag is set before the PCert exchange,
     * so once open() returns, the send methods stop queuing whatever the PCert outcome was.
     */
    public synchronized void open() {
        
        if (openNow) return;
        
        openNow = true;
        
        // Passes the live uncertifiedBrands vector itself. sendPCertToAcq removes newly certified
        // brands from it only after it has finished enumerating it.
        sendPCertToAcq(uncertifiedBrands);
    }

    /**
     * @param brandList Vector of brandIDs
     */
    public void sendPCert(Vector brandList) {

        // Maps each requested brand ID, trimmed, to a brand profile and requests certificates for
        // all of them in one PCertReq. An already certified brand is demoted first: its HaveCert
        // flag is stored as false and it moves to uncertifiedBrands, so a failed exchange leaves
        // it uncertified. IDs that match neither list are only traced.
        BrandProfile target;
        boolean found;

        Vector targetList = new Vector();

	Enumeration list = brandList.elements();

        while (list.hasMoreElements()) {
            String targetBrandID = (String) list.nextElement();
            found = false;

			// Uncertified brands are searched first; the certified list is consulted only when no
			// uncertified brand matched the ID.
			Enumeration uncertifiedBrandList = uncertifiedBrands.elements();
                        
            while(uncertifiedBrandList.hasMoreElements() && !found){
		target = (BrandProfile) uncertifiedBrandList.nextElement();
                
		if (target.getBrandID().equals(targetBrandID.trim())) {
                    targetList.addElement(target);
                    found = true;
                }
	    }
            
            if (!found) {
                
                Enumeration certifiedBrandList = certifiedBrands.elements();
                while(certifiedBrandList.hasMoreElements() && !found){
		    target = (BrandProfile) certifiedBrandList.nextElement();
		    if (target.getBrandID().equals(targetBrandID.trim())) {
				// save brandprofile to database
		        try {target.setDBHaveCert(false);} catch (ETillAbortOperation E) {}
                        uncertifiedBrands.addElement(target);
                        certifiedBrands.removeElement(target);
                        targetList.addElement(target);
                        found = true;
                    }
		}
            }
            
            if (!found) {
                if (Trace.tracing())
                    Trace.trace("BrandID: " + targetBrandID + " is not supported");
            }
            
        }
        // targetList is empty when no requested ID matched; sendPCertToAcq then only traces and
        // returns.
        sendPCertToAcq(targetList);
	}

    /**
     * Runs one PCertReq/response exchange for the given brands. Each brand the reply reports with
     * cert code 0 moves from uncertifiedBrands to certifiedBrands, with HaveCert=true stored.
     * Failures before the reply is parsed are logged and return without changing either list. A
     * reply whose cert code list is missing, or does not line up with the brands, throws
     * ETillCassetteException.
     */
    private void sendPCertToAcq(Vector brands) {

        int pcertResponse;

        if (signingBrand == null) {

            if (Trace.tracing()) {
                Trace.trace(className + ": Signing Brand " + acquirerProfile.getSigningBrandID() + " for acquirer " + acquirerProfile.getAccountNumber() + ", merchant name " + acquirerProfile.getMerchantName() + 
                                                                                                " is not in the list of brands. PCert not sent.");
            }

            return;
        }

        if (brands == null || brands.size() == 0) {
            if (Trace.tracing()) {
                Trace.trace(className + ": No PCertReqs required from merchant " + acquirerProfile.getMerchantName() +
                                       ", to Acquirer " + acquirerProfile.getAccountNumber() + "\n" +
                                       "HaveCert is true for all affected brands.");
            }
	   return;
	}
        
        // Composition happens under the SDK-wide lock. A nonzero code or a missing PDU logs 0305
        // with the merchant, gateway host and return code.
        PCertParms parms = new PCertParms(brands, signingBrand);

        synchronized (SETFacade.SDKLock){
	    
	    pcertResponse = setFacade.composePCert(parms);
	}
        
        if (pcertResponse != 0 || parms.composedPDU == null) {
            Vector options = new Vector();
            options.addElement(acquirerProfile.getMerchantName());
            options.addElement(acquirerProfile.getGatewayHostName());
            options.addElement(String.valueOf(pcertResponse));
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0305", options);
            return;
        }
        
        if (Trace.tracing())
            Trace.trace(className + ": Composed a " + parms.composedPDU.length + " byte pcertreq");
        
        byte msg [] = null;

        try {
            // The read timeout setting is passed as write()'s pause argument, so the thread waits
            // that many seconds between connection attempts, with up to getMaxImmediateRetries()
            // attempts after the first. An IOException after the last attempt leaves msg null,
            // which is logged as 0304 below.
            msg = write(parms.composedPDU, acquirerProfile.getMaxImmediateRetries(), acquirerProfile.getReadTimeout(), comPoint);
        } catch (IOException e) {
        }

        if (msg == null) {
            Vector options = new Vector();
            options.addElement(acquirerProfile.getMerchantName());
            options.addElement(acquirerProfile.getGatewayHostName());
            options.addElement(Integer.toString(acquirerProfile.getGatewayPort()));
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0304", options);
            return;
        }

        // The gateway reply is parsed by the SDK into returnedMessageRecord, again under SDKLock.
        // The per-brand result codes come back in processParms.certCodes.
        SETMessageRecord returnedMessageRecord = new SETMessageRecord();

        ProcessMessageParms processParms = new ProcessMessageParms(acquirerProfile.getMerchantName(), msg);

        int processRC;
        synchronized (SETFacade.SDKLock){
	    
	    processRC = setFacade.processMessage(processParms, returnedMessageRecord);
        }
        
        if (Trace.tracing()) {
            
            Trace.trace(className + ": PCert processed for merchant " + acquirerProfile.getMerchantName() + ", and Acquirer " + acquirerProfile.getAccountNumber() + ".");
            
            Trace.trace(className + ": RC = " + processRC + ".");
        }

        // Anything other than a clean parse of a type 20 reply logs 0356 and ends the exchange. If
        // the SDK produced a SETError PDU, it is sent once on the error connection point, and any
        // IOException from that send is ignored.
        if ((processRC != 0) || (returnedMessageRecord.messageType != 20)) {
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0356");
            
            if (processParms.SETErrorPdu != null) {
                
                if (Trace.tracing())
                    Trace.trace("Send SETError msg of size " + processParms.SETErrorPdu.length);
                
                try {
                    write(processParms.SETErrorPdu, 0, 0, errorComPoint);
                } catch (IOException e) {
                    
                }
            }
            
            return;
        }
        
        if (brands == null || processParms.certCodes == null) {
            throw new ETillCassetteException();
        }
        
        // Cert codes are matched to brands purely by position, so the reply must carry exactly one
        // code per requested brand. For brands [A, B] and codes [0, 2], A becomes certified and B
        // stays uncertified.
        if (brands.size() != processParms.certCodes.size()) {
            if (Trace.tracing())
                Trace.trace(className + ": Cannot decipher brand sequence in response");
            
            throw new ETillCassetteException();
        }
        
        Enumeration e1 = brands.elements();
        Enumeration e2 = processParms.certCodes.elements();
        
        Vector successes = new Vector();
        
        while (e1.hasMoreElements()) {
            ConstBrandProfile thisBrand = (ConstBrandProfile) e1.nextElement();
            Integer cc = (Integer) e2.nextElement();

            // Codes 1 to 3 are traced and leave the brand uncertified; any other code is skipped
            // without a trace.
            switch (cc.intValue()) {
            case 2:
                if (Trace.tracing())
                    Trace.trace(className + ": PCert: brand not supported for " + thisBrand.getBrandID());
                break;
            case 1:
                if (Trace.tracing())
                    Trace.trace(className + ": PCert: unspecified failure for " + thisBrand.getBrandID());
                break;
            case 3:
                if (Trace.tracing())
                    Trace.trace(className + ": PCert: unknown BIN for " + thisBrand.getBrandID());
                break;
            case 0:
                if (Trace.tracing())
                    Trace.trace(className + ": PCert: success for " + thisBrand.getBrandID());
		  
                // The brand is added to certifiedBrands at once but removed from uncertifiedBrands
                // only after the loop. A failure storing HaveCert=true is ignored.
                successes.addElement(thisBrand);
                certifiedBrands.addElement(thisBrand);
		try {thisBrand.setDBHaveCert(true);} catch (ETillAbortOperation E) {
		} 
                break;
            default:
                break;
            }
        }
        // Removal is deferred because brands may be uncertifiedBrands itself, as open() passes it.
        // Removing from a Vector while enumerating it shifts later elements under the enumeration,
        // so some brands would be skipped.
        e1 = successes.elements();
        while (e1.hasMoreElements()) {
            Object whichOne = e1.nextElement();
            
            uncertifiedBrands.removeElement(whichOne);
        }
    }
        
    /**
     * Only clears openNow. Already queued operations are left as they are, and later send calls
     * take the queue path.
     */
    public synchronized void close() {
        
        if (!openNow) return;

        openNow = false;
    }

    /**
     * Works out whether the acquirer is open now and when that next changes, using start and stop
     * times in minutes after midnight plus the days-off list. flags[0] receives the open state.
     * The return value is the transition time in epoch milliseconds, or 0 when the acquirer is
     * always open. The queue methods use the returned time as the moment to retry.
     */
    public long getNextTransition(boolean flags[]) {

        // This constructor defaults to the current system date and time.
        //
        GregorianCalendar gCal = new GregorianCalendar();
        //
        int minutesSinceMidnight;
        int startTime = acquirerProfile.getStartTime();
        
        // Check if start time is within legal range.  If it is not we will use
        // 12:00 AM ( 0 minutes ).
        //
        if ( startTime < 0 || startTime >= 24 * 60 )
            startTime = 0;
        
        int stopTime  = acquirerProfile.getStopTime();
                
        // Check if stop time is within legal range.  If it is not we will use
        // 11:59 PM ( 24 * 60 -1 minutes ).
        //
        if ( stopTime < 0 || stopTime >= 24 * 60 )
            stopTime = 24 * 60 - 1;

        // Are we open now?  We are open 24 hours a day if start and stop
        // times are equal and there are no days off.
        //
        if ( startTime == stopTime && daysOffProfiles.size()==0 ) {
            // For example, with start 0, stop 0 and no days off, flags[0] is true and 0 is
            // returned, because there is no next transition time to report.
            flags[0] = true;
            return 0;
        }
        
        // Set the calendar to the current date and time.
        //
        Date now = new Date( System.currentTimeMillis() );
        gCal.setTime( now );
        // Find out what minute we are on.
        minutesSinceMidnight = 
            gCal.get( GregorianCalendar.HOUR_OF_DAY ) * 60 
            + gCal.get( GregorianCalendar.MINUTE );
        
        // Set up gCal to return an appropriate getTime when necessary.
        gCal.set( GregorianCalendar.SECOND, 0 );
        gCal.set( GregorianCalendar.MILLISECOND, 0 );
        
        // Example with start 540 (09:00) and stop 1020 (17:00). At 08:30 (510), the second branch
        // returns 09:00 today with flags[0] false. At 12:00 (720), the third branch returns 17:00
        // today with flags[0] true. At 18:00 (1080), or at any time on a day off, the first branch
        // returns 09:00 tomorrow.
        if ( startTime < stopTime ) {
            // Start and stop times in the same day, e.g. 09:00 to 17:00.
            if (isDateInDaysOff(gCal.getTime())||(minutesSinceMidnight >= stopTime)) {
                // We are not open today or missed closing time
                flags[0] = false;
                gCal.add( GregorianCalendar.DAY_OF_MONTH , 1 );
                gCal.set(GregorianCalendar.HOUR_OF_DAY, startTime / 60 );
                gCal.set(GregorianCalendar.MINUTE, startTime % 60 );
                return gCal.getTime().getTime();
            } else if ( minutesSinceMidnight < startTime ) { 
                // Not yet open time 
                flags[0] = false;
                gCal.set(GregorianCalendar.HOUR_OF_DAY, startTime / 60 );
                gCal.set(GregorianCalendar.MINUTE, startTime % 60 );
                return gCal.getTime().getTime();
            } else if ( minutesSinceMidnight >= startTime && minutesSinceMidnight < stopTime ) {
                // Today; During operating hours
                flags[0] = true;
                gCal.set(GregorianCalendar.HOUR_OF_DAY, stopTime / 60 );
                gCal.set(GregorianCalendar.MINUTE, stopTime % 60 );
                return gCal.getTime().getTime();
            }
        
        } else { // We have a midnight-spanned day: stop time < start time.
        
        
            // This branch is also reached when start equals stop but days off exist. With both at
            // 0, no minute is below stopTime, so the >= startTime branch decides and returns
            // midnight tomorrow, open unless today is a day off. With start 1320 (22:00) and stop
            // 360 (06:00), at 03:00 (180) the session began yesterday, so yesterday's days-off
            // entry decides.
            if (minutesSinceMidnight < stopTime ) { 
                // Operating hours that started last night
                
                // Check if yesterday is in daysOff Profile
                GregorianCalendar gCal1 = (GregorianCalendar)gCal.clone();
                // A clone is shifted back one day so that gCal keeps today's date for the time set
                // below.
                gCal1.add( GregorianCalendar.DAY_OF_MONTH , -1 );
                if (isDateInDaysOff(gCal1.getTime())) {
                    // Yesterday was a day off, so the session that would
                    // have begun last night is not open.
                    flags[0] = false;
                    // Closed until tonight's start time, for example 22:00 today when it is 03:00.
                    gCal.set( GregorianCalendar.HOUR_OF_DAY, startTime / 60 );
                    gCal.set( GregorianCalendar.MINUTE, startTime % 60 );
                    return gCal.getTime().getTime();
                    
                } else {
                    // we're open.
                      flags[0] = true;
                      gCal.set(GregorianCalendar.HOUR_OF_DAY, stopTime / 60 );
                      gCal.set(GregorianCalendar.MINUTE, stopTime % 60 );
                      return gCal.getTime().getTime();
                }
                
            } else if ( minutesSinceMidnight >= startTime ) {
                // Today, during operating hours 
                
                if (isDateInDaysOff(gCal.getTime())) {
                    // today is not a business day
                    flags[0] = false;
                    // Today is a day off, so the evening session is skipped and the next start is
                    // tomorrow; at 23:00 with a 22:00 start, that is 22:00 tomorrow.
                    gCal.add( GregorianCalendar.DAY_OF_MONTH , 1 );
                    gCal.set(GregorianCalendar.HOUR_OF_DAY, startTime / 60 );
                    gCal.set(GregorianCalendar.MINUTE, startTime % 60 );
                    return gCal.getTime().getTime();
                } else {
                    // today is a business day
                    flags[0] = true;
                    // Open since tonight's start, and the session ends at stopTime on the
                    // following day; with a 06:00 stop, at 23:00 that is 06:00 tomorrow.
                    gCal.add( GregorianCalendar.DAY_OF_MONTH , 1 );
                    gCal.set(GregorianCalendar.HOUR_OF_DAY, stopTime / 60 );
                    gCal.set(GregorianCalendar.MINUTE, stopTime % 60 );
                    return gCal.getTime().getTime();
                }
            
            } else if( minutesSinceMidnight >= stopTime && minutesSinceMidnight < startTime ) {
                // Today; not yet open time
                flags[0] = false;
                // Between the morning stop and the evening start, for example at 12:00 with 06:00
                // and 22:00 settings, the acquirer is closed until 22:00 today.
                gCal.set(GregorianCalendar.HOUR_OF_DAY, startTime / 60 );
                gCal.set(GregorianCalendar.MINUTE, startTime % 60 );
                return gCal.getTime().getTime();
            }
            
        }
            throw new NullPointerException();
        
    }

    /**
     * A record matches in one of three ways. Year and month both 0 match a weekday; year 0 with a
     * month matches that day and month in every year; a nonzero year matches one exact date. The
     * first matching record ends the scan.
     */
    private boolean isDateInDaysOff( Date doesThisDateMatch ) {
        
        GregorianCalendar testDate = new GregorianCalendar();
        testDate.setTime( doesThisDateMatch );
        
        int testDay = testDate.get(GregorianCalendar.DAY_OF_MONTH );
        // DAY_OF_WEEK uses the Calendar numbering where 1 is Sunday and 7 is Saturday, so a
        // wildcard record with day 1 marks every Sunday as a day off.
        int testDOW = testDate.get(GregorianCalendar.DAY_OF_WEEK );
        // Calendar months start at 0, so adding 1 lets a record with month 12 match December.
        int testMonth = testDate.get(GregorianCalendar.MONTH) + 1;
        int testYear = testDate.get(GregorianCalendar.YEAR);
        
        Enumeration items = daysOffProfiles.elements();
        while (items.hasMoreElements()) {
            ConstAcquirerOffDaysProfile candidate = 
                (ConstAcquirerOffDaysProfile) items.nextElement();
            if ( candidate.getYear() == 0 ) {
                // wild-card year
                if ( candidate.getMonth() == 0 ) {
                    // wild card month: day is a day of the week
                    if ( testDOW == candidate.getDay() )
                        return true;
                } else {
                    // real month
                    if (testDay == candidate.getDay() && testMonth == candidate.getMonth() )
                        return true;
                }
            } else {
                // real year
                if (testDay == candidate.getDay() 
                    && testMonth == candidate.getMonth()
                    && testYear == candidate.getYear())
                    return true;
            }
        }
        return false;
    }

    /**
     * Sends one message over a fresh connection and returns the raw reply, which is null when the
     * gateway sent no data; a null reply is returned at once and not retried. Each IOException
     * uses up one of immedRetries, so immedRetries 2 allows at most three attempts, and a nonzero
     * delayedRetries waits that many seconds between them. After the last attempt, the IOException
     * is rethrown to the caller.
     */
    private byte[] write(byte message[], int immedRetries, int delayedRetries, SocketComPoint comPoint) throws IOException {
        byte result[] = null;
        ETillConnection connection_profile = null;

        while (true) {
            try {

                if (Trace.tracing())
                    Trace.trace(className + ": Establishing a connection to the listening port associated with the acquirer.");

                connection_profile = comPoint.establishConnection();
                if (connection_profile == null) {
                    // A missing connection is turned into an IOException so that it takes the same
                    // retry path as a failed connect.
                    throw new IOException();
                }

                if (Trace.tracing())
                    Trace.trace(connection_profile.toString());

                if (Trace.tracing())
                    Trace.trace(className + ": Sending " + message.length + " bytes to acquirer.");

                // The value returned by the connection's write is taken as the gateway's reply
                // bytes.
                result = (byte[])connection_profile.write( message );

                if (Trace.tracing()) {
                    if( result != null )
                        Trace.trace(className + ": Received " + result.length + " bytes from acquirer.");
                    else
                        Trace.trace(className + ": No message data received from acquirer.");
                }
                return result; // Happy ending!
            } catch (IOException e) { 

                if (immedRetries == 0) {
                    throw e;
                } else {
                    if (delayedRetries != 0) {
                        try { 
                            // wait() is called on this instance's monitor, which the synchronized
                            // send methods already hold. Waiting releases that monitor, so other
                            // threads can use this acquirer during the pause; an interrupt just
                            // ends the pause early.
                            synchronized (this) {
                                wait(delayedRetries*1000);
                            }
                        } catch (java.lang.InterruptedException e2) {}
                    }
                    immedRetries--;
                }
            } finally {
                // The finally block runs after every attempt, including the successful return, so
                // each connection is closed. A close failure is traced, logged as 0302 with
                // merchant, host and port, and does not change the result or the exception being
                // thrown.
                try {
                    if (connection_profile != null) {
                        connection_profile.closeConnection();
                        if (Trace.tracing())
                            Trace.trace(className + ": DataStream Socket has been released!");
                    }
                } catch (IOException e) {
                    if (Trace.tracing())
                        Trace.trace(className + ": Unable to release DataStream Socket.");

                    Vector options = new Vector();
                    options.addElement(acquirerProfile.getMerchantName());
                    options.addElement(acquirerProfile.getGatewayHostName());
                    options.addElement(Integer.toString(acquirerProfile.getGatewayPort()));
                    
                    ErrorLog.log(SETCassette.getCassetteResourceID(), "0302", options);
                    ErrorLog.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Finds the earlier message record that a new request refers to, chosen by request type. Type
     * 7 uses the order's authContext, or preqContext if there is none. Types 9 and 11 use the
     * payment's authContext, 13 its capContext, and 15 and 17 the order's credContext after
     * bindCredContext. Any other type, or a missing context, throws ETillCassetteException; a
     * context with no stored record logs 0331 with merchant name and order number, then throws.
     */
    private SETMessageRecord bindContext(SETTransaction context, int messageType) throws ETillAbortOperation {
        SETOrder order = context.getSETOrder();
        SETMessageRecord auth = null;
        SETMessageRecordPtr authCtx = null;
        
        switch (messageType) {
        case 7:
            authCtx = order.authContext;
            if(authCtx == null) authCtx = order.preqContext;
            break;
        case 9:
        case 11:
            // Types 9 to 13 cast the transaction to SETPayment, so they apply only to payments; 15
            // and 17 go through the order instead.
            authCtx = ((SETPayment) context).authContext;
            break;
        case 13:
            authCtx = ((SETPayment) context).capContext;
            break;
        case 15:
        case 17:
            order.bindCredContext();
            authCtx = order.credContext;
            break;
        default:
            break;
        }

        if( authCtx == null ) {throw new ETillCassetteException();}

        auth = authCtx.getRecord();

        if( auth == null ) {
            ErrorLog.logError(
                          SETCassette.getCassetteResourceID(),
                          "0331",
                          null,
                          order.myOrder.getMerchantName(),
                          order.myOrder.getOrderNumber());

            throw new ETillCassetteException();
        }
        return auth;

    }

    /**
     * Parks an order request while the acquirer is closed. A state 11 AcquirerOrderOperation timed
     * for the next transition is stored in one commit with the order, the transaction, any
     * non-default batch and the deletion of the previous pending operation. Only after that commit
     * is it handed to the till timer thread, which fires it at that time.
     */
    private void queueOrderMessageAcquirerClosed(SETTransaction transaction) {
        SETOrder order = transaction.getSETOrder();
        boolean dummy[] = new boolean[1];
        // Only the returned time is used; the open flag written into dummy is discarded. For an
        // always-open profile, the returned time is 0.
        long closingTime = getNextTransition(dummy);
        AcquirerOrderOperation timeout = new AcquirerOrderOperation(transaction.myTransaction(), transaction.getRetryLimit(), order.apiparms, order.protocolData, order.currentAPIOperation, (short) 11, Order.getTimestamp(closingTime),  null, null, null);

        order.setState();
        transaction.setState();

        order.myOrder.addToUpdateList(order.myOrder);
        transaction.addToDatabaseList();
        order.myOrder.addToCreateList(timeout);
        if ((order.currentOperationBatch != null) &&
            (order.currentOperationBatch != defaultBatch))
            order.myOrder.addToUpdateList(order.currentOperationBatch);
        if (order.currentAcquirerOperation != null)
            order.myOrder.addToDeleteList(order.currentAcquirerOperation);
        order.myOrder.commit();
        // currentAcquirerOperation is switched to the new operation only after the commit, so the
        // delete list above still refers to the operation being replaced.
        order.currentAcquirerOperation = timeout;
        
        AcquirerPendingWorkItem item = new AcquirerPendingWorkItem(timeout);
        com.ibm.etill.ETill.tillTimerThread().addItemToList(new TimeableTransaction(item, closingTime)); 
    }

    /**
     * Schedules a resend after a failed write, keeping the message record and the exact PDU in a
     * state 12 operation so the same bytes go out again. The delay is getDelayedRetryInterval()
     * minutes; an interval of 5 gives 60000 * 5 = 300000 ms from now.
     */
    private void queueOrderMessageTimeout(SETTransaction transaction, SETMessageRecord message, byte[] msgData) {
        SETOrder order = transaction.getSETOrder();
        
        long timer = System.currentTimeMillis()+60000*(acquirerProfile.getDelayedRetryInterval()); 

        AcquirerOrderOperation timeout = 
            new AcquirerOrderOperation(
                        transaction.myTransaction(),
			            transaction.getRetryLimit(),
                        order.apiparms,
			            order.protocolData,
                        order.currentAPIOperation,
			            (short) 12,
			            Order.getTimestamp(timer),
			            message,
			            order.currentOperationBatch,
			            msgData);
        
        order.setState();
        transaction.setState();

        order.myOrder.addToCreateList(timeout);
        if ((order.currentOperationBatch != null) &&
            (order.currentOperationBatch != defaultBatch))
            order.myOrder.addToUpdateList(order.currentOperationBatch);
        if (order.currentAcquirerOperation != null)
            order.myOrder.addToDeleteList(order.currentAcquirerOperation);
        order.myOrder.commit();
        order.currentAcquirerOperation = timeout;
        
        AcquirerPendingWorkItem item = new AcquirerPendingWorkItem(timeout);
com.ibm.etill.ETill.tillTimerThread().addItemToList(new TimeableTransaction(item, timer)); 
    }

    /**
     * Shared by the auth-pending and auth-confirm paths. It schedules a follow-up operation with
     * the given state after minutesInterval minutes; 10 minutes gives 1000 * 60 * 10 = 600000 ms.
     * Unlike the timeout variant, no message record, batch or PDU is stored in the operation.
     */
    private void queueMessageDelayedAuth(SETTransaction transaction, long minutesInterval, short state) {
        SETOrder order = transaction.getSETOrder();
        
        long timer = System.currentTimeMillis()+1000*60*minutesInterval; 
        
        AcquirerOrderOperation timeout = new AcquirerOrderOperation(transaction.myTransaction(), transaction.getRetryLimit(), order.apiparms, order.protocolData, order.currentAPIOperation, state, Order.getTimestamp(timer), null, null, null);
        
        order.setState();
        transaction.setState();

        order.myOrder.addToCreateList(timeout);
        if ((order.currentOperationBatch != null) &&
            (order.currentOperationBatch != defaultBatch))
            order.myOrder.addToUpdateList(order.currentOperationBatch);
        if (order.currentAcquirerOperation != null)
            order.myOrder.addToDeleteList(order.currentAcquirerOperation);
        order.myOrder.commit();
        order.currentAcquirerOperation = timeout;
        
        AcquirerPendingWorkItem item = new AcquirerPendingWorkItem(timeout);
com.ibm.etill.ETill.tillTimerThread().addItemToList(new TimeableTransaction(item, timer)); 
    }

    private void queueMessageDelayedAuthPending(SETTransaction transaction) {
        // State 13 with the profile's pending interval, used when a reply's approval code equals
        // the configured pending code.
        queueMessageDelayedAuth(transaction, acquirerProfile.getAuthPendingIntervl(), (short) 13);
    }

    private void queueMessageDelayedAuthConfirm(SETTransaction transaction) {
        // State 14 with the confirm interval, used when a reply's approval code equals the
        // configured confirm code.
        queueMessageDelayedAuth(transaction, acquirerProfile.getAuthConfirmIntervl(), (short) 14);
    }

    /**
     * Batch counterpart of queueOrderMessageAcquirerClosed. It stores a state 11
     * AcquirerBatchOperation carrying the batch's current FSM token, commits it with the batch and
     * the deletion of any previous operation, and then registers it with the timer thread.
     */
    private void queueBatchMessageAcquirerClosed(SETBatch batch) {
        boolean dummy[] = new boolean[1];
        long closingTime = getNextTransition(dummy);
        AcquirerBatchOperation timeout = new AcquirerBatchOperation(batch, batch.apiparms, 
                                                                    null, 
                                                                    batch.currentAPIOperation,
                                                                    batch.currentFSMToken,
                                                                    (short) 11, 
                                                                    Order.getTimestamp(closingTime),  
                                                                    null, null);
        batch.addToDatabaseList();
        batch.addToCreateList(timeout);
        
        if (batch.currentAcquirerOperation != null)
            batch.addToDeleteList(batch.currentAcquirerOperation);
        batch.commit();
        batch.currentAcquirerOperation = timeout;

        AcquirerPendingWorkItem item = new AcquirerPendingWorkItem(timeout);
com.ibm.etill.ETill.tillTimerThread().addItemToList(new TimeableTransaction(item, closingTime)); 
    }

    /**
     * Batch counterpart of queueOrderMessageTimeout. It keeps the message record and PDU in a
     * state 12 operation due getDelayedRetryInterval() minutes from now.
     */
    private void queueBatchMessageTimeout(SETBatch batch, SETMessageRecord message, byte[] msgData) {
        long timer = System.currentTimeMillis()+60000*(acquirerProfile.getDelayedRetryInterval());

        AcquirerBatchOperation timeout = 
            new AcquirerBatchOperation(batch,
                                       batch.apiparms,
                                       null,
                                       batch.currentAPIOperation,
                                       batch.currentFSMToken,
                                       (short) 12,
                                       Order.getTimestamp(timer),
                                       message,
                                       msgData);
        batch.addToCreateList(timeout);

        if (batch.currentAcquirerOperation != null)
            batch.addToDeleteList(batch.currentAcquirerOperation);
        batch.commit();
        batch.currentAcquirerOperation = timeout;
        
        AcquirerPendingWorkItem item = new AcquirerPendingWorkItem(timeout);
      com.ibm.etill.ETill.tillTimerThread().addItemToList(new TimeableTransaction(item, timer)); 
    }

    /**
     * Parses a gateway reply for an order under SDKLock, setting the facade's order number in the
     * same locked section so that no other thread's order number is in place during the parse.
     * restartedOperation is copied from the order's current acquirer operation, which therefore
     * must be set. A nonzero SDK code logs 0320 and throws ETillAbortOperation (15, 1004). A
     * SETError PDU produced while parsing is sent once, and the parsed parameters are still
     * returned.
     */
    private ProcessMessageParms SDKProcessReturnedMessage(SETTransaction transaction, SETMessageRecord returnedMessage, byte[] msg) throws ETillAbortOperation {
        int result;
        ProcessMessageParms processParms = new ProcessMessageParms(acquirerProfile.getMerchantName(), msg);
        processParms.restartedOperation = transaction.getSETOrder().currentAcquirerOperation.restartedOperation;
        synchronized (SETFacade.SDKLock){
	    setFacade.setOrderNumber(transaction.getSETOrder().myOrder.getOrderNumber());
	    result = setFacade.ProcessMessage(processParms, returnedMessage);
	}
        
        if (result != 0) {
            Vector options = new Vector();
            options.addElement(Integer.toString(result));
            options.addElement(Integer.toString(transaction.getSETOrder().currentAPIOperation));
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0320", options);
            throw new ETillAbortOperation((short) 15, (short) 1004);
        }

        if (processParms.SETErrorPdu != null) {
            
            if (Trace.tracing())
                Trace.trace("Send SETError msg of size " + processParms.SETErrorPdu.length);
            
            try {
                write(processParms.SETErrorPdu, 0, 0, errorComPoint);
            } catch (IOException e2) {
            }
        }
        
	return processParms;
    }

    /**
     * Turns a gateway reply into the FSM input for the order. It returns 1417 for each failure,
     * with the order's return code set, and null when a delayed auth follow-up was queued instead.
     * A type 33 reply comes back as 33, and any other accepted reply type goes through
     * convertFSMInput.
     */
    private Integer processReturnedMessage(SETTransaction transaction, SETMessageRecord request, byte[] msg) {

        SETOrder order = transaction.getSETOrder();

        ProcessMessageParms processParms;

        SETMessageRecord returnedMessage = new SETMessageRecord();

	/* If the SDK cannot process the response, store the return code
	and report an error to the caller. */

	try {

        processParms = SDKProcessReturnedMessage(transaction, returnedMessage, msg);

	} catch (ETillAbortOperation X) {
		
		order.setReturnCode(X.returnStructure);
		return new Integer(1417);
	}

	// The parsed record and parameters are stored on the order, and the record is bound to the
	// order and transaction, before any check, so they stay available even when a later check
	// fails.
	order.returnedMessageRecord = returnedMessage;
	order.returnedMessageParms = processParms;
        returnedMessage.bindToOrder(order.myOrder, transaction.myTransaction());

        short messageType = returnedMessage.getMessageType();
        
        // A type 33 reply returns here, before the amount adjustments, the type check and the
        // create list.
        if (messageType == 33) return new Integer(33);

        // With reverse capture reversal enabled, the amount in a type 14 reply is replaced by the
        // deposit amount minus that amount: a deposit of 1000 and a reply of 300 store 700. Type
        // 18 gets the same treatment against the credit amount when reverse credit reversal is
        // enabled.
        if (acquirerProfile.getAcquirerUsesReverseCapRev()
            && messageType == 14)
            returnedMessage.setItemAmount(
                ((SETPayment) transaction).myPayment.depositAmount
                  - returnedMessage.getItemAmount()
                                          );
        if (acquirerProfile.getAcquirerUsesReverseCredRev()
            && messageType == 18)
            returnedMessage.setItemAmount(
                ((SETCredit) transaction).myCredit.amount
                  - returnedMessage.getItemAmount()
                                          );

        // Each reply must have the type expectedReturnMessage gives for the request, for example 8
        // for a type 7 request; a mismatch logs 0359 and sets return code (15, 1020). An unlisted
        // request type makes expectedReturnMessage throw ETillCassetteException, which is not
        // caught here.
        if (messageType != expectedReturnMessage(request.getMessageType())) {
            Vector options = new Vector();
            
            options.addElement(order.myOrder.getMerchantName());
            options.addElement(order.myOrder.getOrderNumber());
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0359", options);
            order.setReturnCode(new ReturnCodeStructure((short) 15, (short) 1020));
            return new Integer(1417);
        }

        // For auth and auth reversal replies, a numeric approval code equal to the confirm code
        // queues a state 14 follow-up, and one equal to the pending code queues a state 13
        // follow-up. The confirm test runs first, so it wins when both codes are configured the
        // same. Such a reply is not added to the create list.
        if (messageType == 8
            || messageType == 10) {
            if (authConfirm(returnedMessage)) {
                queueMessageDelayedAuthConfirm(transaction);

                return null;
            }
            
            if (authPending(returnedMessage)) {
                queueMessageDelayedAuthPending(transaction);
                
                return null;
            }

        }

        // Only replies that passed every check above are queued for creation with the order.
        order.myOrder.addToCreateList(returnedMessage);

	try {

        switch(returnedMessage.getMessageType()) {
        case 8:
            // An auth reply goes into a batch only when capture was requested with it, which
            // sendAuthReqMessage records through setCaptureNow, and when both the auth and capture
            // codes are 0.
            if ((returnedMessage.getCaptureNow() == 1)
                && (returnedMessage.getAuthCode() == 0)
                && (returnedMessage.getCapCode() == 0)) {

                addItemToBatch(transaction, returnedMessage, processParms);

            } else {

                order.returnedBatchItem = null;

            }
            
            break;
        // A capture reply needs capture code 0; capture reversal and credit replies (14, 16, 18)
        // need a zero cap-rev-or-cred code. Any other outcome sets returnedBatchItem to null, so
        // no item is left over from an earlier reply.
        case 12:
            if (returnedMessage.getCapCode() == 0) {

                addItemToBatch(transaction, returnedMessage, processParms);

            } else {

                order.returnedBatchItem = null;

            }
            
            break;
        case 14:
        case 16:
        case 18:
            if (returnedMessage.getCapRevOrCredCode() == 0) {

                addItemToBatch(transaction, returnedMessage, processParms);

            } else {

                order.returnedBatchItem = null;

            }
            break;
        default:
            order.returnedBatchItem = null;
            break;
        }
	} catch (ETillAbortOperation X) {
		// Failures in addItemToBatch, such as a missing batch or a failed implicit batch creation,
		// clear the batch item and report 1417 with the exception's return code.
		order.returnedBatchItem = null;
		order.setReturnCode(X.returnStructure);
		return new Integer(1417);
	}
		
	// For example, a type 12 reply becomes 1405, while a type 8 reply is returned as 8.
	return new Integer(convertFSMInput(returnedMessage.getMessageType()));
    }

    /**
     * Writes a stored request with only immediate retries and no pause between attempts, then
     * classifies the result. When every attempt fails and the transaction still allows delayed
     * retries, 0301 is logged and a timed resend is queued, returning null. Otherwise the message
     * is marked with an idempotency failure, 0300 is logged, and the method reports 1417 with
     * return code (15, 1018).
     */
    private Integer send(SETTransaction context, SETMessageRecord message, byte[] msg) {
        boolean failure = false;
        byte[] returnedMessage = null;
        
        try {
            returnedMessage = write( msg, acquirerProfile.getMaxImmediateRetries(), 0, comPoint);
        } catch (IOException e) {
            failure = true;

            if (context.retryTransaction()) {
			/* if we can still accept second attempts later, try again */
                Vector options = new Vector();
                
                options.addElement(acquirerProfile.getMerchantName());
                options.addElement(acquirerProfile.getGatewayHostName());
                
                ErrorLog.log(SETCassette.getCassetteResourceID(),"0301", options);
                queueOrderMessageTimeout(context, message, msg);
                return null;
            }

		/* otherwise, mark the message as failed */
            message.setIdempotencyFailure();
            context.getSETOrder().myOrder.addToUpdateList(message);

            Vector options = new Vector();

            options.addElement(acquirerProfile.getMerchantName());
            options.addElement(acquirerProfile.getGatewayHostName());
            options.addElement(Integer.toString(message.getMessageType()));

            ErrorLog.log(SETCassette.getCassetteResourceID(), "0300", options);
        }
        
        SETOrder order = context.getSETOrder();
        // The current acquirer operation is put on the delete list on both the failure path and
        // the reply path. The queued-retry path returns before this point, because
        // queueOrderMessageTimeout already deletes that operation when it stores its replacement.
        order.myOrder.addToDeleteList(order.currentAcquirerOperation);
        
        if (failure) {

            order.setReturnCode(new ReturnCodeStructure((short) 15, (short) 1018));
            return new Integer(1417);
        }

        // A connection that worked but returned no data logs 0351 and reports 1417 with return
        // code (15, 1019).
        if (returnedMessage != null) {
            return processReturnedMessage(context, message, returnedMessage);
        } else {
            Vector options = new Vector();
            
            options.addElement(context.getSETOrder().myOrder.getMerchantName());
            options.addElement(context.getSETOrder().myOrder.getOrderNumber());
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0351", options);
            order.setReturnCode(new ReturnCodeStructure((short) 15, (short) 1019));
            return new Integer(1417);
        }
        
    }

    /**
     * Stores a request before sending it. The retry limit is reset to getMaxDelayedRetries(), and
     * a state 15 operation with no due time holds the message and PDU. The order, transaction,
     * operation, any non-default batch and the message itself are committed, and the previous
     * operation is deleted, before send() contacts the gateway, so the PDU is on record for a
     * later resend.
     */
    private Integer sendSETMessage(SETTransaction context, SETMessageRecord message, byte[] msg) {
        
        SETOrder order = context.getSETOrder();

        context.setRetryLimit(acquirerProfile.getMaxDelayedRetries());

        AcquirerOrderOperation timeout = new AcquirerOrderOperation(context.myTransaction(), context.getRetryLimit(), order.apiparms, order.protocolData, order.currentAPIOperation, (short) 15, null, message, order.currentOperationBatch,msg);
        
        message.bindToOrder(order.myOrder, context.myTransaction());

        order.setState();
        context.setState();
        order.myOrder.addToUpdateList(order.myOrder);
        context.addToDatabaseList();
        order.myOrder.addToCreateList(timeout);

        if ((order.currentOperationBatch != null) && (order.currentOperationBatch != defaultBatch))
            order.myOrder.addToUpdateList(order.currentOperationBatch);
        order.myOrder.addToCreateList(message);
        
        if (order.currentAcquirerOperation != null)
            order.myOrder.addToDeleteList(order.currentAcquirerOperation);
        order.myOrder.commit();
        // send() and SDKProcessReturnedMessage read currentAcquirerOperation, so it has to point
        // at the new operation before send() runs.
        order.currentAcquirerOperation = timeout;
        
        return send(context, message, msg); 
    }

    /**
     * @return Integer
     */
    public synchronized Integer resendSETMessage(
                                                 SETTransaction context,
                                                 SETMessageRecord upperMessage,
                                                 byte[] textMessage) {
        // Resends an already stored request without committing anything new, so the order's
        // currentAcquirerOperation must already be set. The request goes through the same retry
        // and reply handling as a first send.
        return send(context, upperMessage, textMessage);
    }

    /**
     * @return Integer
     * @param payment
     */
    public synchronized Integer sendAuthReq(SETPayment payment) {
        // Returns the FSM input from the exchange when the acquirer is open. When it is closed,
        // the request is queued for the next opening time and null is returned, the same value
        // send() gives for a queued retry.
        Integer result = null;
        
        if (openNow)
            result = sendAuthReqMessage(payment);
        else
            queueOrderMessageAcquirerClosed(payment);
        
        return result;
    }

    private AuthReqParms composeAuthReqMessage(SETPayment payment, SETMessageRecord message) throws ETillAbortOperation{

        SETOrder order = payment.setorder;

        int result;

        // Type 7 makes bindContext use the order's authContext, falling back to its preqContext.
        SETMessageRecord auth = bindContext(payment, 7);
        
        AuthReqParms parms = new AuthReqParms(order.purchaseBrandProfile,
                                              order.protocolData,
                                              auth,
                                              order.myOrder,
                                              order.apiparms,
                                              acquirerProfile);

        // Order number and merchant name are set on the parameters inside the lock, together with
        // the compose call.
        synchronized (SETFacade.SDKLock){
       	    parms.setOrderNumber(order.myOrder.getOrderNumber());
            parms.setMerchantName(order.myOrder.getMerchantName());
	    
	    result = setFacade.ComposeAuthReq(parms, message);
	}
        
        // The type is stamped even when composition fails, although the caller then discards the
        // record.
        message.setMessageType((short) 7);
        
        // A nonzero code or a missing PDU logs 0325 with the code, merchant and order number and
        // aborts with (15, 1008). sendAuthReqMessage turns that into the order's return code and a
        // 1417 result.
        if (result != 0 || parms.composedPDU == null) {
            if (Trace.tracing())
                Trace.trace(className + ": Composed AuthReq, RC = " + result);

            Vector options = new Vector();
            options.addElement(Integer.toString(result));
            options.addElement(order.myOrder.getMerchantName());
            options.addElement(order.myOrder.getOrderNumber());
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0325", options);
            
            throw new ETillAbortOperation((short) 15, (short) 1008);
        }
        
        if (Trace.tracing())
            Trace.trace(className + ": Composed AuthReq, RC = " + result + ", size of PDU was " + parms.composedPDU.length);
        
        return parms;
    }

    private Integer sendAuthReqMessage(SETPayment payment) {
        SETMessageRecord authReqMessage;
        AuthReqParms parms; 
        
        authReqMessage = new SETMessageRecord();
        try {
            parms = composeAuthReqMessage(payment, authReqMessage);
        } catch (ETillAbortOperation E) {
            payment.setorder.setReturnCode(E.returnStructure);
            return new Integer(1417);
        }
        // Amount, exponent and currency are copied from the composed parameters. captureNow is
        // recorded because processReturnedMessage batches a type 8 reply only when it is set.
        authReqMessage.setItemAmount(parms.amount);
        authReqMessage.setItemAmountExp10(parms.amtExp10);
        authReqMessage.setItemCurrency(parms.currency);
        authReqMessage.setItemSentToPayGway();
        if (parms.captureNow)
            authReqMessage.setCaptureNow();

        return sendSETMessage(payment, authReqMessage, parms.composedPDU);
    }

    /**
     * @return Integer
     * @param payment
     */
    public synchronized Integer sendAuthRevReq(SETPayment payment) {
        // Same open-or-queue choice as sendAuthReq, for a type 9 auth reversal.
        Integer result = null;

        if (openNow)
            result = sendAuthRevReqMessage(payment);
        else
            queueOrderMessageAcquirerClosed(payment);

        return result;
    }

    private AuthRevReqParms composeAuthRevReqMessage(SETPayment payment, SETMessageRecord message) throws ETillAbortOperation{

        SETOrder order = payment.setorder;

        int result;

        // Type 9 binds to the payment's authContext, so an auth reversal needs a stored auth
        // record.
        SETMessageRecord auth = bindContext(payment, 9);

        AuthRevReqParms parms = new AuthRevReqParms(order.purchaseBrandProfile,
                                                    order.protocolData,
                                                    auth,
                                                    order.myOrder,
                                                    order.apiparms,
                                                    acquirerProfile);
			    
        synchronized (SETFacade.SDKLock){	    
	   parms.setOrderNumber(order.myOrder.getOrderNumber());
           parms.setMerchantName(order.myOrder.getMerchantName());
	   
	   result = setFacade.ComposeAuthRevReq(parms, message);
	}

        message.setMessageType((short) 9);
        
        // Failures log 0327 with the payment's merchant name and order number and abort with (15,
        // 1008).
        if (result != 0 || parms.composedPDU == null) {
            if (Trace.tracing())
                Trace.trace(className + ": Composed AuthRevReq, RC = " + result);
            
            Vector options = new Vector();
            options.addElement(Integer.toString(result));
            options.addElement(payment.myPayment.getMerchantName());
            options.addElement(payment.myPayment.getOrderNumber());
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0327", options);
            
            throw new ETillAbortOperation((short) 15, (short) 1008);
        }

        if (Trace.tracing())
            Trace.trace(className + ": Composed AuthRevReq, RC = " + result + ", size of PDU was " + parms.composedPDU.length);
        
        return parms;
    }

    private Integer sendAuthRevReqMessage(SETPayment payment) {
        SETMessageRecord authRevReqMessage;
        AuthRevReqParms parms;

        authRevReqMessage = new SETMessageRecord();
        try {
            parms = composeAuthRevReqMessage(payment, authRevReqMessage);
        } catch (ETillAbortOperation E) {
            payment.setorder.setReturnCode(E.returnStructure);
            return new Integer(1417);
        }
        // Unlike an auth request, a reversal records no captureNow flag.
        authRevReqMessage.setItemAmount(parms.amount);
        authRevReqMessage.setItemAmountExp10(parms.amtExp10);
        authRevReqMessage.setItemCurrency(parms.currency);
        authRevReqMessage.setItemSentToPayGway();

        return sendSETMessage(payment, authRevReqMessage, parms.composedPDU);
    }

    /**
     * Builds a capture, capture reversal, credit or credit reversal request. batchState is both
     * the bindContext selector and the message type stamped on the record (11, 13, 15 or 17). The
     * item token carries the order, the acquirer profile, the earlier context record and a
     * separate item record; it is wrapped with the signing brand into BatchMessageParms for the
     * SDK.
     */
    private BatchMessageParms composeBatchItemMessage(short batchState,SETTransaction context, SETMessageRecord message) throws ETillAbortOperation{
        int result;

        SETOrder order = context.getSETOrder();
        SETMessageRecord context_message = bindContext(context, batchState);
        BatchItemToken item_token = new BatchItemToken(order.purchaseBrandProfile);
	item_token.setOrder(order.myOrder);
	item_token.setAcquirerProfile(acquirerProfile);
        item_token.setPreviousMsgRecord(context_message);
        
        SETMessageRecord item_message = new SETMessageRecord();
	// The item record takes its amount, currency and exponent from the API request amount, not
	// from the earlier context record.
	item_message.setItemAmount(order.apiparms.getAmount().getamount());
        item_message.setItemCurrency(order.apiparms.getAmount().getcurrency());
        item_message.setItemAmountExp10(order.apiparms.getAmount().getamountExp10());

        item_token.setItemMsgRecord(item_message);
        
        AcquirerItemParms parms = new AcquirerItemParms(order.purchaseBrandProfile,
                                              order.protocolData,
                                              context_message,
                                              order.myOrder,
                                              order.apiparms,
                                              acquirerProfile);
             
        BatchMessageParms batchParms = 
            new BatchMessageParms(signingBrand,
					  item_token,
					  parms);
        

        synchronized (SETFacade.SDKLock){
	    // The batch item's order number and merchant name are set inside the lock, just before
	    // composition.
	    batchParms.batchItem.setOrderNumber(item_token.order.getOrderNumber());
            batchParms.batchItem.setMerchantName(item_token.order.getMerchantName());

	    result = setFacade.composeBatchRequest(batchParms, message, batchState);
	}

        message.setMessageType(batchState);
        // The batch ID that the SDK placed in the batch item is copied to the outgoing record.
        message.batchID = batchParms.batchItem.batchID;
        
        // Failures log 0308 with the SDK code and the request type and abort with (15, 1008).
        if (result != 0 || batchParms.composedPDU == null) {
            if (Trace.tracing())
                Trace.trace(className + ": Composed BatchReq, RC = " + result);
            
            Vector options = new Vector();
            options.addElement(Integer.toString(result));
            options.addElement(Integer.toString(batchState));
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0308", options);
            
            throw new ETillAbortOperation((short) 15, (short) 1008);
        }
        
        if (Trace.tracing())
            Trace.trace(className + ": Composed BatchReq, RC = " + result + ", size of PDU was " + batchParms.composedPDU.length);
        
        return batchParms;
    }

    /**
     * Composes the batch item request and sends it through sendSETMessage. A compose failure sets
     * the order's return code and yields 1417 without storing anything.
     */
    private Integer sendBatchItemMessage(short batchState,SETTransaction context) {
        SETMessageRecord batchItemMessage;
        ComposeMessageParms parms;

        batchItemMessage = new SETMessageRecord();
        try {
            parms = composeBatchItemMessage(batchState,context,batchItemMessage);
        } catch (ETillAbortOperation E) {
            context.getSETOrder().setReturnCode(E.returnStructure);
            return new Integer(1417);
        }
        batchItemMessage.setItemSentToPayGway();
        
        return sendSETMessage(context,batchItemMessage,parms.composedPDU);
    }

    /**
     * @return Integer
     * @param payment
     */
    public synchronized Integer sendCapReq(SETPayment payment) {
        // Capture requests use type 11, whose reply must be type 12. When the acquirer is closed,
        // the payment is queued for the next opening time and null is returned.
        Integer result = null;
        if (openNow) {
            result = sendBatchItemMessage((short) 11,payment);
        } else {
            queueOrderMessageAcquirerClosed(payment);
        }
        
        return result;
    }

    /**
     * @return Integer
     * @param payment
     */
    public synchronized Integer sendCapRevReq(SETPayment payment) {
        // Capture reversal uses type 13 and expects a type 14 reply.
        Integer result = null;
        
        if (openNow)
                result = sendBatchItemMessage((short) 13, payment);
            else
                queueOrderMessageAcquirerClosed(payment);
            
        return result;
    }

    /**
     * @return Integer
     * @param account
     */
    public synchronized Integer sendCredReq(SETCredit account) {
        // Credits use type 15 and expect a type 16 reply; when the acquirer is closed, the
        // SETCredit is queued as the transaction.
        Integer result = null;
        
        if (openNow) 
            result = sendBatchItemMessage((short) 15,account);
        else
            queueOrderMessageAcquirerClosed(account);
        
        return result;
    }

    /**
     * @return Integer
     * @param account
     */
    public synchronized Integer sendCredRevReq(SETCredit account) {
        // Credit reversal uses type 17 and expects a type 18 reply.
        Integer result = null;
        
        if (openNow)
            result = sendBatchItemMessage((short) 17, account);
        else
            queueOrderMessageAcquirerClosed(account);
        
        return result;
    }
    
    /**
     * Batch-level counterpart of send(). It writes with immediate retries only, queues a delayed
     * resend while retryBatchAdmin() allows it, and otherwise marks the first message with an
     * idempotency failure and logs 0300. The result is 22 for a type 22 reply, 33 for type 33, and
     * 1417 for anything else. Return codes are (15, 1018) for no connection, (15, 1019) for no
     * data and (15, 1008) for a parse failure.
     */
    private Integer sendBatchAdmin(SETBatch message, SETMessageRecord firstMessage, byte[] msg) {
        boolean failure = false;
        byte[] returnedMessage = null;
        
        try {
            returnedMessage = write(msg, acquirerProfile.getMaxImmediateRetries(), 0, comPoint);
        } catch (IOException e) {
            failure = true;

            if (message.retryBatchAdmin()) {
			/* if we can still accept second attempts later, try again */
                queueBatchMessageTimeout(message, firstMessage, msg);
                return null;
            }

		/* otherwise, mark the message as failed */
            firstMessage.setIdempotencyFailure();

            message.addToUpdateList(firstMessage);

            Vector options = new Vector();

            options.addElement(acquirerProfile.getMerchantName());
            options.addElement(acquirerProfile.getGatewayHostName());
            options.addElement(Integer.toString(firstMessage.getMessageType()));

            ErrorLog.log(SETCassette.getCassetteResourceID(), "0300", options);
        }
        
        // As in send(), the pending operation is deleted on every path except the queued retry.
        message.addToDeleteList(message.currentAcquirerOperation);

        if (failure) {
            if (Trace.tracing()) {
                Trace.trace(className + ": Acquirer failed to respond to batchAdmin request");
            }
            message.setReturnCode(new ReturnCodeStructure((short) 15, (short) 1018));
            return new Integer(1417);
        }

        if (returnedMessage == null) {
            if (Trace.tracing()) {
                Trace.trace(className + ": Acquirer failed to respond to batchAdmin request");
            }
            message.setReturnCode(new ReturnCodeStructure((short) 15, (short) 1019));
            return new Integer(1417);
        }
        
        SETMessageRecord returnedMessage2 = new SETMessageRecord();
        ProcessMessageParms processParms = new ProcessMessageParms(acquirerProfile.getMerchantName(), returnedMessage);
	// restartedOperation is read from the batch's current acquirer operation, so
	// resendBatchAdminMessage needs that operation set.
	processParms.restartedOperation = message.currentAcquirerOperation.restartedOperation;
        int result;
        synchronized (SETFacade.SDKLock){	    
	    result = setFacade.ProcessMessage(processParms, returnedMessage2);
	}

        if (result != 0) {
            if (Trace.tracing())
                Trace.trace(className + ": Processing BatchAdminOpen failed, RC = " + result);

            Vector options = new Vector();
            
            options.addElement(String.valueOf(result));
            // The 0320 log gives 22 as the message type insert for open, close and totals requests
            // alike, since all three go out as type 21 and expect type 22.
            options.addElement(String.valueOf(22));
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0320", options);
            message.setReturnCode(new ReturnCodeStructure((short) 15, (short) 1008));
            return new Integer(1417);
        }
        
        if (processParms.SETErrorPdu != null) {
            
            if (Trace.tracing())
                Trace.trace("Send SETError msg of size " + processParms.SETErrorPdu.length);
            
            try {
                write(processParms.SETErrorPdu, 0, 0, errorComPoint);
            } catch (IOException e) {
            }
        }
	// The parsed record is bound to the batch and stored on it before the type check, but only a
	// type 22 reply is added to the batch's create list.
	returnedMessage2.bindToBatch(message);
	message.returnedMessageRecord = returnedMessage2;
	message.returnedMessageParms = processParms;
        
        short returnedMessageType = returnedMessage2.getMessageType();
        
        if (returnedMessageType == 33)
            return new Integer(33);
        else if (returnedMessageType != 22) 
            return new Integer(1417);
        else
            message.addToCreateList(returnedMessage2);

        return new Integer(22);
    }

    private Integer sendBatchAdminMessage(SETBatch transaction, SETMessageRecord message, byte[] msg) {
        
        // Stores a batch admin request as a state 15 AcquirerBatchOperation with no due time. It
        // is committed with the message and the batch, and the previous operation is deleted,
        // before sending. The retry limit is set from getMaxDelayedRetries() after the commit,
        // before sendBatchAdmin can consult retryBatchAdmin().
        AcquirerBatchOperation timeout = new AcquirerBatchOperation(transaction,
                                                                    transaction.apiparms,
                                                                    null,
                                                                    transaction.currentAPIOperation,
                                                                    transaction.currentFSMToken,
                                                                    (short) 15, 
									              null,
                                                                    message,
                                                                    msg);

        message.bindToBatch(transaction);
        transaction.addToDatabaseList();
        transaction.addToCreateList(timeout);
        transaction.addToCreateList(message);
        
        if (transaction.currentAcquirerOperation != null)
            transaction.addToDeleteList(transaction.currentAcquirerOperation);
        transaction.commit();
        transaction.currentAcquirerOperation = timeout;
        transaction.setRetryLimit(acquirerProfile.getMaxDelayedRetries());
        
        return sendBatchAdmin(transaction, message, msg); 
    }

    /**
     * @return Integer
     */
    public synchronized Integer resendBatchAdminMessage(SETBatch message, SETMessageRecord firstMessage, byte[] msg) {
        // Sends a stored batch admin request again without a new commit; the batch's
        // currentAcquirerOperation must already be set.
        return sendBatchAdmin(message, firstMessage, msg);
    }

    /**
     * Shared by open, close and totals requests. parms already says which request it is, and the
     * record is stamped as type 21 with the batch's ID. Failures log 0308 with the code and 21 and
     * abort with (15, 1004).
     */
    private void composeBatchAdminMessage(SETBatch transaction, SETMessageRecord upperMessage, BatchAdminParms parms) throws ETillAbortOperation {

        int result;
        
        synchronized (SETFacade.SDKLock){
	    result = setFacade.composeBatchAdminReq(parms, upperMessage);
	}

        upperMessage.setMessageType((short) 21);
        upperMessage.batchID = transaction.batchID;
        
        if (result != 0 || parms.composedPDU == null) {
            if (Trace.tracing())
                Trace.trace(className + ": Composed BatchAdminOpen failed, RC = " + result);
            
            Vector options = new Vector();
            options.addElement(String.valueOf(result));
            options.addElement(String.valueOf(21));
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0308", options);
            
            throw new ETillAbortOperation((short) 15, (short) 1004);
        }
        
        return;
    }

    /**
     * @param parms
     * @return Integer
     */
    public synchronized Integer sendBatchOpen(SETBatch parms) {
        // Open-or-queue choice for a batch open request. A closed acquirer gets a state 11 batch
        // operation, and null is returned.
        Integer result = null;
        if (openNow)
            result = sendBatchOpenMessage(parms);
        else
            queueBatchMessageAcquirerClosed(parms);
        
        return result;
    }

    private BatchAdminParms composeBatchOpenMessage(SETBatch transaction, SETMessageRecord upperMessage) throws ETillAbortOperation{

        BatchAdminParms parms = new BatchAdminParms(transaction.batchID, transaction.protocolData, signingBrand);

        // openBatch() selects the request kind on parameters already holding the batch ID,
        // protocol data and signing brand.
        parms.openBatch();

        composeBatchAdminMessage(transaction, upperMessage, parms);

        return parms;
    }

    private Integer sendBatchOpenMessage(SETBatch parms) {
        
        SETMessageRecord batchOpenMessage;
        ComposeMessageParms messParms;

        batchOpenMessage = new SETMessageRecord();
        try {
            messParms = composeBatchOpenMessage(parms, batchOpenMessage);
        } catch (ETillAbortOperation E) {
            parms.setReturnCode(E.returnStructure);
            return new Integer(1417);
        }
        // A compose failure sets the batch's return code and returns 1417 before anything is
        // stored.
        return sendBatchAdminMessage(parms, batchOpenMessage, messParms.composedPDU);
    }    

    /**
     * @param batch
     * @return Integer
     */
    public synchronized Integer sendBatchClose(SETBatch batch) {
        // Same open-or-queue choice, for a batch close request.
        Integer result = null;
        if (openNow)
            result = sendBatchCloseMessage(batch);
        else
            queueBatchMessageAcquirerClosed(batch);

        return result;
    }

    private BatchAdminParms composeBatchCloseMessage(SETBatch transaction, SETMessageRecord upperMessage) throws ETillAbortOperation{

        BatchAdminParms parms = new BatchAdminParms(transaction.batchID, transaction.protocolData, signingBrand);

        // closeBatch() selects the close request on the shared BatchAdminParms.
        parms.closeBatch();

        composeBatchAdminMessage(transaction, upperMessage, parms);

        return parms;
    }

    private Integer sendBatchCloseMessage(SETBatch batch) {
        
        SETMessageRecord batchCloseMessage;
        ComposeMessageParms messParms;

        batchCloseMessage = new SETMessageRecord();
        try {
            messParms = composeBatchCloseMessage(batch, batchCloseMessage);
        } catch (ETillAbortOperation E) {
            batch.setReturnCode(E.returnStructure);
            return new Integer(1417);
        }
        return sendBatchAdminMessage(batch, batchCloseMessage, messParms.composedPDU);
    }

    /**
     * @param batch
     * @return Integer
     */
    public synchronized Integer sendBatchTotalsRequest(SETBatch batch) {
        // Same open-or-queue choice, for a batch totals request.
        Integer result = null;
        if (openNow)
            result = sendBatchTotalsRequestMessage(batch);
        else
            queueBatchMessageAcquirerClosed(batch);
        return result;
    }

    private BatchAdminParms composeBatchTotalsRequestMessage(SETBatch transaction, SETMessageRecord upperMessage) throws ETillAbortOperation{

        BatchAdminParms parms = new BatchAdminParms(transaction.batchID, transaction.protocolData, signingBrand);

        // requestBatchTotals() selects the totals request on the shared BatchAdminParms.
        parms.requestBatchTotals();

        composeBatchAdminMessage(transaction, upperMessage, parms);

        return parms;
    }

    private Integer sendBatchTotalsRequestMessage(SETBatch batch) {
        
        SETMessageRecord batchTotalsRequestMessage;
        ComposeMessageParms messParms;

        batchTotalsRequestMessage = new SETMessageRecord();
        try {
            messParms = composeBatchTotalsRequestMessage(batch, batchTotalsRequestMessage);
        } catch (ETillAbortOperation E) {
            batch.setReturnCode(E.returnStructure);
            return new Integer(1417);
        }
        return sendBatchAdminMessage(batch,batchTotalsRequestMessage,messParms.composedPDU);
    }

    /* Adds the returned item to the batch named by its batch ID. If no such
    batch exists and the acquirer controls batches, an implicit batch is
    created and the previous implicit batch is marked closed. */

    private void addItemToBatch(
                                SETTransaction transaction,
                                SETMessageRecord returnedMessage,
				ProcessMessageParms parms
                               ) throws ETillAbortOperation{

        SETOrder order = transaction.getSETOrder();

        // The batch is looked up by merchant name, this acquirer's account number and the batch ID
        // carried in the reply.
        SETBatch batch = (SETBatch) Supervisor.retrieveBatch(order.myOrder.getMerchantName(), acquirerProfile.getAccountNumber(), returnedMessage.batchID);
        
        // Only when the acquirer controls batches is an unknown batch ID turned into a new batch
        // in state 1. The new batch, and any implicit batch it replaces, are handed back through
        // the order's returnedOpenedBatch and returnedClosedBatch.
        if(batch == null && acquirerProfile.getAcquirerControlsBatch()){
	    try{
		batch = (SETBatch) Supervisor.createBatch(order.myOrder.getMerchantName(), acquirerProfile.getAccountNumber(), returnedMessage.batchID, "SET");
    	     	batch.currentState = 1;	    
		order.returnedOpenedBatch = batch;
		if(implicitBatch != null){
            		implicitBatch.currentState = 4;
    		    order.returnedClosedBatch = implicitBatch;
		}
	        implicitBatch = batch;	    
	    }catch(ETillAbortOperation e){
		// A creation failure with primary return code 8 is traced as a duplicate batch ID. Every
		// creation failure is rethrown to processReturnedMessage.
		if(e.returnStructure.getPrimaryRC().getReturnCode() == 8 && Trace.tracing()){
		Trace.trace(className + ": Attempt to create a duplicate implicit batch with batchID ("+ order.myOrder.getMerchantName() +"," + acquirerProfile.getAccountNumber() + "," + returnedMessage.batchID);

		}
		throw e;
	    }
	}

        // Reached when the acquirer does not control batches and no batch has the reply's ID. It
        // logs 0155 with the batch ID, merchant and account, then aborts with (2, 207).
        if (batch == null) {
        
            if (Trace.tracing()) {
                Trace.trace(className + ": BATCH ERROR:  could not locate batch for returned transaction");
            }
            
            java.util.Vector failedOptions = new java.util.Vector();
            
            failedOptions.addElement(String.valueOf(returnedMessage.batchID));
            failedOptions.addElement(order.myOrder.getMerchantName());
            failedOptions.addElement(acquirerProfile.getAccountNumber());
            
            ErrorLog.log(SETCassette.getCassetteResourceID(), "0155", failedOptions);
            
            throw new ETillAbortOperation((short) 2, (short) 207);
        }

	order.returnedContentBatch = batch;

        // The new BatchItem links the transaction, the batch, the reply and its parsed parameters.
        // It is both stored on the order and added to the batch.
        order.returnedBatchItem = new BatchItem(transaction, batch, returnedMessage, parms);

        batch.addItem(order.returnedBatchItem);

        return;
    }

    /**
     * Reads the approval code as a decimal integer, giving null for null or non-numeric text.
     * "00123" gives 123, so leading zeros do not matter when comparing with the configured codes,
     * while "12A" gives null.
     */
    private Integer getApprovalCode(SETMessageRecord message) {
        Integer result = null;
        
        String authCodeString = message.getApprovalCode();
        if (authCodeString != null)
            try {
                result = new Integer(Integer.parseInt(authCodeString));
            } catch (NumberFormatException nfe) {
                result = null;
            }
        
        return result;
    }
    
    /**
     * True only for a numeric approval code equal to the profile's confirm code; a missing or
     * non-numeric code gives false.
     */
    private boolean authConfirm(SETMessageRecord message) {
        Integer result = getApprovalCode(message);
        if (result != null)
            if (result.intValue() == acquirerProfile.getAuthConfirmCode())
                return true;
        
        return false;
    }

    /**
     * True only for a numeric approval code equal to the profile's pending code; a missing or
     * non-numeric code gives false.
     */
    private boolean authPending(SETMessageRecord message) {
        Integer result = getApprovalCode(message);
        if (result != null)
            if (result.intValue() == acquirerProfile.getAuthPendingCode())
                return true;
        
        return false;
    }

    // Convert a returned message type to the corresponding FSM input;
    // other values are passed through unchanged.
    //
    static int convertFSMInput(int in_value) {
        int output_message;

        // Only the capture, capture reversal, credit and credit reversal reply types are remapped,
        // to 1405 through 1408 in that order. Auth replies 8 and 10 keep their type as the FSM
        // input.
        switch(in_value) {
        case 12:
            output_message = 1405;
            break;
        case 14:
            output_message = 1406;
            break;
        case 16:
            output_message = 1407;
            break;
        case 18:
            output_message = 1408;
            break;
        default:
            output_message = in_value;
            break;
        }
        return output_message;
    }

    // Given a request in_value, what is the corresponding return value?
    // If it's an invalid state input, then throw an exception.
    //
    static int expectedReturnMessage(int in_value) {
        int output_message;
        // Each listed request type is odd, and its reply is the next number, from 7 to 8 up to 17
        // to 18. The unchecked ETillCassetteException thrown for other types propagates out of
        // processReturnedMessage.
        switch(in_value) {
        case 7:
            output_message = 8;
            break;
        case 9:
            output_message = 10;
            break;
        case 11:
            output_message = 12;
            break;
        case 13:
            output_message = 14;
            break;
        case 15:
            output_message = 16;
            break;
        case 17:
            output_message = 18;
            break;
        default:
            throw new ETillCassetteException();
        }
        return output_message;
    }
}
