/*
 * Re-encrypts the PAN, Expiry and CardVerifyCode columns of every PaymentechOrder row, decrypting
 * with the decryption key and encrypting again with the encryption key passed to the constructor.
 * readData copies the next batch of rows from one open query into encryptedData. reencryptData
 * rewrites the field values of those row maps and lists them in reencryptedData. writeData then
 * updates each row, keyed by merchant and order number. The cursor and both vectors are shared
 * fields, so each batch needs the three calls in that order, and the inherited SQL-executed and
 * more-data flags record whether the query has run and whether the table is exhausted.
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

public class PaymentechOrderEncryptedDataMigrator extends CassetteOrderEncryptedDataMigrator {

  static public final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2008";

  // name of the table which stores the data of this component
  private static final String TBL_ORDER = "PaymentechOrder";

  // name of columns in the tables which store encrypted data
  private static final String MERCHNAT_NUMBER = "MerchantNumber";
  private static final String ORDER_NUMBER = "OrderNumber";
  private static final String PAN = "PAN";
  private static final String EXPIRY = "Expiry";
  private static final String CARDVERIFYCODE = "CardVerifyCode";

  /**
   * Running total of rows read across readData calls: a full batch adds
   * NUM_OF_SQLS_IN_TRANSACTION, and the final partial batch adds its own row count.
   */
  private long counter = 0;

  /**
   * Selects every row of the table with no WHERE clause; the owner prefix is fetched from
   * ETillArchive once, when the class is initialised, because the string is a static final field.
   */
  private static final String READ_SQL = new StringBuilder( "SELECT " )
      .append( MERCHNAT_NUMBER ).append( "," ).append( ORDER_NUMBER )
      .append( "," ).append( PAN ).append( "," ).append( EXPIRY ).append( "," )
      .append( CARDVERIFYCODE ).append( " FROM " ).append(
          ETillArchive.geteTillDatabaseOwner() ).append( "." ).append(
          TBL_ORDER ).toString();

  /**
   * Parameters 1 to 3 are the new PAN, Expiry and CardVerifyCode values and parameters 4 and 5
   * pick the row by merchant and order number; writeData binds them in exactly this order.
   */
  private static final String WRITE_SQL = new StringBuilder( "UPDATE " )
      .append( ETillArchive.geteTillDatabaseOwner() ).append( "." ).append(
          TBL_ORDER ).append( " SET " ).append( PAN ).append( "=?, " ).append(
          EXPIRY ).append( " =?, " ).append( CARDVERIFYCODE ).append(
          " =? WHERE " ).append( MERCHNAT_NUMBER ).append( " =? AND " ).append(
          ORDER_NUMBER ).append( "=?" ).toString();

  /**
   * Kept between readData calls so that each call resumes where the previous batch stopped; it is
   * assigned only on the call that runs the query.
   */
  private ResultSet resultSet = null;

  /**
   * encryptedData holds the current batch as read, and reencryptedData holds the same Hashtable
   * objects after their field values have been replaced.
   */
  private Vector encryptedData = new Vector();
  private Vector reencryptedData = new Vector();

  public PaymentechOrderEncryptedDataMigrator( int[] decryptionKey,
      int[] encryptionKey ) {
    super( "Paymentech", decryptionKey, encryptionKey );
  }

  /**
   * With a batch size of 100 and 200 rows, the first call reads 100 and breaks, the second does
   * the same, and the third finds no row, keeps row_counter at 0 and clears the more-data flag;
   * with 250 rows the third call reads 50 and clears it.
   */
  protected void readData() throws SQLException, ETillAbortOperation {
    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionEntry( "Paymentech",
          "PaymentechOrderEncryptedDataMigrator.readData()" );
    }

    Statement stmt = null;

    int row_counter = 0;

    // at most NUM_OF_SQLS_IN_TRANSACTION rows are read per call; the result
    // set stays open between calls

    if ( !getIsCurrentSqlExecuted() ) {
      // Runs only while the inherited flag says the query has not yet executed; later calls read
      // straight from the stored resultSet.
      stmt = getDb_connection().createStatement();
      resultSet = stmt.executeQuery( READ_SQL );
      setIsCurrentSqlExecuted( true );
    }

    if ( resultSet != null ) {
      // Drops the previous batch so that reencryptData sees only rows fetched by this call.
      encryptedData.clear();

      while ( resultSet.next() ) {

        // Hashtable rejects null values, so the merchant and order numbers must be non-null, while
        // the three encrypted columns are stored only when present and are absent from the map
        // otherwise.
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

        // Setting row_counter to -1 tells the check below that the loop stopped because the batch
        // was full, not because next() ran out of rows.
        if ( row_counter == NUM_OF_SQLS_IN_TRANSACTION ) {
          // there may be more data to read
          row_counter = -1;
          break;
        }
      }

      // A non-negative count means next() returned false before the batch filled, so no rows
      // remain.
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
      // No exception is raised here; encryptedData and the more-data flag are left as they were.
      System.out
          .println( "Error: Null ResultSet when reading PaymentechOrder encrypted data." );
    }

    // stmt is non-null only on the call that ran the query, so the statement is closed here only
    // when that same call also read the whole table.
    if ( stmt != null && !getIsMoreDataAvailable() ) {
      stmt.close();
    }

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionExit( "Paymentech",
          "PaymentechOrderEncryptedDataMigrator.readData()" );
    }
  }

  /**
   * Each present field is decrypted, stripped of leading and trailing whitespace, and encrypted
   * with the new key, with 24 passed for PAN and 8 for the other two. The rows are changed in
   * place.
   */
  protected void reencryptData() throws ETillAbortOperation {

    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionEntry( "Paymentech",
          "PaymentechOrderEncryptedDataMigrator.reencryptData()" );
    }

    Hashtable row = null;
    String encryptedPAN = null;
    String encryptedExpiry = null;
    String encryptedCardVerifyCode = null;
    String clearPAN = null;
    String clearExpiry = null;
    String clearCardVerifyCode = null;

    // Cleared per batch so that writeData does not write the rows of an earlier call again.
    reencryptedData.clear();

    for ( int i = 0; i < encryptedData.size(); i++ ) {

      row = (Hashtable) encryptedData.get( i );

      encryptedPAN = (String) row.get( PAN );
      encryptedExpiry = (String) row.get( EXPIRY );
      encryptedCardVerifyCode = (String) row.get( CARDVERIFYCODE );

      // A field that was null in the database is absent from the row and is skipped.
      if ( encryptedPAN != null ) {
        clearPAN = PSCassetteUtil.decryptString( encryptedPAN, getDecryptionKey(), true )
            .trim();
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
      Trace.traceFunctionExit( "Paymentech",
          "PaymentechOrderEncryptedDataMigrator.reencryptData()" );
    }
  }

  /**
   * A field absent from the row reaches addString as null.
   */
  protected void writeData() throws SQLException, ETillAbortOperation {
    if ( Trace.isAnyoneTracing() ) {
      Trace.traceFunctionEntry( "Paymentech",
          "PaymentechOrderEncryptedDataMigrator.writeData()" );
    }

    PreparedStatement pstmt;

    Hashtable row = null;

    for ( int i = 0; i < reencryptedData.size(); i++ ) {

      row = (Hashtable) reencryptedData.get( i );

      // A statement is prepared and closed for each row; an SQLException from any update leaves
      // the loop, so the later rows of the batch are not written.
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
      Trace.traceFunctionExit( "Paymentech",
          "PaymentechOrderEncryptedDataMigrator.writeData()" );
    }
  }
}
