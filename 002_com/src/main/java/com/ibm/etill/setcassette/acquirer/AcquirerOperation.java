/*
 * Stores a pending SET acquirer operation as one row of the ETACQOPERATIONS table and rebuilds the
 * list of such rows for recovery. createRecord inserts the row using an INSERT whose optional
 * columns depend on which fields are set. It stores a large PDU and the serialized protocoldata
 * hashtable as separate binary fields, keyed by PDUKey and uniqueKey. deleteRecord removes the row
 * and those binary fields, while updateRecord always refuses. retrieveAllAcquirerOperations scans
 * the table under ETillArchive.archiveLock, creates an order or batch subclass from
 * TRANSACTIONTYPE and copies the columns back; it reads the binary fields only after releasing the
 * lock.
 */
package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.Archivable;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.parms.PaymentAPIParms;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SET acquirer operation
 */
public class AcquirerOperation implements Archivable
{
  private static String Copyright()
  {
    return " (c) Copyright Acme Software 1997, 1998.";
  }

  /**
   * Cached limit, in bytes, for a PDU stored inline; -1 means getPduFieldSize has not computed it
   * yet.
   */
  private static int pduFieldSize = -1;

  public static final short Undefined = 0;
  public static final short AcquirerClosed = 11;
  public static final short AcquirerTimeout = 12;
  public static final short AcquirerDelayedAuth = 13;
  public static final short AcquirerConfirmedAuth = 14;
  public static final short AcquirerRequestOutstanding = 15;

  /**
   * Stored in TRANSACTIONTYPE. On retrieval, 1 and 2 produce an AcquirerOrderOperation and 3 an
   * AcquirerBatchOperation; any other value aborts the scan with an exception.
   */
  public static final short PaymentType = 1;
  public static final short CreditType = 2;
  public static final short BatchAdminType = 3;

  /**
   * Table and column names used to build the SQL. Retrieval reads columns by these names, so they
   * must match the table definition.
   */
  public static final String ACQUIREROPERATIONS   = "ETACQOPERATIONS";
  public static final String COL_UNIQUEKEY        = "UNIQUEKEY";
  public static final String COL_MERCHANTNAME     = "MERCHANTNAME";
  public static final String COL_ORDERNUMBER      = "ORDERNUMBER";
  public static final String COL_TRANSACTIONNUMBER= "TRANSACTIONNUMBER";
  public static final String COL_ACCOUNTNUMBER    = "ACCOUNTNUMBER";
  public static final String COL_TRANSACTIONTYPE  = "TRANSACTIONTYPE";
  public static final String COL_STATE            = "STATE";
  public static final String COL_TOKEN            = "TOKEN";
  public static final String COL_FSMTOKEN         = "FSMTOKEN";
  public static final String COL_CURRENCY         = "CURRENCY";
  public static final String COL_AMOUNT           = "AMOUNT";
  public static final String COL_AMOUNTEXP10      = "AMOUNTEXP10";
  public static final String COL_SPLITSALLOWED    = "SPLITSALLOWED";
  public static final String COL_DEPOSITFLAG      = "DEPOSITFLAG";
  public static final String COL_BATCHID          = "BATCHID";
  public static final String COL_ACTIVATIONTIME   = "ACTIVATIONTIME";
  public static final String COL_SETREQMESSAGE    = "SETREQMESSAGE";
  public static final String COL_OPERATIONBATCH   = "OPERATIONBATCH";
  public static final String COL_THETILLOWNER	  = "THETILLOWNER";
  public static final String COL_PDU	 		  = "PDU";
  public static final String COL_PDUFIELD	      = "PDUFIELD";

  private static String sqlDeleteRecord;

  /**
   * Builds the DELETE once, at class load, qualified with the archive owner, so deleteRecord only
   * has to bind the key.
   */
  static
  {
    StringBuffer sqlStmt = new StringBuffer();
    sqlStmt.append("DELETE FROM ");
    sqlStmt.append(ETillArchive.getOwner()).append(".");
    sqlStmt.append(ACQUIREROPERATIONS).append(" WHERE ");
    sqlStmt.append(COL_UNIQUEKEY).append(" = ?");
    sqlDeleteRecord = sqlStmt.toString();
  }

  /**
   * Written to STATE; the subclass constructors set it from the protocol or operation state code
   * they are given.
   */
  public short state = Undefined;

  public String uniqueKey;          // unique key (primary key of the table)
  public String merchantName;       // merchant name
  public String orderNumber;
  public String transactionNumber;
  public String accountNumber;
  public String theTillOwner;     // the till owning the operation 
  public short  transactionType;    // transaction or batch data
  public PaymentAPIParms paymentapiparms;
  /**
   * Not a table column; it is serialized into a binary field keyed by uniqueKey. When it is null
   * at creation, no such field is written.
   */
  Hashtable protocoldata;
  /**
   * Written to OPERATIONBATCH; -1 when the operation belongs to no batch.
   */
  public int currentOperationBatchID = -1; // batch associated with this operation
  public int token;                 // command code
  public int FSMToken;       		// to retrieve SETTransaction/SETBatch to resume suspended FSM.
  /**
   * Neither written nor read by this class.
   */
  public boolean restartedOperation = false;
  public Timestamp activationTime;
  public SETMessageRecord setRequestMessage;// SET request being processed
  public byte[] PDU;             	    // original pdu request
  /**
   * Null when the PDU fits inline or there is no PDU; deleteRecord uses it to remove the binary
   * field.
   */
  private String PDUKey;                // key of pdu binary field when pdu exceeds the pdu field size
  
  /**
   * Not a table column, so operations rebuilt by retrieveAllAcquirerOperations keep -1; only
   * AcquirerOrderOperation sets it.
   */
  public int remainingRetries = -1;

  /**
   * Used by retrieval, which creates the object first and then assigns each field from the result
   * set.
   */
  protected AcquirerOperation()
  {
  }

  public int getRemainingRetries()
  {
    return remainingRetries;
  }

  public void setRemainingRetries(int newValue)
  {
     remainingRetries = newValue;
  }

  /**
   * Computes the inline PDU limit lazily and caches it. Both database branches yield 32000, so a
   * 32000-byte PDU is stored inline and a 32001-byte one goes to a binary field.
   */
  private static int getPduFieldSize()
  {
    if(pduFieldSize != -1) return pduFieldSize; // already determined, just return value
    
    if (ETillArchive.getDatabaseProductName().equals("Oracle")) 
    {
      // ORACLE Database
      pduFieldSize = 32000;
    }
    else 
    {
      // DB2, etc Database
      pduFieldSize = 32000;
    }
    
    return pduFieldSize;
  }

  /**
   * Builds the INSERT from this object's fields: 16 fixed columns with 16 placeholders, then
   * ACTIVATIONTIME, SETREQMESSAGE, THETILLOWNER and the PDU/PDUFIELD pair, each only when its
   * value is non-null. createRecord binds in exactly this order under the same conditions, so any
   * column change must be made in both places.
   */
  private String constructSQLCreate()
  {
    StringBuffer columnNames = new StringBuffer();
    StringBuffer sqlParms = new StringBuffer();

    // build sql statement for insert

    columnNames.append(COL_UNIQUEKEY).append(",");
    columnNames.append(COL_MERCHANTNAME).append(",");
    columnNames.append(COL_ORDERNUMBER).append(",");
    columnNames.append(COL_TRANSACTIONNUMBER).append(",");
    columnNames.append(COL_ACCOUNTNUMBER).append(",");
    columnNames.append(COL_TRANSACTIONTYPE).append(",");
    columnNames.append(COL_STATE).append(",");
    columnNames.append(COL_TOKEN).append(",");
    columnNames.append(COL_FSMTOKEN).append(",");
    columnNames.append(COL_CURRENCY).append(",");
    columnNames.append(COL_AMOUNT).append(",");
    columnNames.append(COL_AMOUNTEXP10).append(",");
    columnNames.append(COL_SPLITSALLOWED).append(",");
    columnNames.append(COL_DEPOSITFLAG).append(",");
    columnNames.append(COL_BATCHID).append(",");
    columnNames.append(COL_OPERATIONBATCH);

    // Sixteen placeholders, one per fixed column above.
    sqlParms.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

    if (activationTime != null)
    {
      columnNames.append(",").append(COL_ACTIVATIONTIME);
      sqlParms.append(",?");
    }
    if (setRequestMessage != null)
    {
      columnNames.append(",").append(COL_SETREQMESSAGE);
      sqlParms.append(",?");
    }
	// Sets theTillOwner as a side effect. createRecord relies on this having run, because it tests
	// theTillOwner again when binding.
	theTillOwner = PlatformCode.getMyPlatform().myAcqTillName();
    if (Trace.tracing())
		Trace.trace(
		"AcquirerOperation: theTillOwner= " 
		+ theTillOwner);
	if (theTillOwner != null)
    {
      columnNames.append(",").append(COL_THETILLOWNER);
      sqlParms.append(",?");
    }

	// A PDU takes two columns: PDU holds the key of a binary field and PDUFIELD holds the inline
	// bytes. createRecord fills one and sets the other to null.
	if (PDU != null)
    {
      columnNames.append(",").append(COL_PDU);
      sqlParms.append(",?");
	  columnNames.append(",").append(COL_PDUFIELD);
      sqlParms.append(",?");
    }

    StringBuffer result = new StringBuffer();
    result.append("INSERT INTO ").append(ETillArchive.getOwner()).append(".").append(ACQUIREROPERATIONS);
    result.append(" (").append(columnNames.toString()).append(") VALUES ");
    result.append(" (").append(sqlParms.toString()).append(")");

    return result.toString();
  }

  /**
   * Inserts this operation, then writes any oversized PDU and the protocoldata hashtable as binary
   * fields on the same connection. paymentapiparms must be non-null because it is dereferenced.
   * Any SQLException is logged with the order number and merchant and rethrown as
   * ETillAbortOperation.
   */
  public void createRecord(Connection eZDBConn) throws ETillAbortOperation
  {
	boolean pduStoredInline = false;  // flag if pdu stored in sql field
  	
    try
    {
      // constructSQLCreate must run before the binding below because it sets theTillOwner.
      PreparedStatement stmt = eZDBConn.prepareStatement(constructSQLCreate());
      int parmIdx = 1;

      stmt.clearParameters();
      stmt.setString(parmIdx++, uniqueKey);
      stmt.setString(parmIdx++, merchantName);

      // Missing string values are bound as VARCHAR nulls so the parameter positions stay aligned.
      if (orderNumber != null)
      {
        stmt.setString(parmIdx++, orderNumber);
      }
      else
      {
        stmt.setNull(parmIdx++, Types.VARCHAR);
      }

      if (transactionNumber != null)
      {
        stmt.setString(parmIdx++, transactionNumber);
      }
      else
      {
        stmt.setNull(parmIdx++, Types.VARCHAR);
      }

      if (accountNumber != null)
      {
        stmt.setString(parmIdx++, accountNumber);
      }
      else
      {
        stmt.setNull(parmIdx++, Types.VARCHAR);
      }

      stmt.setShort(parmIdx++, transactionType);
      stmt.setShort(parmIdx++, state);
      // token and FSMToken are narrowed to short; command codes such as 1201 fit, and retrieval
      // reads them back with getInt.
      stmt.setShort(parmIdx++, (short)token);
      stmt.setShort(parmIdx++, (short)FSMToken);

      // update the Amount object in the database
      if ( (paymentapiparms.getAmount()) != null)
      {
         stmt.setShort(parmIdx++, paymentapiparms.getAmount().getcurrency());
         stmt.setInt(parmIdx++, paymentapiparms.getAmount().getamount());
         stmt.setInt(parmIdx++, paymentapiparms.getAmount().getamountExp10());
      }
      else
      {
         // With no Amount, zeros are written; retrieval then builds Amount(0, 0, 0) rather than a
         // null amount.
         stmt.setShort(parmIdx++, (short) 0);
         stmt.setInt(parmIdx++, 0);
         stmt.setInt(parmIdx++, 0);
      }
      // update the SplitsAllowed flag
      if (paymentapiparms.getSplitsAllowed())
         stmt.setShort(parmIdx++, (short) 1);
      else
         stmt.setShort(parmIdx++, (short) 0);
      // update the DepositFlag flag
      if (paymentapiparms.getDepositFlag())
         stmt.setShort(parmIdx++, (short) 1);
      else
         stmt.setShort(parmIdx++, (short) 0);
      // update the batchID in the database
      stmt.setInt(parmIdx++, paymentapiparms.batchID);
      // update the current Batch ID associated for this operation.
      stmt.setInt(parmIdx++, currentOperationBatchID);

      // Each optional value is bound only when present, matching the columns that
      // constructSQLCreate added.
      if (activationTime != null)
      {
        stmt.setTimestamp(parmIdx++, activationTime);
      }

      if (setRequestMessage != null)
      {
        stmt.setString(parmIdx++, setRequestMessage.getUniqueKey());
      }

	  if (theTillOwner != null)
      {
        stmt.setString(parmIdx++, theTillOwner);
      }
	  
      if (PDU != null)
      {
		// For example, a 500-byte PDU is bound to PDUFIELD with the PDU column null. A 40000-byte
		// PDU gets a new PDUKey in the PDU column with PDUFIELD null, and its bytes are written as
		// a binary field after the insert.
		if(PDU.length <= getPduFieldSize())
		{
		  pduStoredInline = true;	 	// store pdu in its own sql field
          PDUKey = null;
          stmt.setNull(parmIdx++, Types.VARCHAR);
          stmt.setBytes(parmIdx++, PDU);
		}
		else
		{
          pduStoredInline = false;	 	// store pdu in a binary field with pduKey
          PDUKey = Supervisor.getUniqueKey();
		  stmt.setString(parmIdx++, PDUKey);
          stmt.setNull(parmIdx++, Types.LONGVARCHAR);
		}
      }
      
      if (Trace.tracing())
	     	Trace.trace(
	     	"AcquirerOperation: createRecord " + uniqueKey);
      
      // execute sql statement
      stmt.executeUpdate();
      // The binary fields are written only after the row insert has succeeded.
      stmt.close();
      
      // If Pdu was too large to be stored inline, then store as a BinaryField
      if (PDU != null && pduStoredInline == false)
        ETillArchive.createBinaryField(PDU, PDUKey, eZDBConn);

      // Without protocoldata, no binary field is keyed by uniqueKey.
      if (protocoldata == null)
        return;
      ETillArchive.createBinaryField(SETCassette.serializeHashtable(protocoldata),
          uniqueKey, eZDBConn);
    }
    catch (SQLException sqle)
    {
      ErrorLog.logError(SETCassette.getCassetteResourceID(), "0202", sqle, orderNumber, merchantName, sqle.toString());
      throw new ETillAbortOperation((short) 14, (short) 0);
    }
  }

  /**
   * Rows are only inserted and deleted; this method always throws ETillCassetteException.
   */
  public void updateRecord(Connection eZDBConn) throws ETillAbortOperation
  {
    throw new ETillCassetteException("AcquirerOperations should never be updated.");
  }

  /**
   * Deletes the row by uniqueKey, then the PDU binary field if PDUKey is set, then the
   * protocoldata field if protocoldata is non-null, all on the given connection. PDUKey is known
   * only after createRecord or retrieval on this same object.
   */
  public void deleteRecord(Connection eZDBConn) throws ETillAbortOperation
  {
    try
    {
      PreparedStatement stmt = eZDBConn.prepareStatement(sqlDeleteRecord);
      int parmIdx = 1;

      stmt.clearParameters();
      stmt.setString(parmIdx++, uniqueKey);

      if (Trace.tracing())
	     	Trace.trace(
	     	"AcquirerOperation: delete record " + uniqueKey);
      stmt.executeUpdate();
      stmt.close();

      if (PDUKey != null)
        ETillArchive.deleteBinaryField(PDUKey, eZDBConn);
        
      if (protocoldata == null)
        return;

      ETillArchive.deleteBinaryField(uniqueKey, eZDBConn);
    }
    catch (SQLException sqle)
    {
      ErrorLog.logError(SETCassette.getCassetteResourceID(), "0203", sqle, orderNumber, merchantName, sqle.toString());
      throw new ETillAbortOperation((short) 14, (short) 0);
    }
  }

  /**
   * Retrieves using the platform's own filter rather than a till name.
   */
  public static Vector retrieveAllAcquirerOperations() throws ETillAbortOperation
  {
	return retrieveAllAcquirerOperations(null);
  }
  
  /*
   * Retrieve all acquirer operations
   * return empty Vector if none found
   */
  public static Vector retrieveAllAcquirerOperations(String theTillOwner) throws ETillAbortOperation
  {
    // Scans the whole table and keeps rows whose THETILLOWNER equals theTillOwner, ignoring case.
    // When theTillOwner is null, it keeps the rows the platform filter accepts instead. Returns an
    // empty Vector when no row matches.
    AcquirerOperation result = null;
    // first select through the ResultSet
    StringBuffer sqlStmt = new StringBuffer();
    sqlStmt.append("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(ACQUIREROPERATIONS);

    Vector operationList = new Vector();

    // Holds archiveLock only for the query; the binary fields are read after the lock is released.
    synchronized (ETillArchive.archiveLock)
    {
      ETillArchive eZArchive = new ETillArchive();
      ResultSet resultSet = null;
      try
      {
        // synchronized on the archive lock so only one cassette thread can
        // access the database at a time
        resultSet = eZArchive.beginQuery(sqlStmt.toString());

        while (resultSet.next())
        {
          if (    (theTillOwner != null
                    && theTillOwner.equalsIgnoreCase(resultSet.getString(COL_THETILLOWNER)))
                    || (theTillOwner == null
                        && PlatformCode.getMyPlatform().myFilterAcquirerOperations(resultSet))
             )	      
          {
            // found a record in the result set, now choose the correct
            // type and instantiate the object based on the transactionType
            // retrieved from the database.  Then retrieve the common
            // fields into the object from the database.

            switch (resultSet.getShort(COL_TRANSACTIONTYPE))
            {
              // Payment and credit rows both become an AcquirerOrderOperation; the original
              // command code is kept in token.
              case PaymentType :
              case CreditType :
                result = new AcquirerOrderOperation();
                break;

              case BatchAdminType :
                result = new AcquirerBatchOperation();
                break;

              // An unknown type aborts the whole scan, not just this row.
              default :
                throw new ETillCassetteException();
            }

            result.uniqueKey = resultSet.getString(COL_UNIQUEKEY);
            result.merchantName = resultSet.getString(COL_MERCHANTNAME);
            result.orderNumber = resultSet.getString(COL_ORDERNUMBER);
            result.transactionNumber = resultSet.getString(COL_TRANSACTIONNUMBER);
            result.accountNumber = resultSet.getString(COL_ACCOUNTNUMBER);
            result.transactionType = resultSet.getShort(COL_TRANSACTIONTYPE);
            result.state = resultSet.getShort(COL_STATE);
            result.token = resultSet.getInt(COL_TOKEN);
            result.FSMToken = resultSet.getInt(COL_FSMTOKEN);
            result.currentOperationBatchID = resultSet.getInt(COL_OPERATIONBATCH);

            // read in the Amount object
            short curr = resultSet.getShort(COL_CURRENCY);
            int amt = resultSet.getInt(COL_AMOUNT);
            int amtexp = resultSet.getInt(COL_AMOUNTEXP10);

            // read in the SplitAllowed flag
            short splitsallowed = resultSet.getShort(COL_SPLITSALLOWED);

            //complete paymentAPIparms by setting Amount & SplitsAllowed flag
            Amount amtObj = new Amount(curr, amt, amtexp);
            // A new PaymentAPIParms is built from the stored amount, split flag, deposit flag and
            // batch ID; no other parameters are restored.
            result.paymentapiparms = new PaymentAPIParms();
            result.paymentapiparms.setamount(amtObj);
            if (splitsallowed != 0)
               result.paymentapiparms.setSplitsAllowed(true);
            else
               result.paymentapiparms.setSplitsAllowed(false);
            //set depositFlag
            short dflag = resultSet.getShort(COL_DEPOSITFLAG);
            if (dflag != 0)
               result.paymentapiparms.depositFlag = true;
            else
               result.paymentapiparms.depositFlag = false;
            //retrieve batchID from db
            int bid = resultSet.getInt(COL_BATCHID);
            result.paymentapiparms.batchID = bid;
            
            // read in the activationTime (timestamp)
            Timestamp activjTime = resultSet.getTimestamp(COL_ACTIVATIONTIME);
            result.activationTime = activjTime;
            // read in the setRequestMessageKey
            String setRequestMessageKey = resultSet.getString(COL_SETREQMESSAGE);
            // The request message record is reloaded by its key only when one was stored.
            if (setRequestMessageKey != null)
            {
                // reconstruct the message record
                result.setRequestMessage = SETMessageRecord
                        .retrieveSETMessageRecord(setRequestMessageKey);
            }

            // read in the PDU field
            result.PDUKey = resultSet.getString(COL_PDU);
            // For an inline PDU this yields the bytes with PDUKey null. For a large PDU the bytes
            // are null, and the loop below reads them by PDUKey.
            result.PDU = resultSet.getBytes(COL_PDUFIELD);	         
            // add to the vector of recoverable operations; the
            // protocoldata is reconstructed afterwards.
            operationList.addElement(result);
          }
        }
      }
      catch (SQLException sqle)
      {
        // Query errors are logged with the table name and reported as ETillAbortOperation.
        Vector parms = new Vector();
        parms.addElement(ACQUIREROPERATIONS);
        parms.addElement(sqle.toString());

        ErrorLog.log(ETill.RB_ID, "0469", parms);
        throw new ETillAbortOperation((short) 14, (short) 0);
      }
      finally
      {
        // Ends the query and closes the platform connection on every path. A failure here throws
        // ETillAbortOperation, which replaces any exception from the try block.
        try
        {
          eZArchive.endQuery();
          PlatformCode.getMyPlatform().myCloseConnection();
        }
        catch (Exception eze)
        {
          Vector parms = new Vector();
          parms.addElement(ACQUIREROPERATIONS);
          parms.addElement(eze.toString());

          ErrorLog.log(ETill.RB_ID, "0469", parms);
          throw new ETillAbortOperation((short) 14, (short) 0);
        }
      }
    }

    // for every AcquirerOperation object found, read the protocol Data
    // Hashtable which is stored in a binary field and de-serialize it.
    // Store it in the AcquirerOperation object.

    Enumeration e = operationList.elements();
    AcquirerOperation recoverable;

    // Each retrieved operation reads the binary field keyed by its uniqueKey to rebuild
    // protocoldata, and reads the PDU bytes first when they were stored separately.
    while (e.hasMoreElements())
    {
      recoverable = (AcquirerOperation) e.nextElement();
      
      // If the PDU field is large, then read it from the BinaryField table
      if (recoverable.PDUKey != null)
        recoverable.PDU = ETillArchive.readBinaryField(recoverable.PDUKey);
      
      recoverable.protocoldata = SETCassette.readSerializedHashtable(
              ETillArchive.readBinaryField(recoverable.uniqueKey));
    }

    return operationList;
  }
}
