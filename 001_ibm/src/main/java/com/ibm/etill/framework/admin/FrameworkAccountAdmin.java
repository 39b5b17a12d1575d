/*
 * Holds an in-memory table of payment accounts, keyed by cassette name, merchant number and
 * account number, and keeps it in step with the ETACCOUNTCFG table. initializeClass fills the
 * table from the stored rows, and obtainObject and getAllAccounts refuse to answer until that load
 * has finished. createObject, modifyObject and deleteObject each run admin requests through
 * validateRequest and validateExtension, then fit the account to what its cassette supports, queue
 * it on the commit point from PaymentServerThread and commit. createRecord, updateRecord and
 * deleteRecord bind this object's fields to the static SQL strings on a connection supplied by
 * their caller. startObject and stopObject switch the active state, notify the cassette extension,
 * and schedule or drop asynchronous approvals for the account's waiting orders.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkOrder;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAccountConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Information about an account.
 */
public final class FrameworkAccountAdmin extends AccountAdmin
  implements PSServerAccountConstants
{
    /**
     * Insert statement for ACCOUNT SQLCommon class
     */
    protected final static String sqlCreate =
        "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "ETACCOUNTCFG" + " ( " +
        "CASSETTENAME" + "," +
        "MERCHANTNUMBER" + "," +
        "ACCOUNTNUMBER" + "," +
        "ACCOUNTTITLE" + "," +
        "FITITLE" + "," +
        "ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY" + "," +
        "GROWTH1" + "," + "GROWTH2" + " ) " +
        "VALUES (?,?,?,?,?," +
        "?,?,?,?,?" +
        ",?,?)";


    /**
     * Update statement for ACCOUNT SQLCommon class
     */
    protected final static String sqlUpdate =
        "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "ETACCOUNTCFG" + " SET " +
        "ACCOUNTTITLE" + "=?, " + "FITITLE" + "=?, " +
        "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
        ", " + "GROWTH1" + "=?, " + "GROWTH2" + "=?" +
        " WHERE " + "CASSETTENAME" + "=? AND " +
        "MERCHANTNUMBER" + "=? AND " + "ACCOUNTNUMBER" + "=?";

    /**
     * delete statement for ACCOUNT SQLCommon class
     */
    protected final static String sqlDelete =
        "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "ETACCOUNTCFG" + " WHERE " +
        "CASSETTENAME" + "=? AND " +
        "MERCHANTNUMBER" + "=? AND " + "ACCOUNTNUMBER" + "=?";

    // Constructors
    private FrameworkAccountAdmin(String cName, String mNumber, String aNumber) {
        // Passes null as the enabled flag, so how it is set is left to the AccountAdmin
        // constructor. retrieveObject uses this form when rebuilding from stored rows, and
        // retrieveAllRecords later fills the common fields through initializeCommon.
        this(cName, mNumber, aNumber, null);
    }

    private FrameworkAccountAdmin(
        String cName,
        String mNumber,
        String aNumber,
        Boolean enabled) {

        super(enabled);

        cassetteName = cName;
        merchantNumber = mNumber;
        accountNumber = aNumber;
        // The monitor id joins the three key parts, so cName "X", mNumber "100" and aNumber "7"
        // give the id "Account (X,100,7)".
        String rwMonitorID = "Account (" + cName + "," + mNumber + "," + aNumber + ")";
        readerWriterMonitor = new ReaderWriterMonitor(rwMonitorID);

        // This trace runs for every instance built, including the new accounts made by
        // createObject, not only those read from the table.
        if (Trace.isAnyoneTracing())
            Trace.traceSystemInfo (
                "MPF",
                "Account information read from " + "ETACCOUNTCFG" + System.getProperty("line.separator") +
                this.toString());
    }


    /* 
     * Initializes class and fetches all accounts for this server
     */
    public static void initializeClass() {
        // The flag is set only after every record has loaded. If retrieveAllRecords throws, it
        // stays false, and obtainObject and getAllAccounts keep throwing ETillCassetteException.
        retrieveAllRecords("ETACCOUNTCFG");
        initialized = true;
    }
 
    /* 
     * Returns the account for the given key, or null if none exists
     */
    public static FrameworkAccountAdmin obtainObject (String cName, String mNumber, String aNumber) {

        // Lookups are refused before initializeClass has completed, so a null result always means
        // "no such account" and never "not loaded yet".
        if (!initialized)
            throw new ETillCassetteException();
        else
            return (FrameworkAccountAdmin) accountCollection.get(new AdminObjectKey(cName, mNumber, aNumber));
    }

    /* 
     * Reads all account records from the database
     */
    protected final static void
    retrieveAllRecords(String tn) throws ETillInitException
    {
        PSServerAccount ac = null;
        FrameworkAccountAdmin fac = null;
        Enumeration accounts  = null;

        try {
            // A failure to read the rows is rethrown as ETillInitException, naming the table
            // passed in as tn.
            accounts  = PSServerAccount.retrieveAllRecords().elements();
        } catch (ETillAbortOperation e) {
            throw new ETillInitException("SQL exception while reading " +  tn, 0);
        }


        while (accounts.hasMoreElements())  {
            ac = (PSServerAccount) accounts.nextElement();
            // retrieveObject returns null for rows whose cassette the server cannot load. Such
            // rows are skipped here, never get initializeCommon and never reach the collection.
            fac = retrieveObject(ac);
            if(fac != null)
                fac.initializeCommon(ac);

        }

    }

    /* 
     * Builds an account from a database record and adds it to the collection
     */
    private static FrameworkAccountAdmin retrieveObject(PSServerAccount ac) {
    		
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.retrieveObject");

        FrameworkAccountAdmin fac = null;
        Cassette cassette = null;
        
        // The object is built before the loadable-cassette check, and it is discarded if that
        // check fails.
        fac = new FrameworkAccountAdmin(ac.getCassetteName(), ac.getMerchantNumber(),
          ac.getAccountNumber());

        // Do not support an account for a cassette that the server cannot load
        if (ETill.loadableCassettes.contains(fac.getCassetteName())) {
	        fac.accountTitle = ac.getAccountTitle();
	        fac.financialInstitutionTitle = ac.getFinancialInstitutionTitle();

	        // Get the cassette object to determine the functionality it supports
	        try {
                // If the cassette object cannot be fetched, the whole start-up load fails with
                // ETillInitException, not just this one row.
                cassette = FrameworkSupervisor.cassette(fac.getCassetteName());
            } catch (ETillAbortOperation abe) {
                throw new ETillInitException(
                    "Error retrieve cassette object for " + fac.getCassetteName(), 0);
            }
	        
	        // Set the functionality that the cassette supports
	        if (cassette.isAcceptPaymentSupported()) {
	            // The support flags copy the cassette's current capabilities, not stored values,
	            // so they follow whatever the loaded cassette reports at start-up.
	            fac.setSupportAcceptPayment(true);
	        } else {
	            fac.setSupportAcceptPayment(false);
	        }
	        if (cassette.isReceivePaymentSupported()) {
	            fac.setSupportReceivePayment(true);
	        } else {
	            fac.setSupportReceivePayment(false);
	        }
	        
	        // Set the values retrieved from the database
	    	fac.setAcceptPaymentAutoApprove(ac.getAcceptPaymentAutoApprove());
	        fac.setAcceptPaymentAutoDeposit(ac.getAcceptPaymentAutoDeposit());
	    	fac.setReceivePaymentAutoApprove(ac.getReceivePaymentAutoApprove());
	        fac.setReceivePaymentAutoDeposit(ac.getReceivePaymentAutoDeposit());
	        
	        // Set the approvalExpiration management value that the cassette supports
	        if (cassette.isApprovalExpirationSupported()) {
	            fac.setSupportApprovalExpiration(true);
	        } else {
	            fac.setSupportApprovalExpiration(false);
	        }
	        
	        // Set the values retrieved from the database
	        fac.setApprovalExpiration(ac.getApprovalExpiration());
	               
	        // Uses the same three-part AdminObjectKey as obtainObject. A later row with an equal
	        // key replaces the earlier entry.
	        accountCollection.put(new AdminObjectKey(
	            fac.getCassetteName(), fac.getMerchantNumber(), fac.getAccountNumber()), fac);

	        // The exit trace is written only on the loadable path. A skipped row returns without
	        // one.
	        if (Trace.isAnyoneTracing())
	            Trace.traceFunctionExit(
	                "MPF",
	                "FrameworkAccountAdmin.retrieveObject");
        } else {
        	// The null result tells retrieveAllRecords not to call initializeCommon for this row.
        	fac = null;
        }
        
        return fac;
    }


    /**
     * Validate admin request for add/update/delete.
     * @param req AdminRequest
     * @param accountNum Account number
     * @param isNew True if call if from CreateObject
     * @exception ETillAbortOperation if any validation errors
     */
    private static void validateRequest(
        AdminRequest req,
        String accountNum,
        boolean isNew)
    throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.validateRequest");

        // The checks run in a fixed order: cassette, merchant, payment system, then whether the
        // account exists. The first failure logs a message and throws, so later checks never run.
        Vector mmsValues = null;

        // validate cassette object
        if (req.getCassette() == null) {
            // A missing cassette logs message 0502 with the inserts "Account" and "Cassette" and
            // aborts with primary 2, secondary 601.
            mmsValues = new Vector();
            mmsValues.addElement("Account");
            mmsValues.addElement("Cassette");
            ErrorLog.log("PMFramework", "0502", mmsValues);
            throw new ETillAbortOperation((short) 2, (short) 601);
        }

        // validate merchant object
        if (req.getMerchant() == null) {
            // A missing merchant logs the same message with "Merchant" and aborts with primary 2,
            // secondary 602.
            mmsValues = new Vector();
            mmsValues.addElement("Account");
            mmsValues.addElement("Merchant");
            ErrorLog.log("PMFramework", "0502", mmsValues);
            throw new ETillAbortOperation((short) 2, (short) 602);
        }
        
        // Dereferencing is possible here only because both null checks above have passed.
        String cassetteName = req.getCassette().getCassetteName();
        String merchantNumber = req.getMerchant().getMerchantNumber();

        // validate payment system
        FrameworkPaySystemAdmin paySystemAdmin =
            FrameworkPaySystemAdmin.obtainObject(cassetteName, merchantNumber);
        // An account can be created, changed or deleted only when a payment system already exists
        // for the same cassette and merchant. Otherwise the request aborts with primary 2,
        // secondary 603.
        if (paySystemAdmin == null) {
            mmsValues = new Vector();
            mmsValues.addElement("Account");
            mmsValues.addElement("PaySystem");
            ErrorLog.log("PMFramework", "0502", mmsValues);
            throw new ETillAbortOperation((short) 2, (short) 603);
        }

        // validate unique account if called from create
        FrameworkAccountAdmin accountAdmin =
            FrameworkAccountAdmin.obtainObject(cassetteName, merchantNumber, accountNum);
        // On create, an existing key is a duplicate and aborts with primary 8. On update or
        // delete, a missing key aborts with primary 2. Both use secondary 604 but log different
        // messages (0500 and 0501).
        if (isNew && accountAdmin != null) {
            mmsValues = new Vector();
            mmsValues.addElement("CreateAccount");
            mmsValues.addElement("Account");
            ErrorLog.log("PMFramework", "0500", mmsValues);
            throw new ETillAbortOperation((short) 8, (short) 604);
        }
        // validate that account exists if called from update/delete
        else if (!isNew && accountAdmin == null) {
            mmsValues = new Vector();
            mmsValues.addElement("ModifyAccount or DeleteAccount");
            mmsValues.addElement("modify or delete");
            mmsValues.addElement("Account");
            ErrorLog.log("PMFramework", "0501", mmsValues);
            throw new ETillAbortOperation((short) 2, (short) 604);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.validateRequest");
    }


    /**
     * Create a new instance of the account.
     * @param req Admin request
     * @return rc Return code for this operation
     * @exception ETillAbortOperation if any validation errors
     */
    public static ReturnCodeStructure createObject(AdminRequest req)
      throws ETillAbortOperation {
 
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.createObject");

        // Starts as (0,0). The method returns it unchanged when every step succeeds, and replaces
        // it only on a flag conflict or a caught ETillAbortOperation.
        ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);
        
        // Each value comes from the request by keyword and is cast to its expected type. Any value
        // may be null when the request omits it, and the code below treats null as "not given".
        String accountNumber = (String) req.getValue("ACCOUNTNUMBER");
        String accountTitle = (String) req.getValue("ACCOUNTTITLE");
        String financialInstitution =
            (String) req.getValue("FINANCIALINSTITUTION");
        Boolean enabled = (Boolean) req.getValue("ENABLED");
        Integer apAutoApprove = (Integer) req.getValue("APAPPROVEFLAG");
        Boolean apAutoDeposit = (Boolean) req.getValue("APDEPOSITFLAG");
        Integer rpAutoApprove = (Integer) req.getValue("RPAPPROVEFLAG");
        Boolean rpAutoDeposit = (Boolean) req.getValue("RPDEPOSITFLAG");
        Integer approvalExpiration = (Integer) req.getValue("APPROVALEXPIRATION");

        // approveFlag must be set to true if deposit is set to true
        if (apAutoApprove == null || (apAutoApprove != null && apAutoApprove.intValue() == 0)) {
            // Auto deposit without auto approve is rejected. For example, APAPPROVEFLAG 0 or
            // absent with APDEPOSITFLAG true gives (32,174). If the receive-payment pair also
            // conflicts, the check below overwrites this, so (32,176) is what gets returned.
            if (apAutoDeposit != null && apAutoDeposit.booleanValue() == true) {
                rc = new ReturnCodeStructure((short) 32, (short) 174);
            }
        }
        if (rpAutoApprove == null || (rpAutoApprove != null && rpAutoApprove.intValue() == 0)) {
            if (rpAutoDeposit != null && rpAutoDeposit.booleanValue() == true) {
                rc = new ReturnCodeStructure((short) 32, (short) 176);
            }
        }
        
        // Returns before validation or any change to state, so a flag conflict never builds an
        // object, touches the collection or queues anything.
        if (rc.getPrimaryRC().getReturnCode() == 32) {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit(
                    "MPF",
                    "FrameworkAccountAdmin.createObject");
            return rc;
        }

        try {
            // Validation runs before the object is built. A duplicate key or a missing cassette,
            // merchant or payment system aborts with nothing changed.
            validateRequest(req, accountNumber, true);
            validateExtension(req);

            String cassetteName = req.getCassette().getCassetteName();
            String merchantNumber = req.getMerchant().getMerchantNumber();

            // enabled may be null when the request omits ENABLED. It is passed through as is to
            // the AccountAdmin constructor.
            FrameworkAccountAdmin fac =
                new FrameworkAccountAdmin(
                    cassetteName, merchantNumber, accountNumber, enabled);

            fac.setAccountTitle(accountTitle);
            fac.setFinancialInstitution(financialInstitution);
            
            // Each requested accept-payment setting is accepted only if the cassette supports
            // accept payment. A requested approve flag the cassette cannot serve aborts with
            // (32,173), and a deposit flag with (32,174), before the account reaches the
            // collection.
            Cassette cassette = FrameworkSupervisor.cassette(cassetteName);
            if (apAutoApprove != null) {
            	if (cassette.isAcceptPaymentSupported()) {
            		fac.setAcceptPaymentAutoApprove(apAutoApprove.shortValue());
            		fac.setSupportAcceptPayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 173);
            	}
            }
            if (apAutoDeposit != null) {
            	if (cassette.isAcceptPaymentSupported()) {
            		fac.setAcceptPaymentAutoDeposit(apAutoDeposit);
            		fac.setSupportAcceptPayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 174);
            	}
            }
            // When neither accept-payment value is given, the account defaults to approve 0 and
            // deposit false, and the support flag just copies the cassette's capability.
            if (apAutoApprove == null && apAutoDeposit == null) {
                fac.setAcceptPaymentAutoApprove((short)0);
                fac.setAcceptPaymentAutoDeposit(false);
                if (cassette.isAcceptPaymentSupported()) {
                	fac.setSupportAcceptPayment(true);
                } else {
                	fac.setSupportAcceptPayment(false);
                }
            }           

            // Same handling for receive payment, with secondary codes 175 and 176 when the
            // cassette lacks support.
            if (rpAutoApprove != null) {
            	if (cassette.isReceivePaymentSupported()) {
            		fac.setReceivePaymentAutoApprove(rpAutoApprove.shortValue());
            		fac.setSupportReceivePayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 175);
            	}
            }
            if (rpAutoDeposit != null) {
            	if (cassette.isReceivePaymentSupported()) {
            		fac.setReceivePaymentAutoDeposit(rpAutoDeposit);
            		fac.setSupportReceivePayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 176);
            	}
            }
            // When neither receive-payment value is given, the defaults are approve 0 and deposit
            // false, matching the accept-payment block.
            if (rpAutoApprove == null && rpAutoDeposit == null) {
                fac.setReceivePaymentAutoApprove((short)0);
                fac.setReceivePaymentAutoDeposit(false);
                if (cassette.isReceivePaymentSupported()) {
                	fac.setSupportReceivePayment(true);
                } else {
                	fac.setSupportReceivePayment(false);
                }
            }

            // An expiration sent to a cassette without expiration support aborts with (32,177).
            // When it is absent and the cassette has no such support, neither the value nor the
            // support flag is touched.
            if (approvalExpiration != null) {
            	if (cassette.isApprovalExpirationSupported()) {
            		fac.setApprovalExpiration(approvalExpiration.intValue());
            		fac.setSupportApprovalExpiration(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 177);
            	}
            } else {
            	// In case the approval expiration is null but is supported by
                // the cassette, default the value to 0, which equates to no expiration
                if (cassette.isApprovalExpirationSupported()) {
                	fac.setApprovalExpiration(0);
                	fac.setSupportApprovalExpiration(true);
                }
            }

            // The account is put in the collection before the commit. If a later step throws, the
            // entry is removed again so no account stays in memory without a row.
            accountCollection.put(
                new AdminObjectKey(cassetteName, merchantNumber, accountNumber), fac);

            // The account is queued on the commit point from PaymentServerThread. cp.commit below
            // is what acts on that create list.
            CommitPoint cp = PaymentServerThread.getCommitPoint();
            cp.addToCreateList(fac);

            boolean committed = false;
            try {
                try {
                    // A failure reported by the extension is rethrown as ETillCassetteException.
                    // The finally block still removes the collection entry, because committed is
                    // still false.
                    processExtension(req);
                } catch (ETillAbortOperation abe) {
                    throw new ETillCassetteException();
                }

                cp.commit();
                // Set only after commit returns normally. Any exception from processExtension or
                // commit leaves it false and triggers the removal below.
                committed = true;
            } finally {
                if (!committed)
                    accountCollection.remove(
                        new AdminObjectKey(cassetteName, merchantNumber, accountNumber));
            }

            // Runs only after a successful commit, so configuration changes are applied only for
            // accounts that were committed.
            fac.processConfigurationChanges();

        } catch (ETillAbortOperation abe) {
            // Any ETillAbortOperation from validation, the capability checks or commit becomes the
            // returned code instead of propagating.
            rc = abe.getReturnCodeStructure();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.createObject");

        return rc;
    }

    /**
     * Modifies instance of an account.
     * @param req Admin request
     * @return rc Return code for this operation
     * @exception ETillAbortOperation if any validation errors
     */
    public static ReturnCodeStructure modifyObject(AdminRequest req)
      throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.modifyObject");

        // Uses the same deposit-requires-approve check as createObject, including the
        // receive-payment code (32,176) overriding (32,174) when both pairs conflict.
        ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);
        Integer apAutoApprove = (Integer) req.getValue("APAPPROVEFLAG");
        Boolean apAutoDeposit = (Boolean) req.getValue("APDEPOSITFLAG");
        Integer rpAutoApprove = (Integer) req.getValue("RPAPPROVEFLAG");
        Boolean rpAutoDeposit = (Boolean) req.getValue("RPDEPOSITFLAG");

        // approveFlag must be set to true if deposit is set to true
        if (apAutoApprove == null || (apAutoApprove != null && apAutoApprove.intValue() == 0)) {
            if (apAutoDeposit != null && apAutoDeposit.booleanValue() == true) {
                rc = new ReturnCodeStructure((short) 32, (short) 174);
            }
        }
        if (rpAutoApprove == null || (rpAutoApprove != null && rpAutoApprove.intValue() == 0)) {
            if (rpAutoDeposit != null && rpAutoDeposit.booleanValue() == true) {
                rc = new ReturnCodeStructure((short) 32, (short) 176);
            }
        }
        
        // Returns the conflict code before the account is looked up or changed.
        if (rc.getPrimaryRC().getReturnCode() == 32) {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit(
                    "MPF",
                    "FrameworkAccountAdmin.modifyObject");
            return rc;
        }

        try {
            String accountNumber = (String)req.getValue("ACCOUNTNUMBER");

            // Passing false requires the account to exist, so obtainObject below returns a
            // non-null account.
            validateRequest(req, accountNumber, false);
            validateExtension(req);

            String cassetteName = req.getCassette().getCassetteName();
            String merchantNumber = req.getMerchant().getMerchantNumber();

            FrameworkAccountAdmin fac =
                obtainObject(cassetteName, merchantNumber, accountNumber);

            // The two-argument getValue falls back to the current title when the request leaves it
            // out, so omitted titles keep their values.
            String accountTitle = (String)req.getValue("ACCOUNTTITLE",
              fac.getAccountTitle());
            String financialInstitution =
                (String)req.getValue("FINANCIALINSTITUTION",
                  fac.getFinancialInstitutionTitle());
            // Unlike createObject, modify never turns an absent flag into a default. Only the
            // values given are applied.
            Boolean enabled = (Boolean) req.getValue("ENABLED");
            Integer approvalExpiration = (Integer) req.getValue("APPROVALEXPIRATION");

            fac.setAccountTitle(accountTitle);
            fac.setFinancialInstitution(financialInstitution);
            
            Cassette cassette = FrameworkSupervisor.cassette(cassetteName);
            if (apAutoApprove != null) {
            	if (cassette.isAcceptPaymentSupported()) {
            		fac.setAcceptPaymentAutoApprove(apAutoApprove.shortValue());
                    fac.setSupportAcceptPayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 173);
            	}
            }
            if (apAutoDeposit != null) {
            	if (cassette.isAcceptPaymentSupported()) {
            		fac.setAcceptPaymentAutoDeposit(apAutoDeposit);
            		fac.setSupportAcceptPayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 174);
            	}
            }
            // With neither accept-payment value given, the stored approve and deposit settings
            // stay as they were. Only the support flag is refreshed from the cassette.
            if (apAutoApprove == null && apAutoDeposit == null) {
                if (cassette.isAcceptPaymentSupported()) {
                	fac.setSupportAcceptPayment(true);
                } else {
                	fac.setSupportAcceptPayment(false);
                }
            }           

            if (rpAutoApprove != null) {
            	if (cassette.isReceivePaymentSupported()) {
            		fac.setReceivePaymentAutoApprove(rpAutoApprove.shortValue());
            		fac.setSupportReceivePayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 175);
            	}
            }
            if (rpAutoDeposit != null) {
            	if (cassette.isReceivePaymentSupported()) {
            		fac.setReceivePaymentAutoDeposit(rpAutoDeposit);
            		fac.setSupportReceivePayment(true);
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 176);
            	}
            }
            // Same rule for receive payment: omitted values stay, and only the support flag
            // follows the cassette.
            if (rpAutoApprove == null && rpAutoDeposit == null) {
                if (cassette.isReceivePaymentSupported()) {
                	fac.setSupportReceivePayment(true);
                } else {
                	fac.setSupportReceivePayment(false);
                }
            }

            // An absent expiration leaves the current value. A given one on a cassette without
            // support aborts with (32,177).
            if (approvalExpiration != null) {
            	if (cassette.isApprovalExpirationSupported()) {
            		fac.setApprovalExpiration(approvalExpiration.intValue());
            	} else {
                    throw new ETillAbortOperation((short) 32, (short) 177);
            	}
            }

            // Only change flag if set
            if (enabled != null) {
                // Enabled changes only when the request carries ENABLED. Otherwise the current
                // state stays.
                fac.setEnabled(enabled.booleanValue());
            }

            CommitPoint cp = PaymentServerThread.getCommitPoint();
            // Queued for update, then written when cp.commit runs after the extension has
            // processed the request.
            cp.addToUpdateList(fac);

            try {
                processExtension(req);
            } catch (ETillAbortOperation abe) {
                throw abe;
            }
            cp.commit();

            // Runs only after the commit succeeds, as in createObject.
            fac.processConfigurationChanges();

        } catch (ETillAbortOperation abe) {
            rc = abe.getReturnCodeStructure();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.modifyObject");

        return rc;
    }

    /**
     * Deletes an instance of the account.
     * @param req Admin request
     * @param accountNumber account number
     * @return ReturnCodeStructure
     */
    public static ReturnCodeStructure deleteObject(AdminRequest req, String accountNumber)
      throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.deleteObject");

        ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);

        try {
            // Passing false requires the account to exist, so the obtainObject result below is
            // used without a null check.
            validateRequest(req, accountNumber, false);
            validateExtension(req);

            String cassetteName = req.getCassette().getCassetteName();
            String merchantNumber = req.getMerchant().getMerchantNumber();

            FrameworkAccountAdmin fac =
                obtainObject(cassetteName, merchantNumber, accountNumber);
            // Disabling comes first, so the instance deleteObject can rely on the account no
            // longer taking new transactions.
            fac.setEnabled(false);
            // stopObject returns at once when the account is already inactive. Otherwise it marks
            // it inactive, notifies the extension and drops its pending asynchronous approvals.
            fac.stopObject();
            // Prunes orders and batches, puts this account on the commit point's delete list and
            // removes it from the collection.
            fac.deleteObject();

            CommitPoint cp = PaymentServerThread.getCommitPoint();
            // Commits the delete list filled by the instance deleteObject, which removes the
            // account's row.
            cp.commit();
        } catch (ETillAbortOperation abe) {
            rc = abe.getReturnCodeStructure();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.deleteObject");

        return rc;
    }

    /**
     * Deletes this account together with its orders and batches.
     * 
     * Assumption: Enabled set to false at this point, ie. this account would
     * not be an allowed account for a new transaction to be processed against.
     */
    public void deleteObject() {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.deleteObject");

        // This is the same commit point the static deleteObject commits after this method returns.
        CommitPoint cp = PaymentServerThread.getCommitPoint();

        try {
            // Prune the orders for this account
            try {
                // Orders for this account are found by a query on ETORDER. A failure to prune
                // stops the whole deletion with ETillFrameworkException.
                Supervisor.pruneOrders(merchantNumber, retrieveAccountOrders());
            } catch (ETillAbortOperation e) {
                // throw exception to stop operation
                throw new ETillFrameworkException("Problems pruning orders!");
            }

            // Remove the batches for this account and delete them
            // through a separate commit point.
            Enumeration batches = retrieveAccountBatches();
            // Batch deletions go through their own commit point, separate from the one that holds
            // the account deletion.
            CommitPoint pruneBatchesCommitPoint = new CommitPoint();
            Batch b;
            int totalCount = 0;

            try
            {
                while (batches.hasMoreElements())
                {
                    b =
                        Supervisor.retrieveBatch(
                            merchantNumber,
                            (String) batches.nextElement());
                    // A batch number found in the table whose batch cannot be retrieved aborts the
                    // deletion.
                    if (b == null)
                        throw new ETillCassetteException();

                    // Each batch is removed through the Supervisor and also queued for deletion on
                    // the separate commit point.
                    Supervisor.removeBatch(b);
                    pruneBatchesCommitPoint.addToDeleteList(b);
                    if (totalCount % 10 == 0)
                    {
                        totalCount = 0;
                        pruneBatchesCommitPoint.commit();
                    }
                }
            } finally
            {
                // The finally block commits whatever batch deletions are still queued, even when
                // the loop exits with an exception.
                pruneBatchesCommitPoint.commit();
            }

            // Add this account object to the delete list for the
            // commit point.
            cp.addToDeleteList(this);

            // Notify the extension of the account deletion
            ParameterTable endpointTags = new ParameterTable();
            // The merchant and account numbers go to the extension as endpoint tags, so it can
            // identify which account is being deleted.
            endpointTags.put("MERCHANTNUMBER", merchantNumber);
            endpointTags.put("ACCOUNTNUMBER", accountNumber);
            // Built with request code 1261, this account's cassette and merchant, and null as the
            // last argument. startObject and stopObject build the same shape of request with their
            // own codes.
            AdminRequest req = new AdminRequest(
                1261,
                cassetteName,
                merchantNumber,
                endpointTags,
                null);
            try {
                processExtension(req);
            } catch (ETillAbortOperation e) {
                throw new ETillCassetteException();
            }

            // Remove the account object from the collection
            accountCollection.remove(
                new AdminObjectKey(
                    cassetteName,
                    merchantNumber,
                    accountNumber));

        } catch (ETillAbortOperation e) {
            // Any ETillAbortOperation in the steps above ends the deletion as
            // ETillFrameworkException, so a failure skips the collection removal.
            throw new ETillFrameworkException();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.deleteObject");
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String sqlLiteral(String value) {
        // Null stays null. Otherwise each single quote becomes two, so "a'b" becomes "a''b" inside
        // the quoted literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Retrieves all orders in the database for this account
     * @return Enumeration of orders
     */
    private Enumeration retrieveAccountOrders() {
        String query, table = "ETORDER";

        // The filter values are spliced into the SQL text through sqlLiteral. The account's
        // merchant number is compared with the MERCHANTNAME column.
        query =
            "SELECT " + "ORDERNUMBER" +
            " FROM " + ETillArchive.geteTillDatabaseOwner() + "." + table +
            " WHERE " + "PAYMENTTYPE" +
            " = '" + sqlLiteral(cassetteName) + "'"
            + " AND " + "MERCHANTNAME" + " = '" + sqlLiteral(merchantNumber) + "'"
            + " AND " + "ACCOUNTNUMBER" + " = '" + sqlLiteral(accountNumber) + "'";

        // Returns only the ORDERNUMBER values, as strings, in the order the database returns them.
        return retrieveAccountObjects(query, table, "ORDERNUMBER");
    }
    
    /**
     * Retrieves all batches in the database for this account
     * @return Enumeration of batches
     */
    private Enumeration retrieveAccountBatches() {
        String query, table = "ETBATCH";
        
        // Same three-column filter as retrieveAccountOrders, but on ETBATCH. The BATCHNUMBER
        // values are returned.
        query =
            "SELECT " + "BATCHNUMBER" +
            " FROM " + ETillArchive.geteTillDatabaseOwner() + "." + table +
            " WHERE " + "PAYMENTTYPE" +
            " = '" + sqlLiteral(cassetteName) + "'"
            + " AND " + "MERCHANTNAME" + " = '" + sqlLiteral(merchantNumber) + "'"
            + " AND " + "ACCOUNTNUMBER" + " = '" + sqlLiteral(accountNumber) + "'";
            
        return retrieveAccountObjects(query, table, "BATCHNUMBER");
    }
    
    /**
     * Retrieves all records from the specified table with specified
     * query, and returns an enumeration of the query column values.
     * @param query The SQL query to retrieve records from
     * @param table The database table name
     * @param columnName The column name for the column in the query
     * who's values are being retrieved
     * @return Enumeration of objects
     */
    private Enumeration retrieveAccountObjects(String query,
                                               String table,
                                               String columnName) {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.retrieveAccountOrders");

        Vector objectVector = new Vector();
        ResultSet rs;

        // A new archive object is made for each call. endQuery in the finally block closes its
        // query whatever the outcome.
        ETillArchive db = new ETillArchive();

        try {
            // Query the specified table in the database
            rs = db.beginQuery(query);
            
            // Every row adds one string, so an empty result gives an empty enumeration, never
            // null.
            while (rs.next()) {
                objectVector.addElement(new String(rs.getString(columnName)));
            }
        } catch (SQLException se) {
            ErrorLog.logError(
                "PMFramework",
                "0469",
                se,
                table,
                se.toString());
            // A read failure is logged with message 0469, naming the table, and rethrown as
            // ETillFrameworkException.
            throw new ETillFrameworkException("SQL exception while reading " + table, 0);
        } finally {
            try {
                // endQuery always runs. If it throws, ETillCassetteException is raised, which
                // under Java's finally rules replaces any exception already leaving the try block.
                db.endQuery();
            } catch (Exception e) {
                ErrorLog.logError(
                    "PMFramework",
                    "0469",
                    e,
                    table,
                    e.toString());
                throw new ETillCassetteException("SQL exception while reading " + table, 0);
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceDebug(
                "MPF",
                "Number of relevant orders for deleting: " + objectVector.size());

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.retrieveAccountOrders");

        // The enumeration is taken from a vector filled entirely above, so callers get a snapshot
        // of the query result.
        return objectVector.elements();
    }

    /**
     * Changes the state of the account to active if it is enabled
     * and its payment system is active.
     * @throws ETillAbortOperation
     */
    public void startObject() throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.startObject");

        // Both references are looked up again on each call, so a start uses the current cassette
        // and payment system entries.
        cassette = FrameworkCassetteAdmin.obtainObject(cassetteName);
        paymentSystem = FrameworkPaySystemAdmin.obtainObject(cassetteName, merchantNumber);
        
        if (Trace.isAnyoneTracing())
            Trace.traceDebug(
                "MPF",
                    "Cassette=" + cassetteName +
                    " Enabled=" + getEnabled() +
                    " PaymentSystem=" + paymentSystem);
        
        if (Trace.isAnyoneTracing())
            if (paymentSystem != null) {
                Trace.traceDebug(
                    "MPF",
                    "paymentSystem.getActive=" + paymentSystem.getActive());
            }

        // Enter the start process for all accounts
        if (getEnabled() && paymentSystem != null && paymentSystem.getActive()) {
            // Starts only when the account is enabled and its payment system exists and is active.
            // Pending is cleared and active set before the extension is notified.
            setPending(false);
            setActive(true);

            // Process that accounts start extension
            ParameterTable endpointTags = new ParameterTable();
            endpointTags.put("MERCHANTNUMBER", merchantNumber);
            endpointTags.put("ACCOUNTNUMBER", accountNumber);
            // Request code 1273 carries this account's endpoint tags to the cassette extension.
            AdminRequest req = new AdminRequest(
                1273,
                cassetteName,
                merchantNumber,
                endpointTags,
                null);
            // An ETillAbortOperation from the extension propagates out of startObject. By then the
            // account is already marked active, and nothing has been queued on the commit point.
            processExtension(req);
            
            // Start asynchronous approvals
            processAsynchronousApprove();

            // Only queues the update. The caller's commit point must be committed for the new
            // state to reach the database.
            PaymentServerThread.getCommitPoint().addToUpdateList(this);

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit(
                    "MPF",
                    "FrameworkAccountAdmin.startObject");
        } else {
            // Nothing changes and nothing is queued when the start conditions are not met.
            return; // can't start now
        }
    }

    /**
     * Schedule any asynchronous work that is required for this object
     */
    private void processAsynchronousApprove()
      throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.processAsynchronousApprove");
                
        FrameworkOrder frameworkOrder = null;
        // Selects only orders that match the filter in retrieveAccountOrdersWithAsynAppRequired.
        // stopObject uses that same filter to remove the work items again.
        Enumeration orders = retrieveAccountOrdersWithAsynAppRequired();
        String orderNumber = null;

        if (orders != null) {
            // Perform pending accept services via asynchronous approvals
            while (orders.hasMoreElements()) {
                orderNumber = (String)orders.nextElement();
                // Each order number is loaded through FrameworkSupervisor, and the result is used
                // without a null check.
                frameworkOrder = FrameworkSupervisor.retrieveOrder(merchantNumber,
                  orderNumber, true);
                // Each order is rescheduled with the cassette named by its payment system, plus
                // the framework keywords and protocol data from its stored request object.
                FrameworkSupervisor.scheduleAsynchronousApprove(
                  frameworkOrder,
                  Supervisor.getCassette(frameworkOrder.getPaymentSystemName()),
                  frameworkOrder.getOrderRequestObject().getFrameworkKeywords(),
                  frameworkOrder.getOrderRequestObject().getProtocolData());
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.processAsynchronousApprove");

    }

    /**
     * Retrieves all orders in the database requiring asynchronous approval
     * for this account
     * @return Enumeration of orders
     */
    private Enumeration retrieveAccountOrdersWithAsynAppRequired() {
        String query, table = "ETORDER";

        // Adds three conditions to the account filter: a non-null PRPERSISTFDSKEY, INTERNAL1 equal
        // to 2, and CURRENTSTATE equal to 1 or 2.
        query =
            "SELECT " + "ORDERNUMBER" +
            " FROM " + ETillArchive.geteTillDatabaseOwner() + "." + table +
            " WHERE " + "PAYMENTTYPE" +
            " = '" + sqlLiteral(cassetteName) + "'"
            + " AND " + "MERCHANTNAME" + " = '" + sqlLiteral(merchantNumber) + "'"
            + " AND " + "ACCOUNTNUMBER" + " = '" + sqlLiteral(accountNumber) + "'"
            + " AND " + "PRPERSISTFDSKEY" + " IS NOT NULL"
            + "  AND " + "INTERNAL1" + " = "
            + 2
            + "  AND (" + "CURRENTSTATE" + " = "
            + 1 + " OR "
            + "CURRENTSTATE" + " = " 
            + 2 + ")";

        return retrieveAccountObjects(query, table, "ORDERNUMBER");
    }

    /**
     * Changes the state of the Account to inactive
     * @throws ETillAbortOperation
     */
    public void stopObject() throws ETillAbortOperation {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.stopObject");
                
        // Stopping an inactive account is a no-op, so the static deleteObject can call this
        // whatever the current state.
        if (!getActive()) {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit(
                    "MPF",
                    "FrameworkAccountAdmin.stopObject");
            return;
        }

        // Active is cleared before the extension is notified, and this account is queued for
        // update only after the waiting work items are dropped.
        setActive(false);

        // Process that accounts stop extension
        ParameterTable endpointTags = new ParameterTable();
        endpointTags.put("MERCHANTNUMBER", merchantNumber);
        endpointTags.put("ACCOUNTNUMBER", accountNumber);
        // Request code 1276 carries this account's endpoint tags to the cassette extension.
        AdminRequest req = new AdminRequest(
            1276,
            cassetteName,
            merchantNumber,
            endpointTags,
            null);
        processExtension(req);
        
        // Need to remove any asynchronous approvals waiting for
        // this account to be returned.
        Enumeration orders = retrieveAccountOrdersWithAsynAppRequired();
        // Removes the asynchronous approval work items for exactly the orders that startObject
        // would have scheduled.
        FrameworkSupervisor.removeAsynchronousApproveWorkItems(merchantNumber, orders);

        // Only queues the update, which a later commit on this commit point writes.
        PaymentServerThread.getCommitPoint().addToUpdateList(this);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.stopObject");
    }

    /* 
     * Inserts the database record for this account
     */
    public void createRecord(Connection conn) throws ETillAbortOperation {

    	if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.createRecord");

        try {
            PreparedStatement insertStmt = conn.prepareStatement(sqlCreate);

            // pos follows the placeholder order in sqlCreate: 1 to 3 for the key, 4 and 5 for the
            // titles. setCommonDatabaseFields must return the position of the GROWTH1 placeholder,
            // followed by GROWTH2.
            int pos = 1;
            insertStmt.clearParameters();

            // CASSETTENAME
            insertStmt.setString(pos++, cassetteName);

            // MERCHANTNUMBER
            insertStmt.setString(pos++, merchantNumber);

            // ACCOUNTNUMBER
            insertStmt.setString(pos++, accountNumber);

            // ACCOUNTTITLE
            ETillArchive.addUTF8String(accountTitle, insertStmt, pos++);
            
            // FITITLE
            ETillArchive.addUTF8String(financialInstitutionTitle, insertStmt, pos++);

            // common inserts
            pos = setCommonDatabaseFields(conn, insertStmt, pos);

            // GROWTH1 flags
            int flags = 0;
            // GROWTH1 packs the flags into bits. For example, accept approve 1 with deposit true,
            // receive approve 2 with deposit false, and both kinds of support give
            // 0x01|0x02|0x20|0x40|0x80, which is 227. An approve value other than 1 or 2 sets no
            // bit.
            if (acceptPaymentAutoApprove == 1) {
                flags = flags | 0x01;
            }
            flags = getAcceptPaymentAutoDeposit() ? flags | 0x02 : flags;
            if (receivePaymentAutoApprove == 1) {
                flags = flags | 0x04;
            }
            flags = getReceivePaymentAutoDeposit() ? flags | 0x08 : flags;
            if (acceptPaymentAutoApprove == 2) {
                flags = flags | 0x10;
            }
            if (receivePaymentAutoApprove == 2) {
                flags = flags | 0x20;
            }
            flags = supportAcceptPayment ? flags | 0x40 : flags;
            flags = supportReceivePayment ? flags | 0x80 : flags;
            insertStmt.setInt(pos++, flags);

            // GROWTH2 approval expiration
            if (getSupportApprovalExpiration()) {
                // GROWTH2 stores the expiration only when the account supports it. Otherwise the
                // column gets SQL NULL.
                insertStmt.setInt(pos++, approvalExpiration);
            } else {
                insertStmt.setNull(pos++, java.sql.Types.INTEGER);
            }

            insertStmt.executeUpdate();
            insertStmt.close();
        } catch (SQLException e) {
            // Any SQL failure becomes ETillAbortOperation with primary 14 and secondary 0.
            throw new ETillAbortOperation((short) 14, (short) 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.createRecord");

    }

    /* 
     * Updates the database record for this account
     */
     public void updateRecord(Connection conn) throws ETillAbortOperation {

    	if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.updateRecord");

        try {
            // The bind order follows sqlUpdate: the SET values first, then the three key columns
            // of the WHERE clause.
            PreparedStatement updateStmt = conn.prepareStatement(sqlUpdate);

            updateStmt.clearParameters();
            int pos = 1;

            // ACCOUNTTITLE =?
            ETillArchive.addUTF8String(getAccountTitle(), updateStmt, pos++);
            
            // FITITLE =?
            ETillArchive.addUTF8String(getFinancialInstitutionTitle(), updateStmt, pos++);

            // ENABLED, ACTIVE, VALID, PENDING, MESSAGESKEY
            // common inserts
            pos = setCommonDatabaseFields(conn, updateStmt, pos);

            // GROWTH1 =? flags
            int flags = 0;
            // Uses the same GROWTH1 bit layout as createRecord. Both must change together, or
            // stored flags would be read back differently.
            if (acceptPaymentAutoApprove == 1) {
                flags = flags | 0x01;
            }
            flags = getAcceptPaymentAutoDeposit() ? flags | 0x02 : flags;
            if (receivePaymentAutoApprove == 1) {
                flags = flags | 0x04;
            }
            flags = getReceivePaymentAutoDeposit() ? flags | 0x08 : flags;
            if (acceptPaymentAutoApprove == 2) {
                flags = flags | 0x10;
            }
            if (receivePaymentAutoApprove == 2) {
                flags = flags | 0x20;
            }
            flags = supportAcceptPayment ? flags | 0x40 : flags;
            flags = supportReceivePayment ? flags | 0x80 : flags;
            updateStmt.setInt(pos++, flags);

            // GROWTH2 =? approval expiration
            if (getSupportApprovalExpiration()) {
                // GROWTH2 follows the same rule as in createRecord: the value when supported, NULL
                // otherwise.
                updateStmt.setInt(pos++, approvalExpiration);
            } else {
                updateStmt.setNull(pos++, java.sql.Types.INTEGER);
            }

            // WHERE
            // CASSETTENAME=?
            updateStmt.setString(pos++, getCassetteName());

            // MERCHANTNUMBER=?
            updateStmt.setString(pos++, getMerchantNumber());

            // ACCOUNTNUMBER=?
            updateStmt.setString(pos++, getAccountNumber());

            // executeUpdate's row count is ignored, so a key that matches no row finishes without
            // error.
            updateStmt.executeUpdate();
            updateStmt.close();
        } catch (SQLException e) {
            // SQL failures map to the same (14,0) abort as createRecord.
            throw new ETillAbortOperation((short) 14, (short) 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.updateRecord");
     }

    /* 
     * Deletes the database record for this account
     */
     public void deleteRecord(Connection conn) throws ETillAbortOperation {

    	if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.deleteRecord");

        try {
            PreparedStatement deleteStmt = conn.prepareStatement(sqlDelete);

            deleteStmt.clearParameters();
            int pos = 1;

            // The key parts are bound in the order of sqlDelete's WHERE clause: cassette name,
            // merchant number, account number.
            deleteStmt.setString(pos++, getCassetteName());
            deleteStmt.setString(pos++, getMerchantNumber());
            deleteStmt.setString(pos++, getAccountNumber());

            deleteStmt.executeUpdate();
            deleteStmt.close();
        } catch (SQLException e) {
            // SQL failures map to the same (14,0) abort as the other record writers.
            throw new ETillAbortOperation((short) 14, (short) 0);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkAccountAdmin.deleteRecord");

     }

    public void setAccountTitle(String accTitle) {
        accountTitle = accTitle;
    }

    public void setFinancialInstitution(String finInsTitle) {
        financialInstitutionTitle = finInsTitle;
    }


    /* 
     * Returns the collection of all accounts
     */
    public static Hashtable getAllAccounts() {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkAccountAdmin.getAllAccounts");
    
        if  (AccountAdmin.initialized != initialized) {
            throw new ETillCassetteException();
        }
        if  (AccountAdmin.initialized != initialized) {
            throw new ETillCassetteException();
        } 
        
        // Like obtainObject, this throws until initializeClass has completed.
        if (!initialized)
            throw new ETillCassetteException();
        else {
        	if (Trace.isAnyoneTracing())
            	Trace.traceDebug(
                	"MPF",
                	"accountCollection.size=" + accountCollection.size());
              	
    	    if (Trace.isAnyoneTracing())
            	Trace.traceDebug(
                		"MPF",
                		"accountCollection"+ accountCollection.toString());

	        if (Trace.isAnyoneTracing())
            	Trace.traceFunctionExit(
                		"MPF",
                		"FrameworkAccountAdmin.getAllAccounts");
            // The shared collection itself is returned, not a copy, so callers see later additions
            // and removals, and changes they make affect every lookup.
            return accountCollection;
        }
    }


}
