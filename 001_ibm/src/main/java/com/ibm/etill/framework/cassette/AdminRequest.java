package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.admin.MerchantAdmin;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *
 * Serializable encapsulation of the data and mutual exclusion controls
 * required to access, modify or delete an account, or modify the state of
 * an administrative global function.
 *
 */
public class AdminRequest extends APIRequest
  implements PaymentAPIConstants
{
  static final long serialVersionUID = 7874544466471764002L;

  private static String Copyright() { return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; }

  private FrameworkCassetteAdmin cassette = null;
  private FrameworkMerchantAdmin merchant = null;

  /**
   * Marks this request as a validation request.
   * @see validationMode
   */
  public void setValidationMode()
  {
    validationMode = true;
  }

  /**
   * Marks this request as an execution request.
   * @see validationMode
   */
  public void setExecutionMode()
  {
    validationMode = false;
  }

  /**
   * Returns TRUE when the request is in validation mode and FALSE
   * when the operation is to be executed.
   * @see setValidationMode
   * @see setExecutionMode
   */
  public boolean validationMode()
  {
    return validationMode;
  }

  private boolean validationMode = false;


  //--------------------------------------------------------------------------//
  //
  //

  /**
   * Constructor.
   *
   */
  public AdminRequest(
    int token,
    String cassetteName,
    String merchantNumber,
    ParameterTable frameworkKeywords,
    ParameterTable protocolData )
  throws ETillAbortOperation
  {
    // Admin requests are built without a connection.
    super( token, null, frameworkKeywords, protocolData );

    // A null name means the request does not target a cassette or merchant. A name that does not
    // resolve aborts the request: 601 for a cassette, 602 for a merchant.
    cassette = (cassetteName!=null ? FrameworkCassetteAdmin.obtainObject(cassetteName) : null);
    merchant = (merchantNumber!=null ? FrameworkMerchantAdmin.obtainObject(merchantNumber) : null);

    if ( cassetteName!=null && cassette==null )
    {
      ErrorLog.logError("PMFramework", "0156", null, cassetteName);
      throw new ETillAbortOperation((short)2, (short)601);
    }
    if ( merchantNumber!=null && merchant==null )
    {
      ErrorLog.logError("PMFramework", "0157", null, merchantNumber);
      throw new ETillAbortOperation((short)2, (short)602);
    }

    // Locks are defined last because they read the cassette and merchant resolved above.
    defineMyLocks();
  }

  // Lock mode 1 requests a shared (reader) lock, 2 an exclusive (writer) lock.
  private void defineMyLocks()
  {
    // Monitors are always added in the order framework, cassette, merchant. Tokens whose group
    // uses the cassette or merchant monitor require that name to have been given, or the lookup
    // here dereferences null.
    int token = getToken();
    switch (token)
    {

      // framework shared, cassette exclusive

      case 1219:
      case 1252:
      case 1262:
      case 1263:
      case 1264:
      case 1271:
      case 1274:
      case 1310:

        addMonitor( ETill.getReaderWriterMonitor(), 1 );
        addMonitor( cassette.getCassette().getReaderWriterMonitor(), 2 );
        break;

      // framework exclusive

      case 1251:
      case 1253:
      case 1255:
      case 1277:
      case 1278:
      case 1279:
      case 1281:
      case 1306:
      case 1307:
      case 1308:
      case 1311:

        addMonitor( ETill.getReaderWriterMonitor(), 2 );
        break;

      // framework shared, merchant exclusive

      case 1254:
      case 1268:
      case 1269:
      case 1270:

        addMonitor( ETill.getReaderWriterMonitor(), 1 );
        addMonitor( merchant.getReaderWriterMonitor(), 2 );
        break;

      // framework shared, cassette and merchant exclusive

      case 1256:
      case 1257:
      case 1258:
      case 1272:
      case 1275:

        addMonitor( ETill.getReaderWriterMonitor(), 1 );
        addMonitor( cassette.getCassette().getReaderWriterMonitor(), 2 );
        addMonitor( merchant.getReaderWriterMonitor(), 2 );
        break;

      // framework and cassette shared, merchant exclusive

      case 1259:
      case 1260:
      case 1261:
      case 1265:
      case 1266:
      case 1267:
      case 1273:
      case 1276:

        addMonitor( ETill.getReaderWriterMonitor(), 1 );
        addMonitor( cassette.getCassette().getReaderWriterMonitor(), 1 );
        addMonitor( merchant.getReaderWriterMonitor(), 2 );
        break;

      // no locks

      case 1280:
        // Token 1280 takes no monitors at all, not even the framework one.
        break;


      // Unknown transaction
      default:
        // Any admin token without a case here is refused. A new token needs a lock group added.
        throw new ETillRuntimeException();
    }
  }


  public Object getValue( String keyword )
  {
    return getFrameworkKeywords().get( keyword );
  }

  public Object getValue( String keyword, Object defaultReturnValue )
  {
    return getFrameworkKeywords().get( keyword, defaultReturnValue );
  }

  public CassetteAdmin getCassette()
  {
    return cassette;
  }

  public MerchantAdmin getMerchant()
  {
    return merchant;
  }


  //--------------------------------------------------------------------------//
  //
  //  AdminRequest serializable methods
  //

  /**
   * Serialization method.
   * @serialData
   * <tt>
   *  utf Cassette.getCassetteName<br>
   *  utf MerchantNumber<br>
   *  boolean ValidationMode
   * </tt>
   */
  private void writeObject( ObjectOutputStream out )
  throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {Trace.traceFunctionEntry("MPF", "AdminRequest.writeObject");}
    try
    {
      // An absent cassette or merchant is written as an empty string. The field order must match
      // readObject: cassette, merchant, validation mode.
      out.writeUTF( cassette!=null ? cassette.getCassetteName() : "" );
      out.writeUTF( merchant!=null ? merchant.getMerchantNumber() : "" );
      out.writeBoolean( validationMode );
    }
    catch ( IOException e )
    {
      if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "AdminRequest.writeObject: Exception: "+e.toString());}
      // The IOException detail goes only to the trace. The caller sees a plain abort.
      throw new ETillAbortOperation();
    }
    if (Trace.isAnyoneTracing()) {Trace.traceFunctionExit("MPF", "AdminRequest.writeObject");}
  }

  /**
   * Deserialization method.
   * @serialData
   * <tt>
   *  utf Cassette.getCassetteName<br>
   *  utf MerchantNumber<br>
   *  boolean ValidationMode
   * </tt>
   */
  private void readObject( ObjectInputStream in )
  throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) {Trace.traceFunctionEntry("MPF", "AdminRequest.readObject");}
    try
    {
      cassette = FrameworkCassetteAdmin.obtainObject(in.readUTF());
      merchant = FrameworkMerchantAdmin.obtainObject(in.readUTF());
      validationMode = in.readBoolean();

      // Monitors are not read from the stream. They are rebuilt from the restored cassette and
      // merchant, so the token must still map to a known lock group.
      defineMyLocks();
    }
    catch ( IOException e )
    {
      if (Trace.isAnyoneTracing()) {Trace.traceErrorOccurred("MPF", "AdminRequest.readObject: Exception: "+e.toString());}
      throw new ETillAbortOperation();
    }
    if (Trace.isAnyoneTracing()) {Trace.traceFunctionExit("MPF", "AdminRequest.readObject");}
  }


} // end of AdminRequest class
