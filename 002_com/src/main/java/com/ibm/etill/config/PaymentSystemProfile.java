package com.ibm.etill.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the "payment system profile".
 * 
 * A <B>payment system profile</B> is simply a configuration value of a payment system.
 * <UL>
 *  <LI> merchant name
 *  <LI> payment system name
 *  </UL>
 * This class will connect to the database to manipulate the configuration database table, ETPAYSYSCFG.
 */
public final class PaymentSystemProfile
    implements ConstPaymentSystemProfile
{
      private static String Copyright(){   return " (c) Copyright Example Corporation 1997, 1998."; }
      
   private static Hashtable paymentSystemCollection = new Hashtable();

   private final static String PaymentSystemConfigTable = "ETPAYSYSCFG";
   private final static String MERCHANTNAME = "MERCHANTNAME";
   private final static String PAYMENTSYSTEMNAME    = "PAYMENTSYSTEMNAME";
   private String  MerchantName;
   private String  PaymentSystemName;

/**
 * PaymentSystemProfile constructor method -- 从一个数据库记录读取值 (初始化。
 * The merchant number must conform a few rules
 * - A merchant number must be numeric
 * - The merchant number length is nine digits or less
 * 
 * 您能够改变这个对象, 只要调用对象相应的设定-方法。
 * This methods uses the setter methods to make sure that 属性值将正确。
 *@param resultSet  -- the resultSet that was created from reading the ETPAYSYSCFG row.
 * This will assume that the query passed in was correct and include all the columns
 * required when creating a primary key.
 */
private PaymentSystemProfile( ResultSet resultSet )
  {
   // If a column read fails, the error is logged as 0412 and the object is still built, possibly
   // with a null field. Invalid column values throw IllegalArgumentException out of the
   // constructor.
   try
   {
      this.setMerchantName( resultSet.getString(MERCHANTNAME ) );
      this.setPaymentSystemName( resultSet.getString(PAYMENTSYSTEMNAME ) );
    }                   
   catch(SQLException e )
   {
      // 0412: error while reading a row from the table
      Vector merge = new Vector();
      merge.addElement(this.PaymentSystemConfigTable);
      merge.addElement(e.toString());

      ErrorLog.log(ETill.RB_ID, "0412", merge );
   }   


  }

 /**
 * PaymentSystemProfile constructor method -- 当设定可允许的值的时候调用
 * <p> 
 * Use the setter methods to set the attribute values.
 */
public PaymentSystemProfile(  )
  {
 }

/**
 * Clear an entire collection of local records and load them 从数据库内的ETPAYSYSCFG表
 */
public static void retrieveConfigRecords() throws ETillInitException
  {
   PaymentSystemProfile payment_record = null;
    ETillArchive archive = new ETillArchive();

   // The collection is cleared and reloaded while holding the same lock that executeSQLCommand
   // uses, so a reload never interleaves with an add or a delete.
   synchronized( ETillArchive.archiveLock  )
   {
      try
      {
         // Clear any previous records
         paymentSystemCollection.clear();

        // begin a query
          StringBuffer query = new StringBuffer("SELECT * FROM ").append(ETillArchive.getOwner())
                   .append(".").append(PaymentSystemConfigTable);
       ResultSet qrset = archive.beginQuery( query.toString() );

         for ( boolean result = qrset.next(); (result ); result = qrset.next() )
         {
            // found a row, instantiate a payment system profile for each row
            payment_record = new PaymentSystemProfile( qrset );
            // Rows whose concatenated keys are equal overwrite one another, so the last row read
            // wins.
            paymentSystemCollection.put( payment_record.primaryKey(), payment_record );
            // trace each record read
            if(Trace.tracing()) Trace.trace("PaymentSystemProfile read from " + PaymentSystemConfigTable + System.getProperty("line.separator") + payment_record.toString() );
         }
        
         // no records were found
         if ( paymentSystemCollection.size() == 0)
            if(Trace.tracing()) Trace.trace("No PaymentSystemProfiles were found in the " + PaymentSystemConfigTable + "database table.");
       
      }
      catch (SQLException sql )
      {
         ErrorLog.logError( ETill.RB_ID, "0413", sql, PaymentSystemConfigTable, sql.toString() );
         throw new ETillInitException("SQL exception while reading " + PaymentSystemConfigTable, 0 );
      }
      finally
      {
         try
         {
            // endQuery runs on both the success path and the failure path. If it fails, it throws
            // its own ETillInitException, which replaces any SQL error already being thrown.
            archive.endQuery();
         }
         catch ( Exception e )
         {
            ErrorLog.logError( ETill.RB_ID, "0413", e, PaymentSystemConfigTable, e.toString() );
            throw new ETillInitException("ETillAbortOperation while reading " + PaymentSystemConfigTable, 0 );
         }
      }
   // end synchronized
   }

 }

/**
 * 读取当前配置记录的总数。
 *@return int总数。
 */
public static int howManyConfigRecords()
  {
   return paymentSystemCollection.size();
 }

/**
 * 读取支付系统配置记录信息。
 *@return Enumeration的内容。
 */
public static Enumeration getConfigRecords()
  {
   return paymentSystemCollection.elements();
 }

/**
 * 通过它的主键删除配置记录。
 *@param key 主键。
 */
public static void deleteLocalRecord(String key)
  {
   paymentSystemCollection.remove( key );
 }

/**
 * Return the PaymentSystemProfile concatenating the keys.
 * 
 * Retrieved the primary keys from values in the static hash table memory.
 *@return PaymentSystemProfile主键的PaymentSystemProfile.
 */
public static PaymentSystemProfile lookupWithKeys( String Key1, String Key2 )
  {
   // This builds the key the same way primaryKey does, so a lookup finds only records stored under
   // exactly that concatenation.
   return ( PaymentSystemProfile ) paymentSystemCollection.get( new StringBuffer(String.valueOf(Key1)).append(Key2).toString() );
 }

/**
 * Add a new PaymentSystem Record
 */
public void addConfigRecord() throws ETillAbortOperation
  {
      executeSQLCommand( "ADD" );
 }

/**
 * Delete the existing payment system record based on the keys - MerchantName and PaymentSystemName.
 */
public void deleteConfigRecord() throws ETillAbortOperation
  {
      executeSQLCommand( "DELETE" );
  }

/**
 * Execute the SQL command here so for it only creates one connection
 * for all the SQL operations.
 * @return int the number of rows inserted or deleted
 */
private int executeSQLCommand( String command ) throws ETillAbortOperation
  {
   Connection connection = null;
   PreparedStatement prepared = null;
    String SQLcommand=null;
      int rows_modified = 0;
      
      // Both key fields must be set before any SQL is built, because both are bound as parameters
      // 1 and 2.
      if ((this.getMerchantName() == null) || (this.getPaymentSystemName() == null))
      {
         ErrorLog.logError( ETill.RB_ID, "0414", null, this.getMerchantName(), this.getPaymentSystemName() );
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
      ETillArchive transaction = new ETillArchive();
      //
      // ----
      // sync here so for program can provide Transactional unit of work for DML.
      //  this guarantees that only one connection will be made for all the SQL statements.
      //
      synchronized( ETillArchive.archiveLock  )
      {                
       connection = transaction.beginTransaction();
        try
        {
            // Only "ADD" and "DELETE" are matched, ignoring case. Any other command leaves
            // prepared as null.
            if ( command.equalsIgnoreCase("DELETE") )
            {
               SQLcommand = CreateDeletePreparedStatement();
              prepared =  connection.prepareStatement(SQLcommand );
              prepared.setString(1, this.getMerchantName() );
              prepared.setString( 2, this.getPaymentSystemName() );
            }
            else if ( command.equalsIgnoreCase("ADD") )
            {
               SQLcommand = CreateInsertIntoPreparedStatement();
               prepared =  connection.prepareStatement(SQLcommand );
               prepared.setString(1, this.getMerchantName() );
               prepared.setString( 2, this.getPaymentSystemName() );
            }
            
         if(Trace.tracing()) Trace.trace( "Execute the following SQL Command \n" + SQLcommand +
                                System.getProperty("line.separator") + this.toString() );

         // execute the statement on this connection
         rows_modified = prepared.executeUpdate();             
         prepared.close();
         
         // Use transaction unit of work semantics
         // if _ANY_ statement in this block fails, then close the connection and rollback the unit of work.
         transaction.commitAndCloseTransaction( connection );
        }
        catch(SQLException sql )
        {
            try
            {
                transaction.rollbackAndCloseTransaction( connection );
            }
            catch ( Exception ignoredException ) {}

                // 0470: error on the configuration table for the operation
                Vector merge = new Vector();
                merge.addElement( command );
                merge.addElement(PaymentSystemConfigTable);
            merge.addElement(sql.toString() );
            ErrorLog.log(ETill.RB_ID, "0470", merge );

            throw new ETillAbortOperation((short) 14, (short) 0);
        }
      }
      
      return( rows_modified );
 }

/**
 * 建造插入的SQL语句。
 * The columns returned will exclude any column that is undefined.
 */
private String CreateInsertIntoPreparedStatement( )
  {
      String labels_and_values[] =  this.getParameterLabelsAndValues();      
      String labels= new String();
      String values= new String();

      // The optional columns are appended only when both the labels and the values are present,
      // each with a leading comma so they follow the two key columns.
      if ( ( labels_and_values[0] != null ) && ( labels_and_values[1] != null ) )
      {
          labels = new StringBuffer( "," ).append(labels_and_values[0]).toString();
          values = new StringBuffer( "," ).append(labels_and_values[1]).toString();
      }
      
      StringBuffer insertStmd  =  new StringBuffer("INSERT INTO ").append(ETillArchive.getOwner()).append(".").append(PaymentSystemConfigTable).append(" (").append(MERCHANTNAME).append(", ").append(PAYMENTSYSTEMNAME);

      // place parameter values for each column
      insertStmd.append(labels).append(") VALUES ( ?, ?").append(values).append(" )");

      return insertStmd.toString();

   }


/**
 * 建造基于各自主键的删除SQL。
 * 构造SQL语句 "DELETE FROM tbl_name WHERE MERCHANTNAME = ? AND PAYMENTSYSTEMNAME = ?".
 * 该方法利用了 prepared statement，所以 SQL 命令 (Statement) 只编译 (prepared) 一次.<p>
 */
private String CreateDeletePreparedStatement( )
  {
      StringBuffer deleteStmd  =  new StringBuffer("DELETE FROM ").append(ETillArchive.getOwner()).append(".").append(PaymentSystemConfigTable).append(" where ").append(MERCHANTNAME).append(" = ? AND ").append(PAYMENTSYSTEMNAME).append(" = ?");

      return deleteStmd.toString();
 }

/**
 * Sets no further parameters; returns the given column counter unchanged.
 */
private int setParameterValues(PreparedStatement sql, int columnCounter )
  {

    // The counter is returned unchanged because no parameters are bound here.
    int counter = columnCounter;

    return counter;
 }

/**
 * Builds the labels and values of the optional columns.
 *@return an array of 2 string objects.
 *The first string holds all the labels.
 *The second string holds all the values (question marks).
 */
private String[] getParameterLabelsAndValues()
  {
      // Both strings start empty, so the first branch is never taken and both results are always
      // null.
      String labels=new String();
      String values=new String();
      String results[] = new String[2];

      if ( labels != null && labels.length() > 0)
      {
        results[0] = labels.substring( 0, labels.length() - 1 ); // cut off the last ','
        results[1] = values.substring( 0, values.length() -1  ); // cut off the last ','
      }
      else
      {
       results[0] = null;
       results[1] = null;
      }

      return results;
 }

/**
 * 返回该对象的描述。
 */
public String toString()
{
    String SLASHN = System.getProperty("line.separator");
    
    StringBuffer describeMe = new StringBuffer(MERCHANTNAME).append(" = ").append(this.getMerchantName()).append(SLASHN).append(PAYMENTSYSTEMNAME).append(" = ").append(this.getPaymentSystemName()).append(SLASHN);
    
    return( describeMe.toString() );
 }

// debug
public void displayConfigRecord()
   {
    if(Trace.tracing()) Trace.trace( "PaymentSystemProfile " +
                                System.getProperty("line.separator") +
                               this.toString() );
 }

/** 
 * 构造和返回主键。
 */
public String primaryKey()
  {
   // The key is the merchant name followed directly by the payment system name, with no separator,
   // so "12" + "3AB" and "123" + "AB" both give "123AB". A null merchant name becomes the text
   // "null".
   return new StringBuffer(String.valueOf(MerchantName)).append(PaymentSystemName).toString();
 }

/**
 * Sets the value of the merchant name.
 * Emit an error if it is not numeric or has more than 9 digits.
 *@param mname
 */
public void setMerchantName( String mname )
  {
    try
    {
        // This parse is only a check and its result is discarded. A non-numeric value throws
        // NumberFormatException, which is an IllegalArgumentException, so it is caught below
        // together with the length error.
        Integer testMName = new Integer(mname);
        if ( mname.length() > 9 )
            throw new IllegalArgumentException("MerchantNumber must be nine digits long or less");
            
    }
    catch (IllegalArgumentException exception )
    {
        // 0415: illegal merchant name value
        Vector merge = new Vector();
        merge.addElement( mname );
        ErrorLog.log(ETill.RB_ID, "0415", merge );
        // The exception is logged as 0415 and then rethrown, so MerchantName keeps its previous
        // value when the new value is rejected.
        throw exception;
    }
      
    MerchantName = mname;
 }

/**
 * Sets the value of the payment system name.
 * It must not be null or empty and must be at most 64 characters long.
 *@param panm
 */
public void setPaymentSystemName( String panm )
  {
   // The payment system name must be 1 to 64 characters long; a null or empty name is rejected
   // before any assignment.
   if (( panm == null ) || (panm.length() == 0 ) || (panm.length() > 64) )
    throw new IllegalArgumentException("PaymentSystemName is either null or has an invalid length");
   
   PaymentSystemName = panm;
 }

/**
 * 读取商家名。
 *@return 商家名。
 */
public String getMerchantName()
{
  return MerchantName;
}

/**
 * 读取支付系统名。
 * @return 支付系统名。
 */
public String getPaymentSystemName()
{
  return PaymentSystemName;
}

}
