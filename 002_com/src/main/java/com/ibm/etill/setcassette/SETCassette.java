/*
 * Runs one SET payment-protocol cassette: it reads and checks its configuration tables, starts the
 * native SET facade, checks merchant certificates, builds one SETMerchant per configured SET
 * merchant and opens two server com points for incoming cardholder messages. Incoming protocol
 * messages are read and decoded by decode into SETDecodeParms, and service routes them to the
 * owning order or, for unknown orders, answers with a PRes or an error PDU. API requests go
 * through validInput and then to the order, a batch, the certificate admin commands or the trace
 * switches. initializeCassette runs verifyHostName and initSETFacade before anything that uses
 * setFacade, and start runs the static startCassette at most once until shutdown clears the static
 * cassetteStarted flag. Composed PRes PDUs are kept in a cache keyed by order number, which a
 * self-rescheduling timer item prunes every five minutes.
 */
package com.ibm.etill.setcassette;

import com.ibm.etill.ETill;
import com.ibm.etill.cassette.APIRequest;
import com.ibm.etill.cassette.APIResponse;
import com.ibm.etill.cassette.BatchRequest;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.CassetteOrder;
import com.ibm.etill.cassette.CassetteRequest;
import com.ibm.etill.cassette.CassetteResponse;
import com.ibm.etill.cassette.CassetteTransaction;
import com.ibm.etill.cassette.OrderRequest;
import com.ibm.etill.cassette.PaymentTransactionRequest;
import com.ibm.etill.cassette.ProtocolRequest;
import com.ibm.etill.cassette.TraceRequest;
import com.ibm.etill.config.ConstPaymentSystemProfile;
import com.ibm.etill.config.ETillProfile;
import com.ibm.etill.config.PaymentSystemProfile;
import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.io.ServerSocketComPoint;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Account;
import com.ibm.etill.payapi.Batch;
import com.ibm.etill.payapi.BatchKey;
import com.ibm.etill.payapi.Credit;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Payment;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.acquirer.AcquirerOperation;
import com.ibm.etill.setcassette.acquirer.AcquirerPendingWorkItem;
import com.ibm.etill.setcassette.acquirer.SETAcquirer;
import com.ibm.etill.setcassette.comm.SETPayInitServerComPoint;
import com.ibm.etill.setcassette.comm.SETPayInitServerDataStream;
import com.ibm.etill.setcassette.config.AcquirerOffDaysProfile;
import com.ibm.etill.setcassette.config.AcquirerProfile;
import com.ibm.etill.setcassette.config.BrandProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.config.SETProfile;
import com.ibm.etill.setcassette.extensions.GenericSETNegotiationManager;
import com.ibm.etill.setcassette.facade.SETFacade;
import com.ibm.etill.setcassette.facade.SetInitIO;
import com.ibm.etill.setcassette.parms.CertificateItem;
import com.ibm.etill.setcassette.parms.FlushCertCacheParms;
import com.ibm.etill.setcassette.parms.PResParms;
import com.ibm.etill.setcassette.parms.PaymentAPIParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.parms.ValidateCertificateParms;
import com.ibm.etill.setcassette.transaction.DatabasePruneWorkItem;
import com.ibm.etill.setcassette.transaction.SETBatch;
import com.ibm.etill.setcassette.transaction.SETConstants;
import com.ibm.etill.setcassette.transaction.SETCredit;
import com.ibm.etill.setcassette.transaction.SETDecodeParms;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;
import com.ibm.etill.setcassette.transaction.SETPayment;
import com.ibm.etill.setcassette.transaction.SETWorkItem;
import com.ibm.etill.setcassette.userexit.UserExit;
import com.ibm.etill.supervisor.AdminTokenConstants;
import com.ibm.etill.supervisor.InvalidStateException;
import com.ibm.etill.supervisor.ServiceThread;
import com.ibm.etill.supervisor.Supervisor;
import com.ibm.etill.supervisor.TimeableTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The static fields cassetteStarted, UE and rbID are shared by every instance, while merchants,
 * comPoints, the PRes cache and setFacade belong to one instance and are handed to the platform
 * shutdown code.
 */
public final class SETCassette extends Cassette implements SETConstants, PaymentAPIConstants, AdminTokenConstants 
{ 
  /**
   * Created in initSETFacade and passed on to orders, merchants and the database prune item; the
   * calls made in decodeForParms and sendPRes hold SETFacade.SDKLock around it.
   */
  private SETFacade  setFacade; 
  /**
   * Built in initSETFacade and passed to Setinit; SetTraceOn and SetTraceOff pass the same object
   * again.
   */
  private SetInitIO initIO;

  /**
   * Pairs a composed PRes PDU with the millisecond time it was cached; prunePResCache compares
   * that time against the prune period.
   */
  private final class PResCacheItem 
  {
    private byte[] pdu;
    private long   time;

    PResCacheItem (byte[] pdu_in)
    {
      pdu = pdu_in;
      // The time is taken at construction, so replacing an entry through addPResToCache restarts
      // its age.
      time = System.currentTimeMillis();
    }

    byte[] getPdu () {return pdu;}
    long getTime () {return time;}
  }

  /**
   * A timer work item that reschedules itself: the constructor queues it once, and each doYourWork
   * prunes and queues it again, so it runs about every five minutes until delete sets the flag
   * that stops the chain.
   */
  private final class PResCachePruneWorkItem implements SETWorkItem
  {
    /**
     * Used both as the rescheduling delay and as the maximum age passed to prunePResCache, so each
     * run drops entries older than one period.
     */
    private final long PRUNEFREQUENCY = 300000;  // 5 minutes in milliseconds
    private boolean deleted = false;
    private String paymentSystemName = "SET";

    public PResCachePruneWorkItem()
    {
      // Queueing from the constructor means that building a SETCassette starts the prune chain, so
      // the till timer thread must already be reachable at that point.
      queueThisItem();
    }

    private void queueThisItem()
    {
      // Example: at time 1,000,000 the item is due at 1,300,000.
      long timeToExecute = System.currentTimeMillis() + PRUNEFREQUENCY;
      ETill.tillTimerThread().addItemToList
                             (new TimeableTransaction (this, timeToExecute));
      if (Trace.tracing())
        Trace.trace ("A PResCachePruneWorkItem has been queued");
    }
    public void doYourWork()
    {
      // Checked first, so a deleted item neither prunes nor requeues itself, which ends the chain
      // after delete.
      if (isDeleted())
        return;
      prunePResCache (PRUNEFREQUENCY);
      // Requeued after pruning, so the next run is due one full period after this run, not after
      // the previous due time.
      queueThisItem();
      if (Trace.tracing())
        Trace.trace ("PResCache has been pruned");
    }
    public void delete () 
    {
      deleted = true;
    }

    public boolean isDeleted ()
    {
      return deleted;
    }
    public String getPaymentSystemName ()
    {
      return paymentSystemName;
    }

  }

  //*********************************************************************

  private  static String Copyright () {
       return " (c) Copyright Example Corporation 1997, 1998.";  
  }

  /**
   * Maps merchant name to SETMerchant; filled only in initializeCassette, and the keys are the
   * exact names from the payment system profile rows.
   */
  private Hashtable merchants = new Hashtable ();
  /**
   * Return code of the latest ComposePRes call, written inside the SDK lock in sendPRes and read
   * after the lock is released.
   */
  private int FRC;
  /**
   * Appended to the SDK trace path in initSETFacade when the path does not already end with it.
   */
  private static String fileSeparator = 
          System.getProperty ("file.separator");  

  // user exit object
  public static UserExit UE = null;

  /**
   * Static guard for start; it is set after startCassette returns and cleared only when the
   * platform shutdown reports success.
   */
  private static boolean cassetteStarted = false;
  /**
   * Content length limit given to both com points built in createComPoints.
   */
  private static final int MaxContentLength = 24000;
    /**
     * Filled by createComPoints and handed to the platform shutdown code; each call adds two more
     * points to the same vector.
     */
    private Vector comPoints = new Vector();
  /**
   * Created in initializeCassette from the facade and passed to the platform shutdown.
   */
  DatabasePruneWorkItem databasepruneworkitem;
  /**
   * Created in the constructor, so it exists even before initializeCassette runs.
   */
  PResCachePruneWorkItem prescachepruneworkitem;
  /**
   * Message resource ID used in every ErrorLog call here; it stays -1 until setMessageID is
   * called.
   */
  public static int rbID = -1; 
  
  public static int getCassetteResourceID() {return rbID;}
  //
  // Values for Property Validation Return Codes
  // 
  public static final short NO_CERTS              = 1;
  /**
   * The four codes from confirmProfile that validateCertificates switches on; any other value
   * makes validateCertificates throw ETillCassetteException.
   */
  public static final short NO_SIGNATURE_CERT     = 2;
  public static final short NO_ENCRYPTION_CERT    = 3;
  public static final short CERTS_OK              = 4;

  /**
   * Only the prune item is created here; the facade, merchants and com points are set up later by
   * initializeCassette and createComPoints.
   */
  public SETCassette ()
  {
    prescachepruneworkitem = new PResCachePruneWorkItem();
  }


  /**
   * Loads the four profile tables that verifyConfig, initializeCassette and validateCertificates
   * later read through getConfigRecord, getConfigRecords and lookupWithMerchant.
   */
  public void readCassetteConfig () throws ETillAbortOperation
  {
    SETProfile.retrieveConfigRecords();
    AcquirerProfile.retrieveConfigRecords();
    AcquirerOffDaysProfile.retrieveConfigRecords();
    BrandProfile.retrieveConfigRecords();
  }

  /**
   * Each check logs its message and throws ETillAbortOperation with codes 15 and 0; the last step
   * deletes SET merchants that have no brand rows instead of failing.
   */
  public void verifyConfig () throws ETillAbortOperation
  {
     SETProfile cassetteProfile = SETProfile.getConfigRecord();

     // os.arch and os.name are compared as exact strings in the ODBC platform checks below.
     String platform = System.getProperty ("os.arch"); 
     String os = System.getProperty ("os.name");
     
     PlatformCode myPlatform = PlatformCode.getMyPlatform();     
     // Verify database types in SETProfile are supported by SETCassette.
     String dbType = cassetteProfile.getSETDBTYPE();
     //The database type must be either ODBC or flatfile.  It is case-insensitive
     if (dbType == null || (!dbType.equalsIgnoreCase("ODBC") &&
                            !dbType.equalsIgnoreCase("flatfile")))
     {
       // The rejected value goes into message 0433 as is, including null when no type is set.
       Vector props = new Vector();
       props.addElement(dbType);  
       ErrorLog.log (rbID, "0433", props);  
       throw new ETillAbortOperation ((short)15,(short)0);
     }
     //ODBC is only supported on OS/400, or on 390 with multiple contexts
     if (dbType.equalsIgnoreCase("ODBC") && 
          !(platform.equals("PowerPC") && os.equals("OS/400")) &&
           !(platform.equals("390") && myPlatform.myGetMultiContext())) 
     {
         // ODBC passes only on PowerPC with OS/400 or on 390 with multiple contexts; for example,
         // os.arch amd64 with ODBC fails here, while flatfile passes on any platform.
         ErrorLog.log (rbID, "0456");  
         throw new ETillAbortOperation ((short)15,(short)0);
     }
     //Verify the types for certDB
     dbType = cassetteProfile.getCertDBType();
     // The certificate database follows the same rules as the SET database, with its own message
     // 0434 for a bad type and the shared message 0456 for an unsupported platform.
     if (dbType == null || (!dbType.equalsIgnoreCase("ODBC") &&
                            !dbType.equalsIgnoreCase("flatfile")))
     {
       Vector props = new Vector();
       props.addElement(dbType);  
       ErrorLog.log (rbID, "0434", props);  
       throw new ETillAbortOperation ((short)15, (short)0);
     }
     if (dbType.equalsIgnoreCase("ODBC") && 
          !(platform.equals("PowerPC") && os.equals("OS/400")) &&
           !(platform.equals("390") && myPlatform.myGetMultiContext()))
     {
         ErrorLog.log (rbID, "0456");  
         throw new ETillAbortOperation ((short)15,(short)0);
     }

    //
    //  Verify Hardware Crypto parameters are correct
    //  Both ID and Password must be filled in if one is.
    //
    boolean cryptoID = true;
    boolean cryptoPassword = true;
    String  idString = cassetteProfile.getHardwareCryptoID();
    String  passwordString = cassetteProfile.getHardwareCryptoPassword();
    // Null and empty strings both count as absent.
    if (idString == null || idString.length() == 0)
        cryptoID = false;
    if (passwordString == null || passwordString.length() == 0)
        cryptoPassword = false;
  
    // This check and the next reject an ID without a password and a password without an ID; both
    // absent or both present pass.
    if (cryptoID == false && cryptoPassword == true)
    {
        ErrorLog.log (rbID, "0454");  
        throw new ETillAbortOperation ((short)15,(short)0);
    }
    if (cryptoID == true && cryptoPassword == false)
    {
        ErrorLog.log (rbID, "0455");  
        throw new ETillAbortOperation ((short)15, (short)0);
    }

     // Make sure that all merchants included in the PaymentSystem
     // profile table have at least one entry in the brand table.
     // If not, delete that merchant.

    Enumeration paymentSystems = null;
    
    // Walks every payment system row, but only rows whose name is exactly "SET" are checked.
    paymentSystems = PaymentSystemProfile.getConfigRecords();
    while (paymentSystems.hasMoreElements ())
    {
      ConstPaymentSystemProfile paymentSystemProfile = 
              (ConstPaymentSystemProfile)paymentSystems.nextElement();
      if (paymentSystemProfile.getPaymentSystemName().equals("SET"))
      {
        String merchantName = paymentSystemProfile.getMerchantName();
        Vector brandVector = BrandProfile.lookupWithMerchant (merchantName);
        // A null vector and an empty one are both treated as having no brands.
        if (brandVector == null || brandVector.size () <= 0)
        { // No entry in the brand table for this merchant, so delete the
          // merchant.
          Vector props = new Vector();
          props.addElement(merchantName);  
          ErrorLog.log (rbID, "0141", props);  
          // The delete key is the payment system name joined to the merchant name, for example
          // "SET" and "shop1" give "SETshop1".
          String key = paymentSystemProfile.getPaymentSystemName() + 
                                                      merchantName;
          // A failed delete aborts startup; a successful one logs 0141 above and the loop goes on
          // to the next row.
          if (!myPlatform.myDeleteMerchant(key))
            throw new ETillAbortOperation ((short)15,(short)0);
        }
      } // end if SET payment system
    } // end while (paymentSystems.hasMoreElements())
    return;
  }//end verifyConfig()
  
  /**
   * Order matters: the host name check runs before the native library is loaded, and the facade
   * must exist before validateCertificates, DatabasePruneWorkItem and the SETMerchant
   * constructors, which all use setFacade.
   */
  public void initializeCassette () throws ETillAbortOperation
  {
    verifyHostName ();
    
    initSETFacade (SETProfile.getConfigRecord().getTraceSetting(),
                     ETillProfile.getConfigRecord().getLogPath());
    // Skip the validation on z/OS
    String platform = System.getProperty ("os.arch"); 
    // When os.arch is "390" the certificate check is skipped entirely and startup goes on without
    // it.
    if (! platform.equals("390")) {  
      validateCertificates ();
    }
               
    // Sets the static UE used by code that calls user exits.
    initUserExits();
    databasepruneworkitem = DatabasePruneWorkItem.createPruneItem(setFacade);
    //Create an SET merchant for each SET merchant from the PaymentSystem table
    Enumeration e = PaymentSystemProfile.getConfigRecords ();
    // Here the payment system name is compared ignoring case, and a merchant name already in the
    // map is not created twice.
    while (e.hasMoreElements ())
    {
      ConstPaymentSystemProfile psp = 
          (ConstPaymentSystemProfile)e.nextElement();
      //Only create a Merchant if it's SET and doesn't already exist
      if (psp.getPaymentSystemName ().equalsIgnoreCase ("SET") &&   
                 lookupMerchant (psp.getMerchantName()) == null)
      {
        // The name is both the key and the constructor argument, so lookupMerchant finds the
        // merchant by that exact name.
        merchants.put (psp.getMerchantName(), 
            new SETMerchant (psp.getMerchantName(), setFacade));
      }
    }

    // Initialize each merchant.
    
    e = merchants.elements();
    // Initialization runs in a second pass, after every merchant has been created.
    while (e.hasMoreElements())
        ((SETMerchant)e.nextElement()).initialize();
                  
    if (Trace.tracing())
         Trace.trace ("SETCassette initialized.");
    
  }//end initializeCassette()
  
  /**
   * Only a null host name fails, with secondary code 1024; an empty string passes.
   */
  public static void verifyHostName() throws ETillAbortOperation
  {
      // make sure a host name has been set.
      ETillProfile eTillProfile = ETillProfile.getConfigRecord();
      if( eTillProfile.getETillHostname() == null) {
         throw new ETillAbortOperation( (short)15, (short)1024);
      }
  } //end verifyHostName()

  /**
   * ObtainCertificates fills parms.merchantCertificates, and every brand profile of every SET
   * merchant must then have both a signature and an encryption certificate or startup aborts with
   * codes 15 and 0; a nonzero rc only logs 0750 and returns, so startup goes on.
   */
  private void validateCertificates() throws ETillAbortOperation
  {
    if (Trace.tracing())
    {
      Trace.trace ("Validating certificates.");
    }
    
    ValidateCertificateParms parms = new ValidateCertificateParms ();
    // The returned rc alone decides whether the per-brand checks below run.
    int rc = setFacade.ObtainCertificates (parms);
    
      if (Trace.tracing())
      {
        Trace.trace ("ObtainCertificates returned with rc = " + rc);
      }
    
      // check the merchant brand profiles for a signature and encryption 
      // certificate
      if (rc == 0)
      {  
        // Get all Merchant Brand Profiles (MBP)
        String merchantName;
        
        Enumeration e = PaymentSystemProfile.getConfigRecords();
        while (e.hasMoreElements())
        {
          ConstPaymentSystemProfile paymentSystemProfile = 
                  (ConstPaymentSystemProfile)e.nextElement();
          if (paymentSystemProfile.getPaymentSystemName().equals("SET"))
          {
              merchantName = paymentSystemProfile.getMerchantName();
              Vector v = BrandProfile.lookupWithMerchant(merchantName);
              Enumeration mbps = v.elements();
              while (mbps.hasMoreElements()) 
              {
                BrandProfile mbp = (BrandProfile)mbps.nextElement();
                // Each brand profile is judged against the whole certificate list, so one
                // certificate can satisfy several profiles with the same brand, BIN and merchant
                // ID.
                switch (confirmProfile (mbp, parms.merchantCertificates))
                  {
                    case NO_CERTS:
                      ErrorLog.logError (rbID, "0751", null, merchantName,
                              mbp.getBrandID());
                      throw new ETillAbortOperation ((short)15,(short)0);
                        
                    case NO_SIGNATURE_CERT:
                      ErrorLog.logError (rbID, "0752", null, merchantName, 
                              mbp.getBrandID());
                      throw new ETillAbortOperation ((short)15,(short)0);
                        
                    case NO_ENCRYPTION_CERT:
                      ErrorLog.logError (rbID, "0753", null, merchantName,
                              mbp.getBrandID());
                      throw new ETillAbortOperation ((short)15,(short)0);
                        
                    case CERTS_OK:
                      // Moves on to the next brand profile of the same merchant.
                      continue;
                  
                    default: 
                      // Only reached if confirmProfile returns a code outside 1 to 4.
                      throw new ETillCassetteException();
                  }
              } // end while mbps
          } // end if SET payment system
        } // end while payment system profiles
      }
      else
      {
          /* RC is not ok: log it and exit */
          ErrorLog.log(rbID,"0750");
      }
  } // end validateCertificates
  
  /**
   * A certificate counts only when its brandID, bin and merchantID are all non-null and equal to
   * the profile's brand ID, acquirer BIN and merchant ID; its type string must then be exactly
   * "Signature" or "Encryption". Example: one matching Signature certificate and no matching
   * Encryption certificate give NO_ENCRYPTION_CERT.
   */
  private short confirmProfile (BrandProfile mbp,
          Vector merchantCertificates)
  {
    boolean sig = false;
    boolean enc = false;
    short result;

    if (Trace.tracing())
      {
        Trace.trace("Validating merchant certificates for brand: "
                        + mbp.getBrandID());
      }
    
    Enumeration e = merchantCertificates.elements();
    while (e.hasMoreElements ())
    {
      CertificateItem certificate = (CertificateItem)e.nextElement();
      // The null checks come first so equals is never called on a null certificate field.
      if (certificate.brandID != null && certificate.bin != null && 
          certificate.merchantID != null &&          
          (certificate.brandID).equals (mbp.getBrandID())&&
          (certificate.bin).equals (mbp.getAcquirerBIN()) &&
          (certificate.merchantID).equals (mbp.getMerchantID()))
      {
        if (certificate.type.equals ("Signature"))
          sig = true;      
        if (certificate.type.equals ("Encryption"))
          enc = true;      
      } // end if brandID, bin and merchantID are not null and match profile 
    } // end while (e.hasMoreElements ())
   
    // Both flags give CERTS_OK, encryption only gives NO_SIGNATURE_CERT, signature only gives
    // NO_ENCRYPTION_CERT, and neither gives NO_CERTS.
    if (sig == true && enc == true)
      result = CERTS_OK;
    else if (sig == false && enc == true)
      result = NO_SIGNATURE_CERT;
    else if (sig == true && enc == false)
      result = NO_ENCRYPTION_CERT;
    else // sig == false && enc == false
      result = NO_CERTS;
    return result;
  } //end confirmProfile()
        
  /**
   * Writes the merchant and gateway certificate lists to the trace; each line is written only
   * while tracing is on.
   */
  private void printAllCertificates (ValidateCertificateParms parms)
  {
      if (Trace.tracing())
        {
          Trace.trace ("Number of merchant certificates: " +
                          parms.merchantCertificates.size());
        }
      if (Trace.tracing())
        Trace.trace ("Merchant certificates:");
      printCertificates (parms.merchantCertificates);
      if (Trace.tracing())
        {
          Trace.trace ("Number of gateway certificates:  " +
                       parms.gatewayCertificates.size());
        }
      if (Trace.tracing())
        Trace.trace ("Gateway certificates:");
      printCertificates (parms.gatewayCertificates);
  } // end printAllCertificates
   
    /**
     * The vector is walked even when tracing is off, but lines are written only while tracing is
     * on.
     */
    private void printCertificates (Vector vector)
    {
        if (Trace.tracing())
                Trace.trace ("  recordID\ttype \t  brand    \t  BIN  \t"+
                  "  merchantID \t acqBusID \n");
        Enumeration e = vector.elements ();       
        while (e.hasMoreElements ())
        {
            CertificateItem certificate = 
                    (CertificateItem)e.nextElement();
            if (Trace.tracing())
                Trace.trace ("    "+certificate.recordID +"  \t"+
                            certificate.type + "\t" + 
                            certificate.brandID + "\t" +
                            certificate.bin + "\t" +
                            certificate.merchantID + "\t" +
                            certificate.acquirerBusinessID);
        }
    }
      
  /**
   * Returns null for a name not in the map; names are matched exactly.
   */
  public SETMerchant lookupMerchant (String merchantName)
  {
    return (SETMerchant)merchants.get (merchantName);
  } //end lookupMerchant
 
  /**
   * Precondition: the merchant must exist, because the lookupMerchant result is used directly
   * without a null check.
   */
  public SETAcquirer lookupAcquirer (String merchantName, String accountNumber)
  {                    
    return lookupMerchant (merchantName).lookupAcquirer (accountNumber);
  } //end lookupAcquirer
  
  /**
   * The Account handed back is the SETAcquirer found for the merchant and account number.
   */
  public Account retrieveAccount (String merchantName, String accountNumber)
  {
    return lookupAcquirer (merchantName, accountNumber);
  } 
  
  /**
   * Same precondition as lookupAcquirer: the merchant name must be in the map.
   */
  public SETAcquirer bindAcquirer (String merchantName, 
                                   String accountNumber)
  {
    return lookupMerchant (merchantName).bindAcquirer (accountNumber);
  } //end bindAcquirer()

  public CassetteOrder newCassetteOrder (Order order) 
  {
    // Each new order gets this cassette and the shared facade.
    return new SETOrder (this, order, setFacade);
  }
  
  /**
   * Returns null when retrieveSETOrder reports false, so the caller receives no order object
   * rather than an empty one.
   */
  public CassetteOrder resurrectCassetteOrder (Order order) 
                                        throws ETillAbortOperation
  {
    SETOrder cassetteOrder = new SETOrder (this, order, setFacade);
    if (!cassetteOrder.retrieveSETOrder())
    { 
      cassetteOrder = null;
    }
    return cassetteOrder;
  }
  
  public CassetteTransaction newCassettePayment (Payment payment)
  {
    return new SETPayment (payment);
  }
   
  public CassetteTransaction resurrectCassettePayment (Payment payment) 
                                                throws ETillAbortOperation
  {
    // Same pattern as resurrectCassetteOrder: null when the stored transaction cannot be
    // retrieved.
    SETPayment cassettePayment = new SETPayment (payment);
    if (!cassettePayment.retrieveSETTransaction())
    { 
      cassettePayment = null;
    }
    return cassettePayment;
  }
    
  public CassetteTransaction newCassetteCredit (Credit credit)
  {
    return new SETCredit (credit);
  }
  
  public CassetteTransaction resurrectCassetteCredit (Credit credit)
                                                throws ETillAbortOperation
  {
    // Credits follow the same rule as payments: null when retrieveSETTransaction reports false.
    SETCredit cassetteCredit = new SETCredit (credit);
    if (!cassetteCredit.retrieveSETTransaction())
    {
      cassetteCredit = null;
    }
    return cassetteCredit;
  }
  
  /**
   * Records the current API token and clears every per-operation output field, so results of an
   * earlier operation on the same order are not read as results of this one.
   */
  public void bindCommonOperation (SETOrder cassetteOrder,
                                    int token)
  {    
    // set default values for all options
    cassetteOrder.currentAPIOperation      = token;
    cassetteOrder.returnedMessageRecord    = null; 
    cassetteOrder.returnedMessageParms     = null; 
    cassetteOrder.returnedBatchItem        = null; 
    cassetteOrder.returnedContentBatch     = null;
    cassetteOrder.returnedOpenedBatch      = null;
    cassetteOrder.returnedClosedBatch      = null;
    cassetteOrder.currentAcquirerOperation = null;
  } //end bindCommonOperation()
  
  /**
   * Binds the transaction, protocol data and parameters to the order's cassette order before
   * processToken runs.
   */
  public void bindOperation (Transaction transaction,
                                    PaymentAPIParms apiparms,
                                    int token, Hashtable protocolData)
  {
    SETOrder cassetteOrder = 
            (SETOrder)transaction.getOrder().cassetteOrder;
    bindCommonOperation (cassetteOrder, token); 

    cassetteOrder.currentTransaction = transaction;
    cassetteOrder.protocolData = protocolData;                                    
    // processToken and validInput later compare this reference with the parameters they receive by
    // identity, so the same PaymentAPIParms object must reach both.
    cassetteOrder.apiparms = apiparms; 
    cassetteOrder.currentOperationBatch = null;
  
    cassetteOrder.resetReturnCode ();                  
  } //end bindOperation()

  public Batch createBatch (BatchKey key)
                                        throws ETillAbortOperation
  {
    return new SETBatch (key);
  }
  
  public Vector createComPoints () throws ETillCassetteException
  {        
    if (Trace.tracing())
          Trace.trace ("SET Cassette creating ComPoints.");
        
        // Both ports come from the SET profile; one com point is opened per port with the same
        // content type and length limit.
        int port = SETProfile.getConfigRecord().getPaymentPort();
        int inquiryport = SETProfile.getConfigRecord().getInquiryPort();

        try
        {
                // If the second open fails, the first point is already in comPoints when the
                // ETillCassetteException is thrown.
                ServerSocketComPoint comPoint = new SETPayInitServerComPoint (port, "application/set-payment",MaxContentLength);
              comPoint.open();
              comPoints.addElement (comPoint);      

              comPoint = new SETPayInitServerComPoint (inquiryport, "application/set-payment", MaxContentLength);
              comPoint.open();
              comPoints.addElement (comPoint);
        }
        catch (IOException ioe)
        {
                ErrorLog.log (rbID, "0357");
            ioe.printStackTrace();
                throw new ETillCassetteException ("Unable to open SET ComPoints", 0);
        }
        // Returns the field itself, not a copy.
        return comPoints;
      }

  /**
   * A nonzero rc from ProcessMessage is logged as 0329 with the rc and merchant key ID, but the
   * parms are still returned, so callers go on with whatever the facade filled in.
   */
  public ProcessMessageParms decodeForParms (final String merchantName,
      final byte[] message,  SETMessageRecord messageRecord)
  {
    if (Trace.tracing())
      Trace.trace ("Calling facade.processMessage.");    
    ProcessMessageParms parms = 
          new ProcessMessageParms (merchantName, message);

    int rc;
    // SDK calls are serialized on the SDK lock.
    synchronized (SETFacade.SDKLock)
    {
      // Held under SETFacade.SDKLock so ProcessMessage does not overlap other locked SDK calls
      // such as ComposePRes in sendPRes.
      rc = setFacade.ProcessMessage(parms, messageRecord);
    }

    if (rc != 0) 
    {
        Vector props = new Vector ();
        props.addElement (Integer.toString(rc));
        props.addElement (parms.merchantKeyID);        
        ErrorLog.log (rbID, "0329", props);  
    }
    else if (Trace.tracing())
        Trace.trace ("Merchant "+ parms.merchantKeyID + 
            ": Decoded: "+ messageRecord.getMessageType () + 
            " with return code " +rc);

    return parms;
  }
  
  public ProtocolRequest createProtocolRequest
                          (final ETillConnection conn) 
  {
    // The returned SETDecodeParms serves as the protocol request; service casts protocol requests
    // back to SETDecodeParms.
    return decode (conn);
  }
  
  /**
   * The connection must be a SETPayInitServerDataStream, since both paths cast it to read the
   * merchant name; a read failure still returns decode parms, with a null message and an empty
   * record, so service can answer with an error response.
   */
  public SETDecodeParms decode (final ETillConnection conn)
  {
    byte[] message = null;
    SETDecodeParms decodeParms;
    
    try
    {
      // The read result is cast to a byte array, the message handed to the facade.
      message = (byte[])conn.read ();
      // Decode the message and parse it for everything
      
      SETMessageRecord messageRecord = new SETMessageRecord ();
      
      ProcessMessageParms parms = 
          decodeForParms (
                ((SETPayInitServerDataStream)conn).getMerchantName(), 
                message, messageRecord);
      decodeParms = new SETDecodeParms (parms, messageRecord, conn);
      
      if (Trace.tracing())
        Trace.trace ("Decoded: "+ messageRecord.getMessageType ());
    }
    catch (IOException ioe)
    {
      if (Trace.tracing())
        Trace.trace ("IOException caught attempting to read an " + 
                "incoming SET message from the cardholder.");
      if (Trace.tracing())
        Trace.trace ("Creating error result.");
      // The empty record and null message stand in the error path for the values a successful read
      // would decode.
      SETMessageRecord messageRecord = new SETMessageRecord ();
      String merchName = ((SETPayInitServerDataStream)conn).getMerchantName();
      ProcessMessageParms parms = 
              new ProcessMessageParms (merchName, null);
      decodeParms = new SETDecodeParms (parms, messageRecord, conn);
    }
    return decodeParms;
  } //end decode (message)
  
  /**
   * Invokes cassette dependent shutdown.
   *
   */    
  public void shutdown ()
  {
    // Teardown of merchants, com points, both prune items and the PRes cache is left to the
    // platform code; the started flag is cleared only when it returns true.
    if (PlatformCode.getMyPlatform().myShutdownCassette(this, merchants, 
           comPoints, 
           databasepruneworkitem, 
           rbID,
           prescachepruneworkitem, cache))
    {
      cassetteStarted = false;
    }
  } //end shutdown (cassette)


  /**
   * Invokes cassette dependent startup.
   *
   */    
  public void start ()
  {
    // The static flag means a second start on any instance does nothing until a successful
    // shutdown.
    if (!cassetteStarted)
    {
      startCassette ();
      cassetteStarted = true;    
      PlatformCode.getMyPlatform().myLog (rbID, "0755");
    } 
  } 
  
  /**
   * When the system property eTill.jpo is exactly "true" and eTill.initiationResponsePort is set,
   * three negotiation threads are started on one shared server socket; afterwards every stored
   * acquirer operation is requeued either on the timer thread or on the service thread.
   */
  private static void startCassette ()
    {
  
    String jno = System.getProperty ("eTill.jpo");
    // compareTo equal to zero is an exact, case-sensitive match, so "TRUE" does not turn this on.
    if ((jno != null) && (jno.compareTo("true") == 0))
    { 
  
        int NegotiationThreads = 3;

        ThreadGroup negotiationThreadGroup = new ThreadGroup("ETillNegotiationThreadGroup");

        try {
            String port = System.getProperty("eTill.initiationResponsePort");
            // A port value that is not a number makes parseInt throw NumberFormatException, which
            // the IOException handler below does not catch.
            if (port != null) {
                // only perform JPO function if specified

                int portNum = Integer.parseInt(port);
                // All three managers receive the same socket, so they share accepting on one port;
                // a bind failure is an IOException that is only traced, and the requeue below
                // still runs.
                ServerSocket serverSocket = new ServerSocket(portNum);  // Create one server socket
                for( int i = 0; i < NegotiationThreads; i++) {
                    // for every thread to be started:
                    String tName = "NegotiationThread:" + Integer.toString(i);
         
                    if (Trace.tracing()) 
                    {
                        Trace.trace( "Creating "+tName);
                    }

                        // start the thread (the Initialization Request Manager)
                    GenericSETNegotiationManager negotiationManager = new GenericSETNegotiationManager( serverSocket, negotiationThreadGroup, tName);
                    // Each manager runs in the negotiation thread group under the name
                    // NegotiationThread: followed by its index 0 to 2.
                    negotiationManager.start();
                } // end for
            } // end if a port is specified
        } // end try to create and start JPO threads

        catch (IOException ioe) {
             if (Trace.tracing())
             {
                Trace.trace("Failed to start negotiator thread: " +ioe );
             }
        }

    } // end if JPO is turned on


      // Requeue the pending acquirer operations: those due later go to the
      // timer thread, the rest go straight to the service thread.
      Vector allStateOperations;
      
      try
        {
          // Operations are read from storage; an ETillAbortOperation here is turned into
          // ETillCassetteException by the handler below.
          allStateOperations = 
              AcquirerOperation.retrieveAllAcquirerOperations();
          Enumeration e = allStateOperations.elements();
          while (e.hasMoreElements ()) 
            {
	      AcquirerOperation fromState
		= (AcquirerOperation)e.nextElement ();
              long timerIntervalTest = 0; 
              boolean timerFlag = false;
              
              // States 11, 13 and 14 wait until their activation time; states 12 and 15 are queued
              // at once; any other state throws ETillCassetteException and stops the requeue of
              // the rest. Example: activation 1,300,000 at time 1,000,000 goes to the timer, while
              // activation 900,000 is already past and goes to the service thread.
              switch (fromState.state)
                {
                case 11:
                case 13:
                case 14:                  
                  timerIntervalTest = 
                      fromState.activationTime.getTime();
                  timerFlag = 
                      (timerIntervalTest > 
                      System.currentTimeMillis());

                  break;
                  
                case 12:
                case 15:
                  timerFlag = false;
                  break;
                  
                default: 
                  throw new ETillCassetteException();                  
                }//end switch (fromState)
              
              // The same work item type is used on both queues; only its scheduling differs.
              AcquirerPendingWorkItem acqPendingWorkItem = 
                  new AcquirerPendingWorkItem (fromState);
              if (timerFlag)
                {
                  TimeableTransaction wi = 
                      new 
                      TimeableTransaction (acqPendingWorkItem, 
                                           timerIntervalTest);
                  // The timer runs the item at its stored activation time.
                  ETill.tillTimerThread().addItemToList (wi);
                }//end if (timerFlag)
              else 
                ServiceThread.addItemToList (acqPendingWorkItem);
            }
        }//end try
      catch (ETillAbortOperation etao)
        {
          if (Trace.tracing())
            Trace.trace ("Unable to requeue stored acquirer operations: " + etao);
          throw new ETillCassetteException ();
        }//end catch (ETillAbortOperation etao)
  }//end startCassette()

  /**
   * API requests are split into order, batch, certificate admin and trace requests and answered
   * with return codes in the APIResponse; protocol requests go to the order or, when no order
   * exists, to the unknown-order handling, and may get an error PDU written back.
   */
  public void service (final CassetteRequest request,
			final CassetteResponse response)
       throws ETillAbortOperation
  {
    // The boxed token is what the processToken overloads and validInput take.
    Integer token = new Integer (request.getToken ());
      
    ReturnCodeStructure retval = null;
        
    if (request instanceof APIRequest)
    {
      APIRequest apiRequest = (APIRequest)request;
      Hashtable protocolData = null;
      PaymentAPIParms apiparms = null;
      try 
      {
        protocolData = apiRequest.getProtocolData ();
        // Traces the protocol data with card number and expiry masked.
        traceProtocolData (protocolData);          
      
        if (request instanceof OrderRequest)
        {
          OrderRequest orderRequest = (OrderRequest)request;
          Order order = orderRequest.getOrder ();
          if (order == null)
            throw new ETillCassetteException ();
        
          // Holds the order's monitor while the request is bound and processed; Java monitors are
          // reentrant, so processOrderToken's own lock on cassetteOrder.myOrder does not block
          // when it is this same Order.
          synchronized (order)
          {
            order.setETillConnection (request.getConnection ());
            // Only payment transaction requests build parameters and bind the operation; other
            // order requests reach processToken with null apiparms, which passes its identity
            // check only if the order's apiparms is also null.
            if (request instanceof PaymentTransactionRequest)
	    {
              PaymentTransactionRequest transRequest 
                      = (PaymentTransactionRequest)request;
              apiparms = new PaymentAPIParms ();
              apiparms.setamount (transRequest.getAmount());
              // Amount, splits, deposit flag, batch ID and account number all come straight from
              // the request; validAuthCapCred later treats a batch ID of -1 as no batch.
              apiparms.setSplitsAllowed (transRequest.getSplitsAllowed ());
              apiparms.setDepositFlag (transRequest.getDepositFlag ());
              apiparms.batchID = transRequest.getBatchID ();
              apiparms.accountNumber = transRequest.getAccountNumber ();      
            
              bindOperation (transRequest.getTransaction (), apiparms, 
                  transRequest.getToken (), transRequest.getProtocolData ());
            }//end if (request instanceof PaymentTransactionRequest)

            retval = processToken (token, apiparms, order);

          }
        }

        else if (request instanceof BatchRequest)
        {
          BatchRequest batchRequest = (BatchRequest)request;
          // Batch requests are not synchronized on the batch here, unlike the order path.
          SETBatch batch = (SETBatch)batchRequest.getBatch ();
        
          apiparms = new PaymentAPIParms ();
          apiparms.batchID = batchRequest.getBatchID ();
          apiparms.accountNumber = batchRequest.getAccountNumber ();
          if (batch == null)
            throw new ETillCassetteException ();

          // The protocol data is stored on the batch before open or close runs.
          batch.protocolData = protocolData;

          retval = processToken (token, apiparms, batch);
        }
        else if ( (token.intValue() == 1251) || 
                  (token.intValue() == 1252))
        {
          // Tokens 1251 and 1252 are the certificate cache flush and certificate issue commands
          // handled by cassetteControl.
          retval = cassetteControl(token, protocolData);
        }
        else if (request instanceof TraceRequest)
        {
          TraceRequest temp = (TraceRequest)request;
          // Tokens 1301 to 1305 map to trace on, trace off and levels 1 to 3; any other trace
          // token matches no case, and the facade return codes are ignored, so the response is
          // always 0 and 0.
          switch (temp.getToken())
          {
            case 1301: SetTraceOn ();
                       break;
          
            case 1302: SetTraceOff ();
                       break;
          
            case 1303: SetTraceLevel1 ();
                       break;
          
            case 1304: SetTraceLevel2 ();
                       break;
          
            case 1305: SetTraceLevel3 ();
                       break;
          } //end switch
          ((APIResponse)response).setReturnCodes ((short)0, (short)0);
          return;
        }      
        // Without a result the response is left untouched, for example for a non-order API request
        // that is not batch, admin or trace.
        if (retval == null)
          return;

        APIResponse apiResponse = (APIResponse)response;
        apiResponse.setReturnMessage (retval.message);
        // The primary and secondary return codes are copied into the response along with the
        // message.
        apiResponse.setReturnCodes (retval.getPrimaryRC().getReturnCode(),
                                      retval.getSecondaryRC().getReturnCode());
      }
      catch (ETillAbortOperation aborted)
      {
        APIResponse apiResponse = (APIResponse)response;
        // An abort without a return structure leaves the response as it was.
        ReturnCodeStructure abortRetval = aborted.returnStructure;
        if (abortRetval != null)
        {
          apiResponse.setReturnMessage (abortRetval.message);
          apiResponse.setReturnCodes (abortRetval.getPrimaryRC().getReturnCode(),
                                        abortRetval.getSecondaryRC().getReturnCode());
        }
      }
    }//end if (request instanceof APIRequest)

    else //!(request instanceof APIRequest)
    {
      // Non-API requests that are not protocol requests get no handling and no response here.
      if (request instanceof ProtocolRequest)
      {
        ProtocolRequest protocolRequest = (ProtocolRequest)request;        
        
        boolean returnErrorMsg = false;

        Order order = protocolRequest.getOrder ();
        if (order != null)
        {
          // The order is tied to the current connection before its token is processed, so a reply
          // goes back on this connection.
          order.setETillConnection (protocolRequest.getConnection ());

          // there is a valid existing order
          SETOrder cassetteOrder = (SETOrder)order.cassetteOrder;
          // The decoded message is handed to the order, and the flag is cleared so processing can
          // report whether it wrote a reply.
          cassetteOrder.setDecodeParms ((SETDecodeParms)protocolRequest);
          
          // Indicate if we need an error message returned
          cassetteOrder.returnedMessage = false;

          // Process the token 
          try
          {
            // Aborts are swallowed here; whether an error goes back is decided only by
            // returnedMessage.
            retval = processToken (token, null, order);
          }
          catch (ETillAbortOperation e2) {}
          // If processing did not set returnedMessage, the error PDU or a generic error response
          // is sent below.
          if (cassetteOrder.returnedMessage == false)
          {
            returnErrorMsg = true;
          }          
        }
            
        else
        {
          //order does not exist
          try
          {
            // With no order, the token decides between sending a PRes and logging an error; an
            // abort leaves returnErrorMsg false, so nothing is written back.
            returnErrorMsg = 
                processToken ((SETDecodeParms)protocolRequest);
          }
          catch (ETillAbortOperation e3) {}
        }
        
        if (returnErrorMsg)
        {
          try
          {
            // The error PDU was prepared during decoding; when there is none, a generic error
            // response is written instead.
            byte[] msg = 
                ((SETDecodeParms)protocolRequest).
                processMessageParms.SETErrorPdu;
            if (msg != null)
            { 
              if (Trace.tracing())
                Trace.trace ("Send SETError msg of size "+
                                                         msg.length);
              // A write failure is only traced, as the catch below shows.
              response.getConnection().write (msg); 
            }
            else 
              response.getConnection().writeErrorResponse (null);
          }
          catch (IOException ioe2) 
          {
            if (Trace.tracing())
              Trace.trace ("SETCassette.processToken: Could not " +
            "write error response to acquirer.");
          }
        }
      }//end if (request instanceof ProtocolRequest)
    }
  } //end service (request)
    
  /**
   * Builds and sends a PRes for a message whose order is unknown here; if composing fails, a null
   * write signals failure on the connection and message 0324 is logged with the rc, order number
   * and merchant. Precondition: the merchant named in the decode parms exists, since its result is
   * used without a null check.
   */
  private void sendPRes (SETDecodeParms decodeParms) 
                        throws ETillAbortOperation
  {
    // generate a PRes for the decoded message
    SETMerchant merchant = lookupMerchant (decodeParms.getMerchantName ());
    SETMessageRecord messageRecord = decodeParms.setMessageRecord;
    
    // The brand comes from the decoded message and is looked up among the merchant's certified
    // brands.
    ConstBrandProfile brandProfile = merchant.findCertifiedBrand 
                                     (decodeParms.processMessageParms.brandID);
    
    PResParms pResParms = new PResParms (brandProfile, null, 
                                  decodeParms.processMessageParms, messageRecord);
    // The decoded record goes into PResParms above, and this fresh record receives the composed
    // PRes.
    messageRecord = new SETMessageRecord ();
    
    // SDK calls are serialized on the SDK lock.
    synchronized (SETFacade.SDKLock)
      {
        // Order number and merchant name are set inside the lock, just before ComposePRes.
        pResParms.setOrderNumber (decodeParms.getOrderNumber());
        pResParms.setMerchantName (decodeParms.getMerchantName());
        FRC = setFacade.ComposePRes (pResParms, messageRecord);
      }
    
    // Success needs both a zero rc and a composed PDU; either one failing takes the failure
    // branch.
    if (FRC == 0 && pResParms.composedPDU != null)
    { 
      if (Trace.tracing())
        Trace.trace ("Composed PRes, RC = "+ FRC+ ", " + "size of PDU was "+ 
                        pResParms.composedPDU.length);
      try 
      {
        // Write failures are ignored, and the trace below still reports the PRes as sent.
        decodeParms.getConnection().write (pResParms.composedPDU);
      }
      catch (IOException ioe) {}
      
      if (Trace.tracing())
        Trace.trace ("sent PRES for unknown order");
    }
    else 
    {  // send a clean fail back to the cardholder.
      if (Trace.tracing())
        Trace.trace ("composePRES for unknown order failed with return code "+ FRC);
      try
      {
        // A null write signals a failed request on the connection; its own IOException is also
        // ignored.
        decodeParms.getConnection().write (null);  
      }
      catch (IOException ioe2) {}
      
      Vector props = new Vector ();
      props.addElement (Integer.toString(FRC));
      props.addElement (decodeParms.getOrderNumber());
      props.addElement (decodeParms.getMerchantName());      
      ErrorLog.log (getCassetteResourceID(), "0324", props);
    }      
  } //end sendPRes
  
  /**
   * Returns false when sendPRes finishes, including when it writes a null reply after a failed
   * compose; it returns true only when sendPRes aborts.
   */
  private boolean handlePReqOrInqReq (SETDecodeParms decodeParms) 
          throws ETillAbortOperation
  {
    // this flag determines if we need to send an error message back
    // to the cardholder
    boolean returnErrorMsg = true;
    
    try
    {
      sendPRes (decodeParms);
      returnErrorMsg = false;
    }
    catch (ETillAbortOperation e2) {returnErrorMsg = true;}
    return returnErrorMsg;
  } //end handlePReqOrInqReq()
  
  /**
   * Handles a protocol message with no order: a PReq or InqReq (tokens 3 and 5) gets a PRes
   * attempt, while a PError (33), an undecodable message (-1) or any other token is only logged
   * and returns true so an error is sent back.
   */
  private boolean processToken (SETDecodeParms decodeParms)
          throws ETillAbortOperation
  {
        boolean sendException = true;  
        // A PReq or InqReq for an unknown order
        if (decodeParms.getToken () == 5 || 
            decodeParms.getToken () == 3) 
          { // we're from a cardholder
            sendException = handlePReqOrInqReq (decodeParms);
          }
        // Must be an error for unknown order: log an error
        else if (decodeParms.getToken () == 33)
          ErrorLog.logError (rbID, "0314", null, 
                        Integer.toString(decodeParms.setMessageRecord.errorCode));
        else if (decodeParms.getToken () == -1)
          ErrorLog.log (rbID, "0628");
        else
          ErrorLog.log (rbID, "0320");
        
        return sendException;
  } //end processToken()

  /**
   * Locks the order behind the cassette order before handing the token to it; apiparms is not used
   * here because it is already bound to the cassette order.
   */
  public ReturnCodeStructure 
         processOrderToken (Integer token,
                            PaymentAPIParms apiparms,
                            SETOrder cassetteOrder)
         throws ETillAbortOperation
  {
    synchronized (cassetteOrder.myOrder)
    {
      return cassetteOrder.processToken (token);
    }
  }
            
  /**
   * Validation runs first; on failure a payment (1201) or credit (1203) created for this request
   * is deleted before the error is returned. Valid tokens then go either to the order or to the
   * batch they belong to.
   */
  private ReturnCodeStructure 
          processToken (Integer token,
                        PaymentAPIParms apiparms,
                        Order order) 
          throws ETillAbortOperation
  {
    if (order == null)
      throw new ETillCassetteException ();
    SETOrder cassetteOrder = (SETOrder)order.cassetteOrder;
    
    // The parameters given must be the very object bound to the order in bindOperation, or the
    // request is rejected.
    if (cassetteOrder.apiparms != apiparms)
      throw new ETillCassetteException ();
    
    ReturnCodeStructure retCode = validInput (token, apiparms, order);
    if (retCode != null)
    {
      // Discard a newly created payment or credit that failed validation.
      Payment p;
      Credit c;
      
      // Tokens other than 1201 and 1203 keep any transaction they created even when validation
      // fails.
      switch (token.intValue ())
      {
        case 1201:
          p = (Payment)cassetteOrder.currentTransaction;
          // Only transactions flagged as new are deleted, so a failed operation on an existing
          // payment leaves it in place.
          if (p.newTransaction)
            order.deletePayment (p);
          break;
            
        case 1203: 
          c = (Credit)cassetteOrder.currentTransaction;
          if (c.newTransaction)
            order.deleteCredit (c);
          break;
      }          
      return retCode;
    }
    
    SETBatch setBatch;
    switch (token.intValue ())
    {
      // These tokens are handled by the order alone, with no batch.
      case 1:
      case 3:
      case 5:
      case 8:
      case 10:
      case 33:
      case 1200:
      case 1204:
      case 1209:
      case 1405:
      case 1406:
      case 1407:
      case 1408:
      case 1417:
        return processOrderToken (token, apiparms, cassetteOrder);

      // With the deposit flag off, 1201 is an order operation; with it on, control falls into the
      // batch case below.
      case 1201: 
        if (!apiparms.depositFlag)
          return processOrderToken (token, apiparms, cassetteOrder);
        // part of a batch: handled like the batch operations below
      case 1202:
      case 1203:   
        // The batch is found by merchant, account and the batch ID from the request; validInput
        // already rejected a missing batch for these tokens, but a null here still throws.
        setBatch = (SETBatch)Supervisor.retrieveBatch (
                                            cassetteOrder.myOrder.getMerchantName(),
                                            cassetteOrder.accountNumber(), apiparms.batchID);
        if (setBatch == null)
          throw new ETillCassetteException ();
        return setBatch.addOperationToBatch (token, apiparms, cassetteOrder);

      case 1205:
      case 1206:
        {             
            // Tokens 1205 and 1206 use the batch of the transaction's initial operation rather
            // than the batch ID in the request.
            int batchID =
                    cassetteOrder.currentTransaction.
                    cassetteTransaction.getInitialBatchID();
            // validInput already returned an error for these tokens when this batch was missing,
            // so the lookup result is used directly.
            return ((SETBatch)Supervisor.retrieveBatch (
                                   cassetteOrder.myOrder.getMerchantName(),
                                   cassetteOrder.accountNumber(), batchID)). 
                                   addOperationToBatch (token, apiparms, cassetteOrder);
        }
      default: 
        throw new ETillCassetteException ();
    }    
  }  //end processToken (retCode)

  /**
   * Handles batch open (1207) and close (1208): after validation the batch records the token and
   * parameters and clears its previous return code before the operation runs.
   */
  private ReturnCodeStructure
          processToken (Integer token,
                        PaymentAPIParms apiparms,
                        Batch batch)
          throws ETillAbortOperation
  {
    // Validation failures return a code rather than throwing; any token other than 1207 or 1208
    // throws there.
    ReturnCodeStructure retCode = validInput (token, apiparms, batch);   
    
    if (retCode != null)
      return retCode;
      
    SETBatch setBatch = (SETBatch)batch;
    
    // These per-operation fields are reset on each request, so results of an earlier operation are
    // not carried into this one.
    setBatch.currentAPIOperation = token;
    setBatch.apiparms = apiparms;
    setBatch.currentAcquirerOperation = null;
    setBatch.resetReturnCode ();
      
    switch (token.intValue ())
    {
      case 1207:
        return setBatch.openBatch ();
          
      case 1208:
        return setBatch.closeBatch ();
      default:          
        throw new ETillCassetteException ();
    }
  }//end processToken(retCode)
 
  /**
   * Serializes the table with Java object serialization; every key and value must be serializable,
   * and any IOException becomes a plain ETillAbortOperation.
   */
  public static byte[] serializeHashtable (Hashtable h)
                        throws ETillAbortOperation
  {
    byte[] based = null;
    try
    {
      ByteArrayOutputStream bas = null;
      bas = new ByteArrayOutputStream ();
      ObjectOutputStream s = new ObjectOutputStream (bas);
      s.writeObject (h);
      based = bas.toByteArray ();
    }
    catch (IOException ioe)
    {
      throw new ETillAbortOperation ();
    }
    return based;
  }//end serializeHashtable()

  /**
   * Null input gives a null table; any failure, including a stream that holds something other than
   * a Hashtable, becomes ETillAbortOperation.
   */
  public static Hashtable readSerializedHashtable (byte[] based)
                        throws ETillAbortOperation
  {
    Hashtable h = null;
    try
    {
      if (based != null)
      {
        ByteArrayInputStream bra = new ByteArrayInputStream (based);
        ObjectInputStream    sr  =      
                             new ObjectInputStream (bra);
        h = (Hashtable)sr.readObject ();
      }
    }
    catch (Exception ioe)
    {
      throw new ETillAbortOperation ();
    }
    return h;
  }//end readSerializedHashtable()

  /**
   * Order-only operations are checked by the cassette order alone; token and parameters are not
   * used beyond that.
   */
  private ReturnCodeStructure 
          validateOrderCommand (Integer token,PaymentAPIParms apiparms,
                                                     SETOrder cassetteOrder)
          throws ETillAbortOperation
  {  
    return cassetteOrder.validInput (token);
  }//end validateOrderCommand()

  /**
   * For tokens 1201 to 1203 the batching rules in validateAuthCapCred come first; then the batch
   * must exist and must not be in state 0, 2, 3 or 4. A missing batch returns 2 and 207, a batch
   * in a listed state returns 11 and 207, and both log 0155.
   */
  public ReturnCodeStructure
          validateBatchParms (Integer token, PaymentAPIParms apiparms,
                                        SETOrder cassetteOrder, SETBatch setBatch)
          throws ETillAbortOperation
  {
    ReturnCodeStructure retCode=null;
    switch (token.intValue ())
      {     
      case 1201:
      case 1202:
      case 1203:
        // When validateAuthCapCred returns null, control falls into default and on to the batch
        // checks.
        if ((retCode=validateAuthCapCred
                       (apiparms, cassetteOrder, setBatch)) != null)
          return retCode;
      default:              
        break;
      }

      if (setBatch == null)
        {
            Vector props = new Vector ();
            props.addElement (String.valueOf(apiparms.batchID));
            props.addElement (cassetteOrder.myOrder.getMerchantName());
            props.addElement (cassetteOrder.accountNumber());      
            ErrorLog.log (getCassetteResourceID(), "0155", props);
            return new ReturnCodeStructure ((short)2, (short)207);
        }
      else
      {
        // States not listed, such as 1, pass and the method returns null.
        switch (setBatch.currentState)
        {
          case 0:
          case 2:
          case 3:
          case 4:
          {
            Vector props = new Vector ();
            props.addElement (String.valueOf(apiparms.batchID));
            props.addElement (cassetteOrder.myOrder.getMerchantName());
            props.addElement (cassetteOrder.accountNumber());      
            ErrorLog.log (getCassetteResourceID(), "0155", props);
            return new ReturnCodeStructure ((short)11, (short)207);
          }
        }//end switch (setBatch.currentState)
      }//end if (setBatch == null)
      
      return null;
  }//end validateBatchParms ()
 
  /**
   * The order's own check runs first; batch checks run only when the order accepts the operation.
   */
  private ReturnCodeStructure validateBatchCommand 
            (Integer token, PaymentAPIParms apiparms, 
                     SETOrder cassetteOrder, SETBatch setBatch) 
          throws ETillAbortOperation
  {
    ReturnCodeStructure retCode = null;
    
    // let the order validate the operation first
    if ((retCode = cassetteOrder.validInput (token)) != null)
      return retCode;
      
    // then validate the batch membership of the operation
    return (validateBatchParms (token, apiparms, cassetteOrder, setBatch));
  }//end validateBatchCommand ()
    
  /**
   * A batch ID of -1 means none was given: it is rejected (15, 1002) when the acquirer controls
   * batching and a batch ID is given, or when it does not and none is given. When the merchant
   * batches and the batch already has a currency, the amount's currency and exponent must match or
   * the call throws.
   */
  public ReturnCodeStructure validateAuthCapCred
            (PaymentAPIParms apiparms, SETOrder cassetteOrder, 
                     SETBatch setBatch) 
            throws ETillAbortOperation
  {
    ReturnCodeStructure retCode = null;
    if (cassetteOrder == null)
      throw new ETillCassetteException (); //invalid use of request
    // Prevents a batchID being sent when 
    // an acquirer is configured to control batching, and
    // alternatively prevents the lack of a batchID
    // being sent when an acquirer is not configured to 
    // control batching.                
    if ( (cassetteOrder.setAcquirer.acquirerProfile.getAcquirerControlsBatch() 
            && apiparms.batchID!=-1) || 
        (!cassetteOrder.setAcquirer.acquirerProfile.
                                getAcquirerControlsBatch() 
                          && apiparms.batchID==-1))
      retCode = new ReturnCodeStructure ((short)15, (short)1002);
    //If the batch has no currency set, then it is not yet opened
    if (!cassetteOrder.setAcquirer.acquirerProfile.
                               getAcquirerControlsBatch() && 
        setBatch != null && setBatch.batchCurrency != 0)
    {
      // A batch currency of zero means the batch is not yet opened, so the first operation fixes
      // nothing here; once set, an amount in another currency aborts with codes 9 and 1011.
      if (setBatch.batchCurrency != 
                    apiparms.amount.getcurrency())
        { ErrorLog.logError (getCassetteResourceID(), "0717", null);
          throw new ETillAbortOperation ((short)9, (short)1011);
        }
        //check exponent
      if (setBatch.batchAmountExp10 != 
                    apiparms.amount.getamountExp10())
        { ErrorLog.logError (getCassetteResourceID(), "0719", null);
          throw new ETillAbortOperation ((short)9, (short)1012);
        }
    }//end if (setBatch exists and has a currency set)

    return retCode;
  }//end validateAuthCapCred ()
                               
  /**
   * Picks the check for each token: deposit captures (1201 with the deposit flag), 1202 and 1203
   * check the batch named in the request, 1205 and 1206 the batch of the transaction's initial
   * operation, and all other tokens only the order.
   */
  public ReturnCodeStructure validInput (Integer token,
                                         PaymentAPIParms apiparms, Order order)
                                         throws ETillAbortOperation
  {
    ReturnCodeStructure retCode = null;
    SETOrder cassetteOrder = null;
    
    if (order == null)
      throw new ETillCassetteException ();
    else
      cassetteOrder = (SETOrder)order.cassetteOrder;
    
    // Same identity rule as processToken: the parameters must be the object bound to the order.
    if (cassetteOrder.apiparms != apiparms)
      throw new ETillCassetteException ();
    
    switch (token.intValue ())
    {
      case 1200:
      case 1204:
        retCode = validateOrderCommand (token, apiparms, cassetteOrder);
        break;

      case 1201: 
        // The deposit flag decides whether 1201 needs a batch check.
        if (apiparms.depositFlag)
          retCode = validateBatchCommand (token, apiparms, cassetteOrder,
                                          (SETBatch)Supervisor.retrieveBatch (order.getMerchantName(), 
                                            order.cassetteOrder.accountNumber(), apiparms.batchID));
        else
          retCode = validateOrderCommand (token, apiparms, cassetteOrder);
        break;

      case 1202:
      case 1203:
        retCode = validateBatchCommand (token, apiparms, cassetteOrder,
                                        (SETBatch)Supervisor.retrieveBatch (order.getMerchantName(), 
                                          order.cassetteOrder.accountNumber(), apiparms.batchID));
        break;

      case 1205:
      case 1206:
        {
          // The batch ID comes from the transaction, not from the request parameters.
          int batchID =
              cassetteOrder.currentTransaction.
              cassetteTransaction.getInitialBatchID();
          retCode =  validateBatchCommand (token, apiparms, cassetteOrder,
                                           (SETBatch)Supervisor.retrieveBatch (order.getMerchantName(), 
                                              order.cassetteOrder.accountNumber(), batchID));
          break;
        }

      default:
        retCode = validateOrderCommand (token, apiparms, cassetteOrder);
        break;
    }
    return retCode;
  } //end validInput (Order)

  /**
   * Only open (1207) and close (1208) are accepted; the account must map to an acquirer that does
   * not control batching, and close also needs the batch in state 1. Precondition: the batch's
   * merchant exists, since lookupAcquirer uses it directly.
   */
  private ReturnCodeStructure validInput (Integer token, PaymentAPIParms apiparms, Batch batch)
  {
      SETBatch setBatch  = (SETBatch)batch;
      SETAcquirer acquirer = null;
      switch (token.intValue ())
      {
      case 1207:
      case 1208: 
          acquirer = lookupAcquirer (setBatch.merchantName, apiparms.accountNumber);
        // Unknown account returns 2 and 1009; acquirer-controlled batching returns 15 and 1010.
        if (acquirer == null)
            return new ReturnCodeStructure ((short)2, (short)1009);
        if (acquirer.acquirerProfile.
                      getAcquirerControlsBatch())
            return new ReturnCodeStructure ((short)15, (short)1010);
        switch (token.intValue ())
        {
        case 1208:
          // Closing a batch in any state other than 1 returns 11 and 207.
          if (setBatch.currentState != 1)
                return new ReturnCodeStructure ((short)11, (short)207);
          break;
        default:        
          break;
        }// end switch (token2)
        break;

        default:        
        throw new ETillCassetteException ();
    }
      return null;
  } //end validInput()

  /**
   * Loads the native facade library, creates the facade and its init data, and calls Setinit; a
   * nonzero rc throws InvalidStateException, with rc 14017 given its own message and log entry
   * 0707.
   */
  private void initSETFacade (boolean SDKTrace, String sdkTracePath) 
          throws ETillAbortOperation
  {    
    PlatformCode.getMyPlatform().loadLibrary("facade");

    setFacade = new SETFacade();

    initIO = new SetInitIO();

    // Identification string handed to the SDK through the init data.
    initIO.swident_printstring = "Example Payment Server Version 1.2";

    // Ensure sdkTracePath has a file seperator
    sdkTracePath = sdkTracePath.trim();
    // The path is trimmed and given a trailing separator unless empty; for example "/logs" with
    // "/" becomes "/logs/", while a blank path becomes "".
    if (!sdkTracePath.equals("") && !sdkTracePath.endsWith(fileSeparator))
      sdkTracePath += fileSeparator;

    initIO.sdkTracePath = sdkTracePath;
  
    // "ASN" turns SDK tracing on; null leaves it off.
    if (SDKTrace) 
      initIO.enableTrace = "ASN";
    else
      initIO.enableTrace = null;
    
    if (Trace.tracing())
      Trace.trace ("Calling SETFacade.Setinit.");    
    
    int rc = setFacade.Setinit (initIO);
    
    if (Trace.tracing())
      Trace.trace ("Returned from SETFacade.Setinit with rc= " + rc);
    
    // Any rc other than zero aborts startup, because initializeCassette calls this before the
    // certificate and merchant setup.
    if (rc != 0)
      if (rc == 14017)
        { 
          ErrorLog.log (rbID, "0707");               
          throw new InvalidStateException (
                  "Certificate password incorrect, or CMS database corrupted.");
        }
        else
        {
          ErrorLog.log (rbID, "0706");               
          throw new InvalidStateException (
                  "SET API not initialized.");
        }
  }

   // load the user exit library and create the user exit object UE
   public void initUserExits() 
   {
       // UE is static, so the object created by the most recent call is the one shared by all
       // instances.
       PlatformCode.getMyPlatform().loadLibrary("userexit0");
       UE = new UserExit ();
   }
  
  public Enumeration resurrectBatches ()
                          throws ETillAbortOperation
  {
    // Stored batches are read through SETBatch and handed back as an enumeration.
    return SETBatch.retrieveBatches().elements();
  }

  public void setMessageID (int messageID)
  {
    // rbID is static, so this sets the message resource ID for every instance.
    rbID = messageID;
  }

  /**
   * Return the name of a SET message type.
   *
   * @param messageToken A value which will be converted to a message string.
   */
  public static String getMessageString (short messageToken)
  {
      String messageString = null;
      short token = messageToken;

      // Tokens 1 to 22 and 33 name the standard SET messages, 1401 to 1408 the private extension
      // items; any other token gives "Unknown".
      switch (token) {
      //    SET Payment Messages
      //------------------------------
              case 1:
                      messageString = "PInitReq"; 
                      break; 
              case 2:
                      messageString = "PInitRes"; 
                      break; 
              case 7: 
                      messageString = "AuthReq"; 
                      break; 
              case 8: 
                      messageString = "AuthRes"; 
                      break; 
              case 11:
                      messageString = "CapReq"; 
                      break; 
              case 12:
                      messageString = "CapRes"; 
                      break; 
              case 9:
                      messageString = "AuthRevReq"; 
                      break; 
              case 10:
                      messageString = "AuthRevRes"; 
                      break; 
              case 13:
                      messageString = "CapRevReq"; 
                      break; 
              case 14:
                      messageString = "CapRevRes"; 
                      break; 
              case 15:
                      messageString = "CredReq"; 
                      break; 
              case 16:
                      messageString = "CredRes"; 
                      break; 
              case 17:
                      messageString = "CredRevReq"; 
                      break; 
              case 18:
                      messageString = "CredRevRes"; 
                      break; 
              case 3:
                      messageString = "PReq"; 
                      break; 
              case 4:
                      messageString = "PRes"; 
                      break; 
              case 5:
                      messageString = "InqReq"; 
                      break; 
              case 6:
                      messageString = "InqRes"; 
                      break; 
              case 21:
                      messageString = "BatchAdminReq"; 
                      break; 
              case 22:
                      messageString = "BatchAdminRes"; 
                      break; 
              case 33:
                      messageString = "PError"; 
                      break; 

      //   SET Private Extension Payment Messages
      //----------------------------------------------
              case 1401:
                      messageString = "CapItem"; 
                      break; 
              case 1405:
                      messageString = "CapResItem"; 
                      break; 
              case 1402:
                      messageString = "CapRevItem"; 
                      break; 
              case 1406:
                      messageString = "CapRevResItem"; 
                      break; 
              case 1403:
                      messageString = "CreditItem"; 
                      break; 
              case 1407:
                      messageString = "CreditResItem"; 
                      break; 
              case 1404:
                      messageString = "CreditRevItem"; 
                      break; 
              case 1408:
                      messageString = "CreditRevResItem"; 
                      break; 

              default: 
                      messageString = "Unknown";
                      break;
      } // end switch ( token)
              
      return messageString;
  }//end getMessageString()
    
  
  /**
   * Empty body; calling it has no effect.
   */
  public void transactionComplete (SETOrder order)
  {
  }

  /**
   * Builds one trace entry from the protocol data only while tracing is on; null or empty tables
   * write nothing.
   */
  private void traceProtocolData (Hashtable ht)
  {
    if (Trace.tracing()) 
    {
      if (ht == null)
        return;
      
      if (ht.size () == 0)
        return;
                  
    Enumeration enumKeys     = ht.keys ();
    Enumeration enumElements = ht.elements ();
    StringBuffer sb = new StringBuffer (1024);
    String newLine = System.getProperty ("line.separator");
    String key = null;

      
    sb.append ("PROTOCOLDATA"+ newLine);
    
    if (enumElements.hasMoreElements())
    {    
      while (enumKeys.hasMoreElements())
      {
        // Pairs the n-th value from elements with the n-th key from keys, walking both
        // enumerations side by side.
        Object enumElement = enumElements.nextElement();
        key = (String)enumKeys.nextElement ();
        // Keys are compared as 16-character padded names; the values under the card number and
        // expiry keys are replaced by asterisks.
        sb.append (key+ " = ");
       
        // mask card number and expiry
        if (key.equals ("$PAN            "))
             sb.append ("****************"+ newLine);            
        else 
             if (key.equals ("$EXPIRY         "))
               sb.append ("******"+ newLine);            
             else
             {
               // Strings are written as text; byte arrays go through Trace.x2c on a new line;
               // other values use their string form.
               if (enumElement instanceof String)
                sb.append (((String)enumElement)+ newLine);
               else
                 if (enumElement instanceof byte[])
                   sb.append (newLine+ Trace.x2c((byte[])enumElement));
                 else
                  sb.append (enumElement + newLine);
             }
      }
    }
    // The whole table goes into one trace entry.
    Trace.trace (sb.toString());
    }
  }//end traceProtocolData

  public int SetTraceOn()
  {
    // The facade return code is passed back, but service ignores it and always answers 0 and 0.
    return setFacade.setTraceOn(initIO);
  } 

  public int SetTraceOff()
  {
    return setFacade.setTraceOff(initIO);
  } 

  public int SetTraceLevel1()
  {
    return setFacade.setTraceLevel1();
  } 

  public int SetTraceLevel2()
  {
    return setFacade.setTraceLevel2();
  } 

  public int SetTraceLevel3()
  {
    return setFacade.setTraceLevel3();
  } 

  /**
   * Moves every certified brand of every acquirer into its uncertified list and clears the brand's
   * stored certificate flag, then rebuilds each merchant's certified brand list; a storage failure
   * throws ETillCassetteException part way, with earlier brands already moved.
   */
  private void uncertifyAllBrands ()
  {
    //reflect the current state by moving all the Brands into uncertified.
    SETMerchant merch;
    Enumeration merchList;
    Enumeration acquirerList;
    Enumeration brandList;

    merchList = merchants.elements ();

    while (merchList.hasMoreElements ())
    {
      merch = (SETMerchant)merchList.nextElement ();
      acquirerList = merch.getAcquirers ();

      while (acquirerList.hasMoreElements ())
      {
        SETAcquirer acquirer= (SETAcquirer)acquirerList.nextElement ();
        // iterate over a copy, since brands are removed from the list
        brandList = ((Vector)acquirer.certifiedBrands.clone ()).elements ();
        while (brandList.hasMoreElements ())
        {
          ConstBrandProfile brand = (ConstBrandProfile)brandList.nextElement ();
          acquirer.certifiedBrands.removeElement (brand);
          acquirer.uncertifiedBrands.addElement (brand);
          try 
          {brand.setDBHaveCert (false);}
          catch (ETillAbortOperation etao) 
          {
            throw new ETillCassetteException ();
          }
        }
      }
      // Rebuilt once per merchant, after all its acquirers are done.
      merch.buildCertifiedBrandList ();
    }
  }

/**
* Administrative interface to the cassettes
*/
  public ReturnCodeStructure cassetteControl (Integer token, Hashtable ht)
  {
    // Starts as success; each failed check below replaces it.
    ReturnCodeStructure retCode_final = new ReturnCodeStructure ((short)0, (short)0);

    // Token 1251 flushes the facade certificate cache and then uncertifies every brand; the facade
    // rc is only traced and does not change the returned code.
    if (token.intValue() == 1251)
    {
      if (Trace.tracing())
        Trace.trace ("FLUSHCERTCACHE");
      
      FlushCertCacheParms fCCParms = new FlushCertCacheParms();
      
      if (Trace.tracing())
        Trace.trace ("Calling SETFacade.flushCertCache.");
      
      int rc = setFacade.flushCertCache(fCCParms);
      
      uncertifyAllBrands ();

      if (Trace.tracing())
        Trace.trace ("Returned from SETFacade.flushCertCache with rc= " + rc);
    }
    else 
    {
      if (token.intValue() == 1252)
      {
        String merchantName = null;
        String accountNumber = null;
        Vector brands = new Vector ();
     
        if (Trace.tracing())
          Trace.trace ("ISSUECERT");
        
        try {
          // Admin values arrive as byte arrays and are decoded as ISO-8859-1 text.
          Object value = (byte[])ht.get("$MERCHANTNAME   ");
          if (value != null)
            merchantName = new String((byte[])value, "8859_1");
      
          value = (byte[])ht.get ("$ACCOUNTNUMBER  ");
          if (value != null)
            accountNumber = new String((byte[])value, "8859_1");

          int i = 1;
          while (true)
          {
            StringBuffer sb = new StringBuffer ();

            // Builds a 16-character padded key: "$BRAND.1" is eight characters plus eight spaces,
            // and "$BRAND.10" is nine plus seven.
            sb.append("$BRAND."+i).append("                ").setLength (16);
            value = (byte[])ht.get(sb.toString());
            if (value == null)
              break;
            brands.addElement(new String((byte[])value, "8859_1"));
            i++;
            // Reading stops at the first missing brand key or after $BRAND.255, so at most 255
            // brands are collected.
            if (i > 255)
              break;
          } 
        } catch (UnsupportedEncodingException e) { //can't happen, won't get here
        }
      
      
        // Checks run in order: missing merchant name (3, 110), unknown merchant (7, 110), missing
        // account (3, 115), no brands (3, 208) and no acquirer (7, 129); the first failure is
        // returned and each logs 0730.
        if (merchantName == null)
        {
          if (Trace.tracing())
            Trace.trace ("Parameter '$MERCHANTNAME   ', is missing");
          retCode_final = new ReturnCodeStructure((short)3, (short)110);
          ErrorLog.log (rbID, "0730");
        }
        else
        if (lookupMerchant (merchantName) == null)
        {
          if (Trace.tracing())
            Trace.trace ("Merchant: " + merchantName + " is not a member of this SETCassette");
          retCode_final = new ReturnCodeStructure((short)7, (short)110);
          ErrorLog.log (rbID, "0730");
        }
        else if (accountNumber == null)
        {
          if (Trace.tracing())
            Trace.trace ("Parameter '$ACCOUNTNUMBER  ', is missing");
          retCode_final = new ReturnCodeStructure((short)3, (short)115);
          ErrorLog.log (rbID, "0730");
        }
        else if (brands.size() == 0)
        {
          if (Trace.tracing())
            Trace.trace ("Parameter '$BRAND.1        ', is missing");
          retCode_final = new ReturnCodeStructure((short)3, (short)208);
          ErrorLog.log (rbID, "0730");
        }
        else 
        {
          SETAcquirer acquirer = lookupAcquirer (merchantName, accountNumber);
          if (acquirer == null)
          {
            if (Trace.tracing())
              Trace.trace ("MerchantNumber: " + merchantName + " and accountNumber: "
            + accountNumber + " don't belong to a valid acquirer");
            retCode_final = new ReturnCodeStructure((short)7, (short)129);
            ErrorLog.log (rbID, "0730");
          }
          else 
          {
            // The certificate request goes through the acquirer for the listed brands, and the
            // merchant's certified brand list is rebuilt afterwards.
            acquirer.sendPCert (brands);
            //Update the merchant's certifiedBrands and uncertifiedBrands
            SETMerchant merch = lookupMerchant (merchantName);
            // The merchant was found by name a few steps earlier, so reaching this branch means
            // the merchant map no longer holds it.
            if (merch == null)
            {
              if (Trace.tracing())
                Trace.trace ("Violated invariant - could not find merchant");
              throw new ETillCassetteException ();
            }
            merch.buildCertifiedBrandList ();
            
          }
        }
      }
      else
      {
        // Any other token returns 7 and 132; service sends only 1251 and 1252 here, so this branch
        // is reached only by other callers.
        if (Trace.tracing())
          Trace.trace ("The command: " + token + " is not a valid");
        PlatformCode.getMyPlatform().myLog (rbID, "0729");
        retCode_final = new ReturnCodeStructure((short)7, (short)132);
      }
    }
    return retCode_final;
  }//end cassetteControl()


  //  Composed PRes messages, kept by order number for a period of time.
  private Hashtable cache = new Hashtable();

  /**
   * Holds composed PRes PDUs keyed by order number; an existing entry is replaced, which also
   * resets its age for pruning.
   */
  public void addPResToCache(String orderNumber, byte[] pdu) {
    if (cache.containsKey(orderNumber))
      cache.remove (orderNumber);

    cache.put(orderNumber, 
      new PResCacheItem(pdu));
  }
  
  /**
   * Returns null for an unknown order number or for an entry already pruned.
   */
  public byte[] getPResFromCache(String orderNumber) {
    byte[] retval = null;
    PResCacheItem item = 
       (PResCacheItem)cache.get(orderNumber);
    if (item != null)    
      retval = item.getPdu();
    return retval;
  }
  

  /**
   * Removes entries older than the given period: with now 1,000,000 and period 300,000 the cutoff
   * is 700,000, so an entry cached at 650,000 is removed while one cached at exactly 700,000 is
   * kept.
   */
  private void prunePResCache(long frequency)
  {
    // Determine age of cache entries to remove
    long removeTime = System.currentTimeMillis() - frequency;
    
    // Enumerator of keys in cache
    Enumeration e = cache.keys();
    
    // Loop through cache entries 
    while (e.hasMoreElements()) {
      // Keys are taken from the enumeration one by one, and each entry's age is read again from
      // the table before the removal test.
      String key = (String)e.nextElement();
      // If entry is too old, remove.
      if (removeTime - ((PResCacheItem)cache.get(key)).getTime() > 0)
        cache.remove (key);        
    }
  }

}//end class SETCassette
