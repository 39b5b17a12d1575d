/*
 * Re-encrypts the PAN, Expiry and CVV2 columns of every VisaNetOrder row, moving them from the
 * decryption key to the encryption key. The rows are processed in batches drawn from a single open
 * query. readData fills encryptedData with the next batch, reencryptData rewrites those same row
 * maps and lists them in reencryptedData, and writeData updates each row by its merchant and order
 * number. The cursor and both vectors are shared fields, so each batch needs the three calls in
 * that order, and the inherited flags record whether the query has run and whether rows remain.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

// order encrypted data migration for VISANet component
public class VisaNetOrderEncryptedDataMigrator extends CassetteOrderEncryptedDataMigrator {

  static public final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2008";

  // name of the table which stores the data of this component
  private static final String TBL_ORDER = "VisaNetOrder";

  // name of columns in the tables which store encrypted data
  private static final String MERCHNAT_NUMBER = "MerchantNumber";
  private static final String ORDER_NUMBER = "OrderNumber";
  private static final String PAN = "PAN";
  private static final String EXPIRY = "Expiry";
  /**
   * In this table the card verify code is in a column named CVV2, so both the SELECT and the
   * UPDATE use that name through this constant.
   */
  private static final String CARDVERIFYCODE = "CVV2";

  /**
   * Running total of rows read so far: a full batch adds NUM_OF_SQLS_IN_TRANSACTION, and the final
   * partial batch adds its own count.
   */
  private long counter = 0;

  /**
   * Reads every row with no WHERE clause; the database owner prefix is fixed when the class is
   * initialised, since the string is built in a static final initialiser.
   */
  private static final String READ_SQL = new StringBuilder( "SELECT " )
      .append( MERCHNAT_NUMBER ).append( "," ).append( ORDER_NUMBER ).append(
          "," ).append( PAN ).append( "," ).append( EXPIRY ).append( "," )
      .append( CARDVERIFYCODE ).append( " FROM " ).append(
          ETillArchive.geteTillDatabaseOwner() ).append( "." ).append(
          TBL_ORDER ).toString();

  /**
   * The three SET placeholders come before the two WHERE keys, and writeData binds them as
   * parameters 1 to 5 in that order.
   */
  private static final String WRITE_SQL = new StringBuilder( "UPDATE " )
      .append( ETillArchive.geteTillDatabaseOwner() ).append( "." ).append(
          TBL_ORDER ).append( " SET " ).append( PAN ).append( "=?, " ).append(
          EXPIRY ).append( " =?, " ).append( CARDVERIFYCODE ).append(
          " =? WHERE " ).append( MERCHNAT_NUMBER ).append( " =? AND " ).append(
          ORDER_NUMBER ).append( "=?" ).toString();

  /**
   * Holds the cursor between readData calls so each batch continues from the last row read; it is
   * assigned only when the query runs.
   */
  private ResultSet resultSet = null;

  /**
   * Both vectors refer to the same Hashtable row objects once reencryptData has run.
   */
  private Vector encryptedData = new Vector();
  private Vector reencryptedData = new Vector();

  public VisaNetOrderEncryptedDataMigrator( int[] decryptionKey,
      int[] encryptionKey ) {
    super( "VisaNet", decryptionKey, encryptionKey );
  }

  /**
   * For a batch size of 100 and exactly 100 rows, the first call fills the batch, breaks and
   * leaves the more-data flag set; the second call reads nothing, leaves row_counter at 0 and
   * clears the flag.
   */
  protected void readData() throws SQLException, ETillAbortOperation {

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionEntry( "VisaNet",
          "VisaNetOrderEncryptedDataMigrator.readData()" );
    }

    Statement stmt = null;

    int row_counter = 0;

    // at most NUM_OF_SQLS_IN_TRANSACTION rows are read per call; the result
    // set stays open between calls

    if ( !getIsCurrentSqlExecuted() ) {
      // Executes only while the inherited flag says the query has not run yet, which is the first
      // call of a migration.
      stmt = getDb_connection().createStatement();
      resultSet = stmt.executeQuery( READ_SQL );
      setIsCurrentSqlExecuted( true );
    }

    if ( resultSet != null ) {
      // Clearing here keeps reencryptData from seeing rows of the previous batch.
      encryptedData.clear();

      while ( resultSet.next() ) {

        // Hashtable cannot hold null, so the merchant and order numbers must be non-null, while
        // null encrypted columns are left out of the map.
        Hashtable row = new Hashtable();

        row.put( MERCHNAT_NUMBER, resultSet.getString( MERCHNAT_NUMBER ) );
        row.put( ORDER_NUMBER, resultSet.getString( ORDER_NUMBER ) );

        if ( resultSet.getString( PAN ) != null ) {
          row.put( PAN, resultSet.getString( PAN ) );
        }

        if ( resultSet.getString( EXPIRY ) != null ) {
          row.put( EXPIRY, resultSet.getString( EXPIRY ) );
        }

        if ( resultSet.getString( CARDVERIFYCODE ) != null ) {
          row.put( CARDVERIFYCODE, resultSet.getString( CARDVERIFYCODE ) );
        }

        encryptedData.add( row );

        row_counter++;

        // -1 marks a full batch, so the check below knows rows may remain.
        if ( row_counter == NUM_OF_SQLS_IN_TRANSACTION ) {
          // there may be more data to read
          row_counter = -1;
          break;
        }
      }

      // A count of zero or more means the cursor was exhausted before the batch filled.
      if ( row_counter >= 0 ) {
        // data in table has been completely read
        setMoreDataAvailable( false );
        counter += row_counter;
      }
      else {
        // there may be more data to read
        counter += NUM_OF_SQLS_IN_TRANSACTION;
      }
    }
    else {
      // A null cursor is reported only when tracing is on, and the call then returns with
      // encryptedData and the flags unchanged.
      if ( Trace.isAnyoneTracing() ) {
        String msg = "Null ResultSet when reading VisaNetOrder encrypted data.";
        Trace.traceDebug( "VisaNet", msg );
      }
    }

    // Only the call that created stmt can close it, and only when that call also reached the end
    // of the table.
    if ( stmt != null && !getIsMoreDataAvailable() ) {
      stmt.close();
    }

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionExit( "VisaNet",
          "VisaNetOrderEncryptedDataMigrator.readData()" );
    }
  }

  /**
   * Decrypts each present field, trims leading and trailing whitespace from the clear text, and
   * encrypts it with the new key, passing 24 for PAN and 8 for Expiry and CVV2; each row is
   * updated in place.
   */
  protected void reencryptData() throws ETillAbortOperation {

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionEntry( "VisaNet",
          "VisaNetOrderEncryptedDataMigrator.reencryptData()" );
    }

    Hashtable row = null;
    String encryptedPAN = null;
    String encryptedExpiry = null;
    String encryptedCardVerifyCode = null;
    String clearPAN = null;
    String clearExpiry = null;
    String clearCardVerifyCode = null;

    // Emptied for each batch so writeData touches only this batch's rows.
    reencryptedData.clear();

    for ( int i = 0; i < encryptedData.size(); i++ ) {

      row = (Hashtable) encryptedData.get( i );

      encryptedPAN = (String) row.get( PAN );
      encryptedExpiry = (String) row.get( EXPIRY );
      encryptedCardVerifyCode = (String) row.get( CARDVERIFYCODE );

      // A column that was null on read is absent from the row and stays so.
      if ( encryptedPAN != null ) {
        clearPAN = PSCassetteUtil.decryptString( encryptedPAN, getDecryptionKey(), true ).trim();
        encryptedPAN = PSCassetteUtil.encryptString( clearPAN, 24, getEncryptionKey() );
        row.put( PAN, encryptedPAN );
      }

      if ( encryptedExpiry != null ) {
        clearExpiry = PSCassetteUtil.decryptString( encryptedExpiry, getDecryptionKey(),
            true ).trim();
        encryptedExpiry = PSCassetteUtil.encryptString( clearExpiry, 8, getEncryptionKey() );
        row.put( EXPIRY, encryptedExpiry );
      }

      if ( encryptedCardVerifyCode != null ) {
        clearCardVerifyCode = PSCassetteUtil.decryptString( encryptedCardVerifyCode,
            getDecryptionKey(), true ).trim();
        encryptedCardVerifyCode = PSCassetteUtil.encryptString( clearCardVerifyCode, 8, getEncryptionKey() );
        row.put( CARDVERIFYCODE, encryptedCardVerifyCode );
      }

      reencryptedData.add( row );
    }

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionExit( "VisaNet",
          "VisaNetOrderEncryptedDataMigrator.reencryptData()" );
    }
  }

  /**
   * A field absent from the row is passed to addString as null.
   */
  protected void writeData() throws SQLException, ETillAbortOperation {

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionEntry( "VisaNet",
          "VisaNetOrderEncryptedDataMigrator.writeData()" );
    }

    PreparedStatement pstmt;

    Hashtable row = null;

    for ( int i = 0; i < reencryptedData.size(); i++ ) {

      row = (Hashtable) reencryptedData.get( i );

      // Each row gets its own prepared statement, closed after the update; an SQLException stops
      // the loop and leaves the remaining rows of the batch unwritten.
      pstmt = getDb_connection().prepareStatement( WRITE_SQL );
      pstmt.clearParameters();

      ETillArchive.addString( (String) row.get( PAN ), pstmt, 1 );
      ETillArchive.addString( (String) row.get( EXPIRY ), pstmt, 2 );
      ETillArchive.addString( (String) row.get( CARDVERIFYCODE ), pstmt, 3 );

      ETillArchive.addString( (String) row.get( MERCHNAT_NUMBER ), pstmt, 4 );
      ETillArchive.addString( (String) row.get( ORDER_NUMBER ), pstmt, 5 );

      pstmt.executeUpdate();
      pstmt.close();
    }

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionExit( "VisaNet",
          "VisaNetOrderEncryptedDataMigrator.writeData()" );
    }
  }
}
