package com.ibm.etill.setcassette.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;

import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains the data and behavior for the ETACQOFFDAYS database
 * table.
 *
 */
public final class AcquirerOffDaysProfile implements ConstAcquirerOffDaysProfile {
    private static String Copyright() { return " (c) Copyright Acme 1997, 1998."; }

	/** The config table used to store this data */
    private static final String DaysOffConfigurationTable = 
        "ETACQOFFDAYS"; 
        
	/** The Merchant Name */
    private static final String MERCHANTNAME = "MERCHANTNAME";
	/** The AccountNumber */
    private static final String ACCOUNTNUMBER = "ACCOUNTNUMBER";
   
	/** The Date - Year */
    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";

    private static String myName = "AcquirerOffDaysProfile";

	/** The OffDays read from the ETACQOFFDAYS database table
	 *  are stored in the offDays vector.
	 */
    private static Vector offDays = new Vector();

    /** The primary keys for this class. */
    private String AccountNumber;
    private String MerchantName;

    /** 
     * The (optional date) 
     * Year is optional and must either be a 4-digit period (e.g.
     * 1998) or it must be zero.  If it is zero then MONTH must also
     * be zero and DAY must be a value from 1 to 7 representing the
     * day of the week.
     */
    private int Year =-1;
    /**
     * The month (optional)
     * MONTH is optional and must either be a 2-digit value (e.g. 06 for
     * June) or it must be zero. If it is zero then YEAR must
     * also be zero and DAY must be a value from 1 to 7 representing
     * the day of the week.
     */
    private int Month =-1;
    /**
     * The day (optional)
     * The day must either be a value from 1 to 31 representing the
     * day of the month, or else it must represent a day of the week
     * 1-7 if MONTH and YEAR are zero;
     * 
     * If MONTH only is zero (but year is non-zero) then the day input
     * is invalid. If this ever happens, then the Cassette at some
     * level have assigned a wrong value from 0 to 12 for the month
     * when forming this value.
     * 
     */
    private int Day =-1;
    /**
     * February is listed as 28 days. Day 29 is allowed separately through leapDay.
     */
    private static final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 ******************************************************
	 * The connstructor used when retrieving an existing record.
	 * 
	 * @throws ETillAbortOperation if a column cannot be read
	 */
    private AcquirerOffDaysProfile(java.sql.ResultSet rs)
        throws ETillAbortOperation 
    {        
    	// The setter order matters. setMonth checks Year and setDay checks both Year and Month, so
    	// year must come first, then month, then day.
    	try {
            setAccountNumber(rs.getString(ACCOUNTNUMBER));
            setMerchantName(rs.getString(MERCHANTNAME));
            setYear(rs.getInt(YEAR));
            setMonth(rs.getInt(MONTH));
            setDay(rs.getInt(DAY));
    	} catch (java.sql.SQLException se) {
            ErrorLog.logError(SETCassette.getCassetteResourceID(), 
				"0420", se, DaysOffConfigurationTable, se.toString());
			throw new ETillAbortOperation();
        }
    }


    public AcquirerOffDaysProfile() {
    }



	/************************************************
	 *
	 * retrieveConfigRecords
	 * 
	 * Retrieve all the records in the 
	 * ETACQOFFDAYS database table.
	 * 
	 * @exception com.ibm.etill.payapi.ETillAbortOperation 
	 *    thrown if a record cannot be read
	 */
    public static void retrieveConfigRecords()
        throws ETillAbortOperation {

        /** The following are used with the database .*/
        ETillArchive archive = new ETillArchive();
        
        // The archive lock is held for the whole query, including endQuery, so no other thread can
        // use the archive at the same time.
        synchronized (ETillArchive.archiveLock) {
            try {
                // Get the data from the table
                java.sql.ResultSet rs = archive.beginQuery("SELECT * FROM " +
                    ETillArchive.getOwner() + "." + 
                    DaysOffConfigurationTable);

                boolean passed = rs.next();
                while (passed) {
                    // Store each row that was returned.
                    offDays.addElement(new AcquirerOffDaysProfile(rs));
                    if (Trace.tracing()) {
                        Trace.trace("AcquirerOffDaysProfile read from " +
                            DaysOffConfigurationTable +
                            System.getProperty("line.separator") + 
                            ((AcquirerOffDaysProfile) 
                        	offDays.lastElement()).toString());
                    }
                    passed = rs.next();
                }
                if (Trace.tracing() && offDays.size() == 0) {
                    Trace.trace((new StringBuffer()).append(
                        "No row was found in the").append(
                        DaysOffConfigurationTable).append(" database "+
                        "table.").toString());
                }
            } catch (Exception e) {
                ErrorLog.logError(SETCassette.getCassetteResourceID(), 
					"0421", e, ETillArchive.getOwner()+"."+DaysOffConfigurationTable,e.toString());
                throw new ETillCassetteException("SQL Error reading the " +
                    DaysOffConfigurationTable + " database \n");
            } finally {
                try {
                    archive.endQuery();
                } catch (Exception e) {
                    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0421", 
						e, ETillArchive.getOwner()+"."+DaysOffConfigurationTable,e.toString());
                    // If endQuery fails, this exception replaces any exception already thrown from
                    // the try block.
                    throw new ETillCassetteException("SQL Error reading the " +
                        DaysOffConfigurationTable + " database \n");
                }
            }
        }
    }

    
	/*******************************************************
	 * Return an enumeration over the AcquirerOffDaysProfile elements.
	 * 
	 * @return An Enumeration of AcquirerOffDaysProfile records.
	 * @exception	none
	 */
    public static Enumeration getConfigRecords() {
        return( offDays.elements() );
    }

     
	/********************************************************
	 * Find the AcquirerOffDaysProfile with the specified merchant name,
	 * account number and date.
	 * <p>
	 * @param	MerchantName The merchant name key
	 * @param	AccountNumber The account number key
	 * @param	year The year
	 * @param	month The month
	 * @param	day The day
	 * @return	The matching record, or null if none matches.
	 */
	public static AcquirerOffDaysProfile lookupWithKeys( 
		String MerchantName, String AccountNumber, 
		int year, int month, int day) {
     	AcquirerOffDaysProfile ret = null;
     	for(int i=0; i< offDays.size(); i++) {
            AcquirerOffDaysProfile p =
                (AcquirerOffDaysProfile) offDays.elementAt(i);
			// Calls getMerchantName() on each cached record. Records built through the public
			// no-arg constructor without names would throw NullPointerException here, but records
			// loaded from the table always have names.
			if( p.getMerchantName().equals(MerchantName) && 
				p.getAccountNumber().equals( AccountNumber)
				&& p.getYear() == year
				&& p.getMonth() == month
				&& p.getDay() == day) {
				ret = p;
				break;
			}
		}
		return( ret );
	}

	/*********************************************************
	 * Add this record to the database.
	 * <p>
	 * Note: will throw a ETillCassetteException if the
	 * merchant name or account number is null. 
	 * @exception	com.ibm.etill.payapi.ETillAbortOperation
	 */
    public void addConfigRecord() throws ETillAbortOperation {
        executeSQLCommand("ADD");
    }

	/*********************************************************
	 * Delete this record from the configuration table.
	 * <p>
	 * Note: will throw a ETillAbortOperation if the 
	 *		 DELETE fails.
	 * @exception	com.ibm.etill.payapi.ETillAbortOperation
	 */
	public void deleteConfigRecord()
		throws ETillAbortOperation {
		executeSQLCommand("DELETE");
    }


	/**
	 * Addes/deletes this record from be database configuration table.
	 * <p>
	 * @return int status define the status of the execution.
	 * @param String SQL Command to execute.
	 * @exception ETillAbortOperation thrown if the SQL command fails.
	 */
	 
	private int executeSQLCommand(String command) 
		throws ETillAbortOperation {
      	// Stays -1 if the command is neither "ADD" nor "DELETE". In that case pSQL stays null and
      	// executeUpdate throws a NullPointerException.
      	int ret = -1;
		PreparedStatement pSQL = null;
   		String pSQLStatement = null;
		
		// Both keys are required before the lock is taken. Without them the exception is thrown
		// and no SQL runs.
		if ((getMerchantName() == null)
			|| (getAccountNumber() == null)) {
			/* Caller must fill in MerchantName and AccountNumber */ 
		    throw new ETillCassetteException();
		}

		synchronized(ETillArchive.archiveLock) {
			ETillArchive archive = new ETillArchive();
			java.sql.Connection conn = archive.beginTransaction();
			try {
				// Create the prepared sql statement for the command
				if (command.equalsIgnoreCase("DELETE")) {
					// Parameter indexes 1 to 5 follow the column order built by
					// CreateDeletePreparedStatement: merchant, account, year, month, day.
					pSQLStatement = CreateDeletePreparedStatement();
					pSQL = conn.prepareStatement( pSQLStatement );
					pSQL.setString(1, getMerchantName());
					pSQL.setString(2, getAccountNumber());
					// Need to put a parameter set statement for each
					// parameter in the prepared statement
					pSQL.setInt(3, getYear());
					pSQL.setInt(4, getMonth());
					pSQL.setInt(5, getDay());
				} else if (command.equalsIgnoreCase("ADD")) {
					// Parameter indexes 1 to 5 follow the column list in
					// CreateInsertIntoPreparedStatement.
					pSQLStatement = CreateInsertIntoPreparedStatement();
					pSQL = conn.prepareStatement( pSQLStatement );
					pSQL.setString(1, getMerchantName());
					pSQL.setString(2, getAccountNumber());
					pSQL.setInt(3, getYear());
					pSQL.setInt(4, getMonth());
					pSQL.setInt(5, getDay());
				}
				if (Trace.tracing()) {
					Trace.trace("Execute the following SQL Command \n" +
						pSQLStatement +"\n"+toString());
				}
				// Only SQLException is caught. Any other exception leaves the transaction neither
				// committed nor rolled back.
				ret = pSQL.executeUpdate();
				pSQL.close();
				pSQL = null;
				archive.commitAndCloseTransaction(conn);
			} catch(java.sql.SQLException e) {
				try {
					archive.rollbackAndCloseTransaction(conn);
				} catch (Exception e1) {
					// do nothing _it_already_failed
				}
				Vector v = new Vector();
				v.addElement(command);
				v.addElement(DaysOffConfigurationTable);
				v.addElement(e.toString());
				ErrorLog.log(ETill.RB_ID, "0470", v);
				throw new ETillAbortOperation((short) 14, (short) 0);
			}
		}
		return(ret);
	}

	/*
	 * INSERT INTO ownerid.DBConfigurationTable 
	 *   ( MERCHANTNAME, ACCOUNTNUMBER,
	 *     YEAR, MONTH, DAY )
	 *   VALUES ( ?, ?, ?, ?, ? )
	 */
	private String CreateInsertIntoPreparedStatement() {
		StringBuffer sqlStatement = new StringBuffer();
		
		sqlStatement.append("INSERT ");
		sqlStatement.append("INTO ");
		sqlStatement.append(ETillArchive.getOwner());
		sqlStatement.append(".");
		sqlStatement.append(DaysOffConfigurationTable);
		sqlStatement.append(" (");

		sqlStatement.append(MERCHANTNAME);
		sqlStatement.append(", ");
		sqlStatement.append(ACCOUNTNUMBER);
		sqlStatement.append(", ");

		sqlStatement.append(YEAR);
		sqlStatement.append(", ");
		sqlStatement.append(MONTH);
		sqlStatement.append(", ");
		sqlStatement.append(DAY);

		sqlStatement.append(") VALUES ( ?, ?, ?, ?, ? )");

        return(sqlStatement.toString());
	}
	
	/*
	 * DELETE FROM ownerid.DBConfigurationTable 
	 *   where MERCHANTNAME = ?
	 *   AND ACCOUNTNUMBER = ? 
	 *   AND YEAR = ? AND MONTH = ?
	 *   AND DAY = ?
	 * 
	 */
	private String CreateDeletePreparedStatement() {
		StringBuffer sqlStatement = new StringBuffer();
		sqlStatement.append("DELETE ");
		sqlStatement.append("FROM ");
		sqlStatement.append(ETillArchive.getOwner());
		sqlStatement.append(".");
		sqlStatement.append(DaysOffConfigurationTable);
		sqlStatement.append(" where ");
		sqlStatement.append(MERCHANTNAME);
		sqlStatement.append(" = ? AND ");
		sqlStatement.append(ACCOUNTNUMBER);
		sqlStatement.append(" = ? AND ");
		sqlStatement.append(YEAR);
		sqlStatement.append(" = ? AND ");
		sqlStatement.append(MONTH);
		sqlStatement.append(" = ? AND ");
		sqlStatement.append(DAY);
		// There is no space before "=", which gives "DAY= ?". That is still valid SQL.
		sqlStatement.append("= ?");



		return(sqlStatement.toString());
	}
	
	/*
	 * This function returns the next available index for the
	 * parameter index
	 */
	private int setParameterValues(PreparedStatement p, int index) {
		// Binds only the date fields that pass the checks, in the order year, month, day, and
		// returns the next free index. For example, year 0, month 0 and day 3 bind all three and
		// return index + 3.
		int i = index;
		try {
			if (getYear() >= 0) {
				p.setInt(i++, getYear());
			}
			if ((getMonth() >= 1 && getMonth() <= 12)
				|| (getMonth() == 0
					&& getYear() == 0
					&& getDay() >= 1
					&& getDay() <= 7)) {
				p.setInt(i++, getMonth());
			}
			if (getDay() >= 1 && getDay() <= 31) {
				p.setInt(i++, getDay());
			}
		} catch (java.sql.SQLException se) {
			Vector v = new Vector();
			v.addElement(se.toString());
			ErrorLog.log(SETCassette.getCassetteResourceID(), "0423", v);
		}
		return (i);
	}

	/**
	 * Builds a matching column list and placeholder list for the same conditions used by
	 * setParameterValues. For example, it gives {"YEAR,MONTH,DAY", "?,?,?"}, with the trailing
	 * comma removed. It gives {null, null} when nothing qualifies.
	 */
	private String[] getParameterLabelsAndValues() {
		String s = new String();
		String t = new String();
		String[] ret = new String[2];

		if (getYear() >= 0) {
			s += YEAR+",";
			t += "?,";
		}
		if ((getMonth() >= 1 && getMonth() <= 12)
			|| (getMonth() == 0
				&& getYear() == 0
				&& getDay() >= 1
				&& getDay() <= 7)) {
			s += MONTH+",";
			t += "?,";
		}
		if (getDay() >= 1 && getDay() <= 31) {
			s += DAY+",";
			t += "?,";
		}
		if (s != null && s.length() > 0) {
			ret[0] = s.substring(0, s.length() - 1);
			ret[1] = t.substring(0, t.length() - 1);
		} else {
			ret[0] = null;
			ret[1] = null;
		}
		return (ret);
	}
 
	 /**
      * Produces a string representation of these configuration properties.
      * 
      * @return A String representation of these configuration properties.
	  * @exception none
      */
    public String toString() {
        String RETURN = new String();
        String EOL = System.getProperty("line.separator");
        RETURN = ACCOUNTNUMBER + " = " 
            + getAccountNumber() + EOL+
            MERCHANTNAME + " = " 
            + getMerchantName() + EOL + 
            getYear() + "-" + getMonth() + "-"
            + getDay() + EOL;
        return(RETURN);
    }

    public void displayConfigRecord() {
        if (Trace.tracing()) {
            Trace.trace("AcquirerOffDaysProfile "
                + System.getProperty("line.separator") + toString());
        }
    }

     
	/*************************************************************
	 * Return the primary key used to uniquely identify this record.
	 * 
	 * @return	A primary key for this record.
	 * @exception	none
	 */
    public String primaryKey() {
        // The fields are joined with no separator, so different key sets can produce the same
        // string. For example, merchant "12" with account "3" and merchant "1" with account "23"
        // give the same prefix.
        return( MerchantName + AccountNumber + Year
                + Month + Day );
    }

    private boolean leapDay(int y, int m, int d) {
        boolean RETURN = false;
        // A year of 0 or -1 means there is no concrete year, so any day is accepted here.
        if (y != 0 && y != -1) {
            if (m == 2 && d == 29) {
                if (leapYear(y)) {
                    RETURN = true;
                } else {
                    RETURN = false;
                }
            } else {
                RETURN = false;
            }
        } else {
            RETURN = true;
        }
        return(RETURN);
    }

    private boolean leapYear(int y) {
        boolean RETURN = false;
        // Gregorian rule. For example, 2000 is a leap year because it is divisible by 400, while
        // 1900 is not.
        if ((y %4) == 0) {
            if ((y %100) != 0) {
                RETURN = true; // Leap Day Okay
            } else if ((y %400) == 0) {
                RETURN = true; // Leap Day Okay
            }
        }
        return(RETURN);
    }


    public void setAccountNumber(String acctNum) {
        try {
            // Parsing first rejects null and non-numeric text with NumberFormatException, which is
            // a subclass of IllegalArgumentException, so it is logged and thrown again below.
            int n = Integer.parseInt(acctNum);
            if (acctNum.length() > 9) {
                throw new IllegalArgumentException(
                    "AccountNumber must be nine or fewer digits");
            }
            if (n <= 0) {
                throw new IllegalArgumentException(
                    "AccountNumber must be a positive number");
            }
        } catch (IllegalArgumentException iae) {
            Vector v = new Vector();
            v.addElement(acctNum);
            PlatformCode.getMyPlatform().myLog(SETCassette.getCassetteResourceID(), "0478", v);
            throw iae;
        }
        AccountNumber = acctNum;
    }

    public void setMerchantName(String origNum) {
        try {
            // A value of zero or less is checked before the length. A 10-digit value above the int
            // range fails in the parse and never reaches the length check.
            Integer oNumInt = new Integer(origNum);
            
            if (oNumInt.intValue() <= 0) {
                throw new IllegalArgumentException(
                    "MerchantName must be a positive number");
            }
            if (origNum.length() > 9) {
                throw new IllegalArgumentException(
                    "MerchantName must be nine digits long or less");
            }
        } catch (NumberFormatException nfe) {
            Vector v = new Vector();
            v.addElement(origNum);
            ErrorLog.log(SETCassette.getCassetteResourceID(), 
                "0405", v);
            throw nfe;
        } catch (IllegalArgumentException iae) {
            Vector v = new Vector();
            v.addElement(origNum);
            ErrorLog.log(SETCassette.getCassetteResourceID(), 
                "0405", v);
            throw iae;
        }
        MerchantName = origNum;
    }

    public void setYear(int y) {
        Year = y;
    }

	/**
	 * The month (optional)
     * MONTH is optional and must either be a 2-digit value (e.g. 06 for
     * June) or it must be zero. If it is zero then YEAR must
     * also be zero and DAY must be a value from 1 to 7 representing
     * the day of the week.
	 */
    public void setMonth(int m) {
        boolean error = false;
        
        // Check month
        if (m == 0 && getYear() != 0) {
            error = true;
        }
        if (m < 0 || m > 12){
            error = true;
        }
        if (error) {
            Vector v = new Vector();
            v.addElement(String.valueOf(m));
            ErrorLog.log(SETCassette.getCassetteResourceID(), 
                "0425", v);
            throw new IllegalArgumentException(
                "Invalid month specified " +  m + " for AcquirerOffDay");
        }
        Month = m;
    }

		/**
		 * The day (optional)
		 *  The day must either be a value from 1 to 31 representing the
                 *  day of the month, or else it must represent a day of the week
                 *  1-7 if MONTH and YEAR are zero;

                 *  If MONTH only is zero (but year is non-zero) then the day input is
	         *  invalid. If this ever happens, then the Cassette at some level
                 *  have assigned a wrong value from 0 to 12 for the month when forming
                 *  this value.
		 */
    public void setDay(int d) 
    {
        // Year 0 with Month 0 means Day is a weekday from 1 to 7. Otherwise Day is a day of the
        // month.
        if (Year == 0 && Month == 0) 
        {
            if (d < 1 || d > 7) 
            {
                Vector v = new Vector();
                v.addElement(String.valueOf(d));
                v.addElement(String.valueOf(7));
                ErrorLog.log(SETCassette.getCassetteResourceID(),
                    "0427", v);
                throw new IllegalArgumentException(
                    "Invalid day specified " +  d + 
                    " for day of the week");
            }
        } 
        else 
        {
        	// Check Day of Month valid numbers
            if ((d < 1 || d > daysInMonth[Month - 1]) 
                && !(Month == 2 && leapDay(Year, Month, d))) 
            {
                Vector v = new Vector();
                v.addElement(String.valueOf(d));
                v.addElement(String.valueOf(daysInMonth[Month - 1]));
                v.addElement(String.valueOf(Month));
                ErrorLog.log(SETCassette.getCassetteResourceID(),
                    "0426", v);
                throw new IllegalArgumentException(
                    "Invalid day specified " +  d + 
                    " of Month " + Month + " for AcquirerOffDay");
            }
        }
        Day = d;
    }

    public String getAccountNumber()
    { return( AccountNumber );
    }
    public String getMerchantName()
    { return( MerchantName );
    }

    public int getYear() { return Year; 
    }
    public int getMonth() { return Month; 
    }
    public int getDay() { return Day; 
    }

}
