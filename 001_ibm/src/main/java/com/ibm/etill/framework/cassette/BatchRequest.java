/*
 * Wraps one batch operation with the objects it touches and the locks it needs. The constructor
 * finds the merchant and account from the batch, aborts if either is missing, and only then
 * registers monitors through defineMyLocks. writeObject stores the flag and four identifiers, not
 * the objects. readObject reads those identifiers back, checks them, looks up the merchant,
 * account and batch again, and then registers the same set of monitors.
 */
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkBatch;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *
 * Serializable encapsulation of the data and mutual exclusion controls
 * required to operate on a batch.
 *
 */
public class BatchRequest extends APIRequest
{
  static final long serialVersionUID = -3718047868547178070L;

  private static String Copyright() { return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; }
  
  private FrameworkBatch batch = null;
  private FrameworkAccountAdmin account = null;
  private FrameworkMerchantAdmin merchant = null;
  /**
   * Picks the account's lock mode in defineMyLocks: true takes it exclusive, false shared.
   */
  private boolean lockBatch = false;


  //--------------------------------------------------------------------------//
  //
  //

  /**
   * Constructor.
   *
   */
  protected BatchRequest(
    int token,
    ETillConnection connection,
    Batch batch,
    boolean lockBatch,
    ParameterTable frameworkKeywords,
    ParameterTable protocolData )
  throws ETillAbortOperation
  {
    super( token, connection, frameworkKeywords, protocolData );

    // The batch must be a non-null FrameworkBatch: a null batch fails on the next line, and any
    // other Batch type fails this cast.
    this.batch = (FrameworkBatch)batch;
    this.merchant = FrameworkMerchantAdmin.obtainObject(batch.getMerchantNumber());
    this.account = (FrameworkAccountAdmin)batch.getAccount();
    this.lockBatch = lockBatch;

    // The merchant is checked before the account, so a batch missing both aborts with 602 and
    // never reaches the 604 check.
    if ( merchant==null )
    {
      ErrorLog.logError("PMFramework", "0155", null, batch.getMerchantNumber());
      throw new ETillAbortOperation((short)2, (short)602);
    }
    if ( account==null )
    {
      ErrorLog.logError("PMFramework", "0154", null, batch.getAccountNumber(), batch.getMerchantNumber());
      throw new ETillAbortOperation((short)2, (short)604);
    }

    // Runs after both null checks because it dereferences merchant and account.
    defineMyLocks();
  }

  // Lock mode 1 requests a shared (reader) lock, 2 an exclusive (writer) lock.
  private void defineMyLocks()
  {
    // Adds five monitors in this order: framework, cassette, merchant, account, batch. The first
    // three are always shared (mode 1) and the batch is always exclusive (mode 2).
    addMonitor( ETill.getReaderWriterMonitor(), 1 );
    addMonitor( batch.getCassetteBatch().cassette().getReaderWriterMonitor(), 1 );
    addMonitor( merchant.getReaderWriterMonitor(), 1 );
    // For example, lockBatch true gives mode 2 here, so this request holds both the account and
    // the batch exclusively.
    addMonitor( account.getReaderWriterMonitor(), lockBatch
                                                  ? 2
                                                  : 1 );
    addMonitor( batch.getReaderWriterMonitor(), 2 );
  }


  public final Batch getBatch()
  {
    return batch;
  }

  public final String getBatchNumber()
  {
    return batch.getBatchNumber();
  }

  /**
   * Reads the number from the account object, not from the batch.
   */
  public final String getAccountNumber()
  {
    return account.getAccountNumber();
  }


  //--------------------------------------------------------------------------//
  //
  //  BatchRequest serializable methods
  //

  /**
   * Serialization method.
   * @serialData
   * <tt>
   *  boolean BatchLock<br>
   *  utf     MerchantNumber<br>
   *  utf     CassetteName<br>
   *  utf     AccountNumber<br>
   *  utf     BatchNumber
   * </tt>
   */
  private void writeObject( ObjectOutputStream out )
  throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {Trace.traceFunctionEntry("MPF", "BatchRequest.writeObject");}

    try
    {
      // These checks run inside the try block, so neither one reaches the IOException handler.
      if ( account==null ) { throw new ETillFrameworkException("BatchRequest.writeObject: null account object!"); }
      if ( batch==null )   { throw new ETillFrameworkException("BatchRequest.writeObject: null batch object!"); }

      // The merchant number and cassette name come from the account, not from the merchant field
      // or the batch. readObject must read the fields in exactly this order.
      out.writeBoolean( lockBatch );
      out.writeUTF( account.getMerchantNumber() );
      out.writeUTF( account.getCassetteName() );
      out.writeUTF( account.getAccountNumber() );
      out.writeUTF( batch.getBatchNumber() );
    }
    catch ( IOException e )
    {
      if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "BatchRequest.writeObject: Exception: "+e.toString());}
      throw new ETillAbortOperation();
    }

    if (Trace.isAnyoneTracing()) {Trace.traceFunctionExit("MPF", "BatchRequest.writeObject");}
  }

  /**
   * Deserialization method; reads the data written by writeObject.
   */
  private void readObject( ObjectInputStream in )
  throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {Trace.traceFunctionEntry("MPF", "BatchRequest.readObject");}

    try
    {
      // Reads in the order writeObject wrote: flag, merchant, cassette, account, batch.
      lockBatch = in.readBoolean();
      String tmpMerchNum  = in.readUTF();
      String tmpCassette  = in.readUTF();
      String tmpAcctNum   = in.readUTF();
      String tmpBatchNum  = in.readUTF();

      // Validate the parameters
      if (tmpMerchNum==null || tmpMerchNum.length()==0 || tmpMerchNum.length() > 9)
      {
        throw new ETillFrameworkException("BatchRequest.readObject: invalid merchantNumber: " + tmpMerchNum);
      }
      if (tmpCassette==null || tmpCassette.length()==0)
      {
        throw new ETillFrameworkException("BatchRequest.readObject: invalid cassetteName: " + tmpCassette);
      }
      if (tmpAcctNum==null || tmpAcctNum.length()==0 || tmpAcctNum.length() > 9)
      {
        throw new ETillFrameworkException("BatchRequest.readObject: invalid accountNumber: " + tmpAcctNum);
      }
      if (tmpBatchNum==null || tmpBatchNum.length()==0 || tmpBatchNum.length() > 9)
      {
        throw new ETillFrameworkException("BatchRequest.readObject: invalid batchNumber: " + tmpBatchNum);
      }


      // Get the merchant from the specified merchantNumber
      merchant = FrameworkMerchantAdmin.obtainObject(tmpMerchNum);
      if (merchant==null)
      {
        if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "BatchRequest.readObject: can't find merchant "+tmpMerchNum);}
        throw new ETillAbortOperation();
      }
      
      // Get the account from the specified cassetteName, merchantNumber and accountNumber
      account = FrameworkAccountAdmin.obtainObject(tmpCassette, tmpMerchNum, tmpAcctNum);
      if (account==null)
      {
        if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "BatchRequest.readObject: can't find account "+tmpCassette+":"+tmpMerchNum+":"+tmpAcctNum);}
        throw new ETillAbortOperation();
      }

      // Get the batch from the specified merchantNumber and batchNumber
      batch = FrameworkSupervisor.retrieveBatch(tmpMerchNum, tmpBatchNum);
      if (batch==null)
      {
        if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "BatchRequest.readObject: can't find batch "+tmpBatchNum+" for merchant "+tmpMerchNum);}
        throw new ETillAbortOperation();
      }

      // Rebuilds the monitor list from the restored objects, using the lockBatch flag read above.
      defineMyLocks();
    }
    catch ( IOException e )
    {
      if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "BatchRequest.readObject: Exception: "+e.toString());}
      throw new ETillAbortOperation();
    }

    if (Trace.isAnyoneTracing()) {Trace.traceFunctionExit("MPF", "BatchRequest.readObject");}
  }


} // end of BatchRequest class
