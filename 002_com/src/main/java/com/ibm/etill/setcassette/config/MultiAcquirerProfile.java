package com.ibm.etill.setcassette.config;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.setcassette.SETCassette;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One row of the ETCHOOSEACQCFG table: it maps a merchant, promotional card name, cardholder BIN
 * range and brand to an account number and option ID. The static members hold every row read by
 * retrieveConfigRecords.
 */
public class MultiAcquirerProfile
{

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
      }

      private static final String MultiAcquirerConfigTable = "ETCHOOSEACQCFG";

      private static final String MERCHANTNAME    = "MERCHANTNAME";
      private static final String PROMCARDNAME    = "PROMCARDNAME";
      private static final String CARDHOLDERBINFROM   = "CARDHOLDERBINFROM";
      private static final String CARDHOLDERBINTO   = "CARDHOLDERBINTO";
      private static final String ACCOUNTNUMBER   = "ACCOUNTNUMBER";
      private static final String BRANDID     = "BRANDID";
      private static final String OPTIONID    = "OPTIONID";

      /**
       * Set once the first load starts and never reset, so the table is read at most once per
       * class load.
       */
      private static boolean retrieved=false;

      /**
       * Shared by every caller. Rows are only appended here, never removed.
       */
      private static Vector theMultiAcquirerProfile=new Vector();
      private static String myName="MultiAcquiereProfile";

      private String MerchantName;
      private String PromCardName;
      private int ChBinFrom;
      private int ChBinTo;
      private String AccountNumber;
      private String BrandID;
      private String OptionID;

      /**
       * Every column goes through its setter, so a row that fails a length or range check throws
       * IllegalArgumentException. Only SQLException is caught here; it is logged and turned into
       * ETillRuntimeException.
       */
      private MultiAcquirerProfile(ResultSet rs) {
          try {

              setMerchantName(rs.getString(MERCHANTNAME));
              setPromCardName(rs.getString(PROMCARDNAME));
              setChBinFrom(rs.getInt(CARDHOLDERBINFROM));
              setChBinTo(rs.getInt(CARDHOLDERBINTO));
              setAccountNumber(rs.getString(ACCOUNTNUMBER));
              setBrandID(rs.getString(BRANDID));
              setOptionID(rs.getString(OPTIONID));
          }
          catch(SQLException e) {
              ErrorLog.logError(SETCassette.getCassetteResourceID(),"0407", e, e.toString());
              throw new ETillRuntimeException("bad");
          }
      }

    /**
     * Creates an empty profile.
     */
      public MultiAcquirerProfile() {
      }


      /**
       * Loads every row of the table into the shared list. It does nothing unless the system
       * property eTill.jpo is exactly "true", and it does nothing after the first call.
       */
      public static void retrieveConfigRecords() throws ETillAbortOperation
      {
           String jpo = System.getProperty("eTill.jpo");
           if ((jpo!=null) && (jpo.compareTo("true")==0)) {
           }
           else {
               return;
           }

           if(retrieved == true) {
               return;
           }

           // The flag is set before the query runs, so a failed or partial load is not tried
           // again; rows added before the failure stay in the list.
           retrieved=true;

          ETillArchive ta = new ETillArchive();
          ResultSet rs;

          // Queries run under the archive-wide lock so they do not overlap with other archive use.
          synchronized(ETillArchive.archiveLock) {
              try {
                  String sql=new StringBuffer("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(MultiAcquirerConfigTable).toString();
                        rs=ta.beginQuery(sql);
                        boolean next=rs.next();
                        while(next == true) {
                            // A row that fails validation throws out of the loop, and the outer
                            // catch logs it. The rows after it are not read.
                            MultiAcquirerProfile aProfile = new MultiAcquirerProfile(rs);
                            theMultiAcquirerProfile.addElement(aProfile);
                            if(Trace.tracing())
                                Trace.trace(new StringBuffer("The MultiAcquirerProfile read from ").append(MultiAcquirerConfigTable).append(System.getProperty("line.separator")).append(theMultiAcquirerProfile.toString()).toString());
                            next=rs.next();
                        }
                        if((theMultiAcquirerProfile.size()==0) && Trace.tracing())
                          Trace.trace("No row was found in the "+MultiAcquirerConfigTable+" database table.");
            }
            catch(Exception e) {
                ErrorLog.logError(SETCassette.getCassetteResourceID(),"0408", e, e.toString());
            }
            finally {
                try {
                    // Errors while closing the query are ignored so they cannot hide the outcome
                    // of the read.
                    ta.endQuery();
                } catch (Exception e) {
                }
            }
          }
      }

      /**
       * @return The number of multiacquirer profile records read.
       */
      public static int size()
      {
         return theMultiAcquirerProfile.size();
      }

      /**
       * @return An enumeration of the MultiAcquirerProfile records read.
       */
      public static Enumeration getConfigRecords()
      {
         return theMultiAcquirerProfile.elements();
      }

      /**
       * Writes one "COLUMN = value" line per field; fields that were never set print as null.
       */
      public String toString() {

          String output = new String();
          String eol = System.getProperty("line.separator");

          output = MERCHANTNAME + " = " + getMerchantName() + eol +
                   PROMCARDNAME + " = " + getPromCardName() + eol +
                   CARDHOLDERBINFROM + " = " + getChBinFrom() + eol +
                   CARDHOLDERBINTO + " = " + getChBinTo() + eol +
                   ACCOUNTNUMBER + " = " + getAccountNumber() + eol +
                   BRANDID + " = " + getBrandID() + eol +
                   OPTIONID + " = " + getOptionID() + eol;

          return output;
      }

      public void displayConfigRecord() {
          if(Trace.tracing())
              Trace.trace(new StringBuffer("The MultiAcquirerProfile ").append(System.getProperty("line.separator")).append(toString()).toString());
      }


  /**
   * Updates the database row of this profile.
   *
   * If the Merchant Name is null, an <code>ETillRuntimeException</code> is thrown.
   *
   * @exception ETillAbortOperation   Thrown when SQLException is caught
   */
    public void updateConfigRecord() throws ETillAbortOperation
    {
      // The merchant name must be set first, or executeSQLCommand throws ETillRuntimeException.
      executeSQLCommand("UPDATE");
    }

    /**
     * This method constructs the SQL command string for the given SQL command
     * (only UPDATE is handled) from the current information in the object,
     * sets the parameter values through <code>setParameterValues</code> and
     * runs <code>executeUpdate</code>.
     *
     * @return The row count of the update.
     * @exception ETillAbortOperation   Thrown when SQLException is caught
     */
    private int executeSQLCommand(String SQLcmd)
       throws ETillAbortOperation
    {
       ETillArchive ta;
       Connection conn;
       int upd=0;


       PreparedStatement ps=null;
    String command=null;

       int index=0;


       //Check for null merchant name
       if(getMerchantName() == null) {
          ErrorLog.logError(SETCassette.getCassetteResourceID(),"0409",null);
           throw new ETillRuntimeException();
       }

       synchronized(ETillArchive.archiveLock) {
        ta = new ETillArchive();
        conn=ta.beginTransaction();
        try {
            if (SQLcmd.equalsIgnoreCase("UPDATE")) {
                command=CreateUpdatePreparedStatement();
                ps=conn.prepareStatement(command);
               // fills the SET values followed by the where clause values
               setParameterValues(ps,1);
            }


          if(Trace.tracing())
                Trace.trace(new StringBuffer("Execute the following SQL Command \n").append(command).append("\n").append(toString()).toString());

                upd=ps.executeUpdate();

            ps.close();
            ta.commitAndCloseTransaction(conn);
        } catch (SQLException se) {
        ta.rollbackAndCloseTransaction(conn);
          throw new ETillAbortOperation();
        }

      }

      return upd;
    }


    /**
     * SET holds only the non-null updatable columns, account number and option ID, and the WHERE
     * clause keys on merchant, promotional card name, BIN range and brand. It returns null when no
     * SET column has a value.
     */
    private String CreateUpdatePreparedStatement() {
      String params=getParameters();
      if(params==null) {
        return null;
      }
      return new StringBuffer("UPDATE ").append(ETillArchive.getOwner()).append(".").append(MultiAcquirerConfigTable)
                               .append(" SET ").append(params)
                               .append(" where ").append(MERCHANTNAME).append(" = ?")
                               .append(" AND ").append(PROMCARDNAME).append(" = ?")
                               .append(" AND ").append(CARDHOLDERBINFROM).append(" = ?")
                               .append(" AND ").append(CARDHOLDERBINTO).append(" = ?")
                               .append(" AND ").append(BRANDID).append(" = ?")
                               .toString();
    }

    /**
     * The binding order must match CreateUpdatePreparedStatement and getParameters exactly. A null
     * string field is skipped, which moves every later value down one index. It returns the next
     * free index; for example, with all fields set and a start of 1, it binds 1 to 7 and returns
     * 8.
     */
    private int setParameterValues(PreparedStatement ps,int startingIndex) {
      int i=startingIndex;

        try {
             if(getAccountNumber() != null) {
                     ps.setString(i++, getAccountNumber());
             }

             if(getOptionID() != null) {
                     ps.setString(i++, getOptionID());
             }

             if(getMerchantName() != null) {
                     ps.setString(i++, getMerchantName());
             }

             if(getPromCardName() != null) {
                     ps.setString(i++, getPromCardName());
             }

             // The BIN bounds are primitives and are always bound.
             ps.setInt(i++, getChBinFrom());
             ps.setInt(i++, getChBinTo());

             if(getBrandID() != null) {
                     ps.setString(i++, getBrandID());
             }
        }
    catch(SQLException ee) {
              Vector params=new Vector();
              params.addElement(ee.toString());
            ErrorLog.log(SETCassette.getCassetteResourceID(),"0410",params);
    }
      return i;
    }


    /**
     * Builds a list like "ACCOUNTNUMBER=?,OPTIONID=?". The trailing comma is cut off, and an empty
     * list becomes null.
     */
    private String getParameters() {
        String results=new String();

        if(getAccountNumber() !=null) {
          results=new StringBuffer(results).append(ACCOUNTNUMBER).append("=?,").toString();
        }

        if(getOptionID() !=null) {
          results=new StringBuffer(results).append(OPTIONID).append("=?,").toString();
        }

        if((results!=null) && (results.length()>0)) {
           results=results.substring(0,results.length()-1);
        }
        else {
            results=null;
        }
        return results;
    }


    // Doubles single quotes so a value cannot end its SQL string literal.
    private static String escapeSql(String value) {
        // String.valueOf turns a null value into the text "null" instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }

    // Lets only a plain digit string into the query as a number.
    private static String sqlNumber(String value) {
        // Returning NULL makes the BIN comparisons unknown in SQL, so a missing or non-numeric BIN
        // matches no row. Only the digits 0 to 9 pass; a sign, a space or a decimal point all
        // yield NULL.
        if(value==null || value.length()==0) {
            return "NULL";
        }
        for(int i=0;i<value.length();i++) {
            char c=value.charAt(i);
            if(c<'0' || c>'9') {
                return "NULL";
            }
        }
        return value;
    }


    /**
     * Stored in place of a missing promotional card name, so rows without one can still be matched
     * with equality.
     */
    private static String NOPROMCARD="$NONE-PCN$";

    /**
     * Returns {account number, option ID} from the first row whose BIN range includes
     * cardholderBin. It returns null when eTill.jpo is not "true", when no row matches, or on any
     * error. A null promotional card name is looked up as NOPROMCARD, the same way setPromCardName
     * stores it.
     */
    public String [] chooseAccountNumber(String merchantName, String PromCardName, String cardholderBin, String brandID)
    {
            String accountNumber=null;
            String optionID=null;
            ETillArchive ta;
            ResultSet rs;
        if(PromCardName==null) {
            PromCardName=NOPROMCARD;
        }
        String query =new StringBuffer("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(MultiAcquirerConfigTable)
                     .append(" WHERE ").append(MERCHANTNAME).append("=").append("'").append(escapeSql(merchantName)).append("'").append(" AND ")
                     .append(PROMCARDNAME).append("=").append("'").append(escapeSql(PromCardName)).append("'").append(" AND ")
                     .append(CARDHOLDERBINFROM).append("<=").append(sqlNumber(cardholderBin)).append(" AND ")
                     .append(CARDHOLDERBINTO).append(">=").append(sqlNumber(cardholderBin)).append(" AND ")
                     .append(BRANDID).append("=").append("'").append(escapeSql(brandID)).append("'").toString();

        // The query is built before this check but is only run when the property is "true".
        String jpo = System.getProperty("eTill.jpo");
        if ((jpo!=null) && (jpo.compareTo("true")==0)) {
        }
        else {
            return null;
        }

        ta=new ETillArchive();
        synchronized(ETillArchive.archiveLock) {
            try {
                rs=ta.beginQuery(query);
                boolean next=rs.next();
                // Only the first matching row is used when ranges overlap, and the row order is
                // whatever the database returns.
                if(next == true) {
                    MultiAcquirerProfile theProfileConfig=new MultiAcquirerProfile(rs);
                    accountNumber=theProfileConfig.getAccountNumber();
                    optionID=theProfileConfig.getOptionID();
                    String [] results=new String[2];
                    results[0]=accountNumber;
                    results[1]=optionID;
                    Trace.trace(new StringBuffer("The MultiAcquirerProfile read from ").append(MultiAcquirerConfigTable).append(System.getProperty("line.separator"))
                                                     .append("AccountNumber:").append(results[0])
                                                     .append(", OptionID:").append(results[1])
                                                     .append(System.getProperty("line.separator")).toString());
                    return results;
                }
                else {
                    return null;
                }
            }
            catch (Exception e) {
                ErrorLog.logError(SETCassette.getCassetteResourceID(),"0408", e, e.toString());
                return null;
            }
            finally {
                try {
                    ta.endQuery();
                } catch (Exception ee) {
                }
            }
        }
    }


    /**
     * Brand-level lookup that ignores the promotional card and uses only rows whose BIN range is
     * exactly 0 to 0. The return values match the four-argument form.
     */
    public String [] chooseAccountNumber(String merchantName,String brandID)
    {
            String accountNumber=null;
            String optionID=null;
            ETillArchive ta;
            ResultSet rs;

        String query =new StringBuffer("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(MultiAcquirerConfigTable)
                     .append(" WHERE ").append(MERCHANTNAME).append("=").append("'").append(escapeSql(merchantName)).append("'").append(" AND ")
                     .append(BRANDID).append("=").append("'").append(escapeSql(brandID)).append("'").append(" AND ")
                     .append(CARDHOLDERBINFROM).append("=").append("0").append(" AND ")
                     .append(CARDHOLDERBINTO).append("=").append("0").toString();

        String jpo = System.getProperty("eTill.jpo");
        if ((jpo!=null) && (jpo.compareTo("true")==0)) {
        }
        else {
            return null;
        }

        ta=new ETillArchive();
        synchronized(ETillArchive.archiveLock) {
            try {
                rs=ta.beginQuery(query);
                boolean found=rs.next();
                if(found == true) {
                    MultiAcquirerProfile theProfileConfig=new MultiAcquirerProfile(rs);
                    // This traces the shared static list, not the row just found.
                    Trace.trace(new StringBuffer("The MultiAcquirerProfile read from ").append(MultiAcquirerConfigTable).append(System.getProperty("line.separator")).append(theMultiAcquirerProfile.toString()).toString());

                    accountNumber=theProfileConfig.getAccountNumber();
                    optionID=theProfileConfig.getOptionID();
                    String [] results=new String[2];
                    results[0]=accountNumber;
                    results[1]=optionID;
                    Trace.trace(new StringBuffer("The MultiAcquirerProfile read from ").append(MultiAcquirerConfigTable).append(System.getProperty("line.separator"))
                                .append("AccountNumber:").append(results[0])
                                .append(", OptionID:").append(results[1])
                                .append(System.getProperty("line.separator")).toString());
                    return results;
                }
                else {
                    return null;
                }
            }
            catch (Exception e) {
                ErrorLog.logError(SETCassette.getCassetteResourceID(),"0408", e, e.toString());
                return null;
            }
            finally {
                try {
                    ta.endQuery();
                } catch (Exception ee) {
                }
            }
        }
    }




    /**
     * This method sets the incoming Merchant Name after having validated that
     * the parameter value has a valid length (i.e. a nonzero MerchantName with
     * at most nine characters).
     *
     * If the incoming Merchant Name is invalid, an IllegalArgumentException is thrown
     */
    public void setMerchantName(String merchantName)
    {
      // The name must have 1 to 9 characters; null is rejected.
      if((merchantName==null) || (merchantName.length()==0) || (merchantName.length()>9)) {
        throw new IllegalArgumentException("MerchantName is either null or has an invalid length");
      }
      this.MerchantName=merchantName;
    }

    /**
     * This method sets the given Promotional Card Name after having validated that
     * it has at most 64 characters. A null name is stored as the no-promotional-card marker.
     *
     * If the incoming PromName is too long, an IllegalArgumentException is thrown
     */
    public void setPromCardName(String PromCardName)
    {
      // At most 64 characters. A null name is allowed and stored as the NOPROMCARD marker.
      if(PromCardName!=null && PromCardName.length()>64) {
        throw new IllegalArgumentException("PromCardName is either null or has an invalid length");
      }
      if(PromCardName==null) {
        this.PromCardName = NOPROMCARD;
      }
      else {
         this.PromCardName=PromCardName;
      }
    }


    /**
     * This method sets the incoming Card Holder Bin From after having validated that
     * it lies between 0 and 999999 (i.e. at most six digits).
     *
     * If the incoming Card Holder Bin From is invalid, an IllegalArgumentException is thrown.
     *
     */
    public void setChBinFrom(int chBinFrom)
    {
     // The range 0 to 999999 holds any BIN of six digits or fewer.
     if((chBinFrom < 0) || (chBinFrom > 999999)) {
        throw new IllegalArgumentException("ChBinFrom has an invalid length");
      }
      this.ChBinFrom=chBinFrom;
    }


    /**
     * This method sets the incoming Card Holder Bin To after having validated that
     * it lies between 0 and 999999 (i.e. at most six digits).
     *
     * If the incoming Card Holder Bin To is invalid, an IllegalArgumentException is thrown.
     *
     */
    public void setChBinTo(int chBinTo)
    {
     if((chBinTo < 0) || (chBinTo > 999999)) {
        throw new IllegalArgumentException("ChBinTo has an invalid length");
      }
      this.ChBinTo=chBinTo;
    }


    /**
     * This method sets the incoming Account Number after having validated that
     * the parameter value has a valid length (i.e. a nonzero AccountNumber with
     * at most nine characters).
     *
     * If the incoming Account Number is invalid, an IllegalArgumentException is thrown
     */
    public void setAccountNumber(String accountNumber)
    {
       // The account number must have 1 to 9 characters; null is rejected.
       if((accountNumber == null) || (accountNumber.length()==0) || (accountNumber.length()>9)) {
        throw new IllegalArgumentException("AccountNumber has an invalid length");
       }
       this.AccountNumber=accountNumber;
    }

    /**
     * This method sets the incoming Cardholder Brand after having validated that
     * the parameter value has a valid length (i.e. a nonzero cardholder brand
     * with at most 40 characters).
     *
     * If the incoming Cardholder Brand is invalid, an IllegalArgumentException is thrown
     */
    public void setBrandID(String brandID)
    {
       // The brand must have 1 to 40 characters; null is rejected.
       if((brandID == null) || (brandID.length()==0) || (brandID.length()>40)) {
      throw new IllegalArgumentException("BrandID has an invalid length");
       }
       this.BrandID=brandID;
    }

    /**
     * This method sets the incoming Option ID after having validated that
     * the parameter value has a valid length (i.e. a nonzero Option ID with
     * at most 32 characters).
     *
     * If the incoming Option ID is invalid, an IllegalArgumentException is thrown
     */
    public void setOptionID(String optionID)
    {
       // The option ID must have 1 to 32 characters; null is rejected.
       if((optionID == null) || (optionID.length()==0) || (optionID.length()>32)) {
        throw new IllegalArgumentException("Option ID has an invalid length");
       }
       this.OptionID=optionID;
    }

    /**
     * @return The Merchant Name.
     */
    public String getMerchantName()
    {
        return this.MerchantName;
    }

    /**
     * @return The Promotional Card Name.
     */
    public String getPromCardName()
    {
        return this.PromCardName;
    }


     /**
     * @return The cardholder bin from.
     */
    public int getChBinFrom()
    {
        return this.ChBinFrom;
    }


    /**
     * @return The cardholder bin to.
     */
    public int getChBinTo()
    {
        return this.ChBinTo;
    }

    /**
     * @return The Account Number.
     */
    public String getAccountNumber()
    {
        return this.AccountNumber;
    }

    /**
     * @return The Cardholder Brand.
     */
    public String getBrandID()
    {
        return this.BrandID;
    }

    /**
     * @return The Option Identifier.
     */
    public String getOptionID()
    {
          return this.OptionID;
    }

}
