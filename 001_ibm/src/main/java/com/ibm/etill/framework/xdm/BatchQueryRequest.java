/*
 * Builds and runs a batch query from a name/value parameter table. The constructor parses each
 * batch parameter into a typed field, rejects inconsistent combinations, then calls query() last.
 * whereCondition turns the fields into terms on a QueryCondition against the owner-qualified
 * ETBATCHVIEW, ordered by TIMECREATED, and processQueryResults stores the PSServerBatch rows in
 * the inherited objects vector. whereCondition reads that vector back: when it holds exactly the
 * maximum number of objects to return, the creation-time upper bound moves to the last batch's
 * open time. The static tables map parameter names to short codes, and state or status names to
 * array indexes.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Hashtable;

public class BatchQueryRequest extends FinancialObjectQueryRequest implements PSServerBatchConstants
{
	private        static String Copyright() {
		return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	}

	// Parameter variables.
	private String[] batchNumbers = null;
	/**
	 * Indexes into XDMConstants.batchStatusList, produced by convertStatuses from the
	 * BALANCESTATUS names.
	 */
	private Integer[] balanceStatuses = null;
	/**
	 * Null means the parameter was not given, so these Boolean fields keep absent, true and false
	 * apart; the with-flags collapse null to false in their getters.
	 */
	private Boolean closeAllowed = null;
	private Boolean purgeAllowed = null;
	/**
	 * Each begin/end pair bounds one timestamp column and is checked by validateTimeInterval in
	 * the constructor.
	 */
	private Timestamp openBeginTime = null;
	private Timestamp openEndTime = null;
	private Timestamp closeBeginTime = null;
	private Timestamp closeEndTime = null;
	private Timestamp modifyBeginTime = null;
	private Timestamp modifyEndTime = null;
	private Boolean withPayments = null;
	private Boolean withCredits = null;

	// Maps names of columns in DB to numeric values usable in XML.
	private static Hashtable batchSrcMapping = new Hashtable();

	static	{
		// Parameter name to short code; the BALANCESTATUS code 151 reappears as the second value
		// of the abort convertStatuses throws for an unknown status.
		batchSrcMapping.put("BATCHNUMBER", new Short((short) 114));
		batchSrcMapping.put("BALANCESTATUS", new Short((short) 151));
		batchSrcMapping.put("CLOSEALLOWED", new Short((short) 153));
		batchSrcMapping.put("PURGEALLOWED", new Short((short) 169));
		batchSrcMapping.put("OPENBEGINTIME", new Short((short) 147));
		batchSrcMapping.put("OPENENDTIME", new Short((short) 148));
		batchSrcMapping.put("CLOSEBEGINTIME", new Short((short) 149));
		batchSrcMapping.put("CLOSEENDTIME", new Short((short) 150));
		batchSrcMapping.put("MODIFYBEGINTIME", new Short((short) 161));
		batchSrcMapping.put("MODIFYENDTIME", new Short((short) 162));
		batchSrcMapping.put("WITHPAYMENTS", new Short((short) 154));
		batchSrcMapping.put("WITHCREDITS", new Short((short) 135));

		// Runs after every batch entry is in place; the same table is later passed to the parent
		// constructor.
		FinancialObjectQueryRequest.initializeSrcMapping(batchSrcMapping);
	}

	// Maps names of supported states to their indexes.
	private static Hashtable batchStateTable;

	static
	{
		batchStateTable = new Hashtable();
		// Each state name maps to its position in XDMConstants.batchStates; a name listed twice
		// would keep the later index, because put replaces the earlier value.
		for (int i = 0; i < XDMConstants.batchStates.length; i++)
		{
			batchStateTable.put( XDMConstants.batchStates[i], new Integer(i) );
		}
	}


	// Maps names of supported statuses to their indexes.
	private static Hashtable batchStatusTable;

	static
	{
		batchStatusTable = new Hashtable();
		// Same scheme for balance statuses: a list {"A","B"} gives A to 0 and B to 1, the values
		// convertStatuses returns.
		for (int i = 0; i < XDMConstants.batchStatusList.length; i++)
		{
			batchStatusTable.put(XDMConstants.batchStatusList[i], new Integer(i));
		}
	}



/**
#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function constructs a BatchQueryRequest based on a user request

	END function DESCRIPTION

	RETURNS		BatchQueryRequest

	PARAMETERS:	Batch command		command requested (i.e. QUERY BATCH)
				Hashtable parameters	Set of name/value pairs specifying
										parameters for the command
	THROWS		ETillAbortOperation for invalid parameters

#END_NONSHIP#
**/
	public BatchQueryRequest(String command, Hashtable parameters) throws ETillAbortOperation
	{
		// The getters for merchants, accounts, payment types and states used in whereCondition are
		// inherited, so the parent sees the state table and mapping first.
		super(command, parameters, batchStateTable, batchSrcMapping);

		batchNumbers = getNumericTokenListParameter("BATCHNUMBER");
		// A status name missing from XDMConstants.batchStatusList aborts construction here, before
		// any query runs.
		balanceStatuses = convertStatuses(getStringListParameter("BALANCESTATUS"));
		closeAllowed = getBooleanParameter("CLOSEALLOWED");
		purgeAllowed = getBooleanParameter("PURGEALLOWED");
		openBeginTime = getTimestampParameter("OPENBEGINTIME");
		openEndTime = getTimestampParameter("OPENENDTIME");
		closeBeginTime = getTimestampParameter("CLOSEBEGINTIME");
		closeEndTime = getTimestampParameter("CLOSEENDTIME");
		modifyBeginTime = getTimestampParameter("MODIFYBEGINTIME");
		modifyEndTime = getTimestampParameter("MODIFYENDTIME");
		withPayments = getBooleanParameter("WITHPAYMENTS");
		withCredits = getBooleanParameter("WITHCREDITS");

		// BEGINTIME must not come after ENDTIME.
		validateTimeInterval("OPENBEGINTIME", openBeginTime, "OPENENDTIME", openEndTime);
		validateTimeInterval("CLOSEBEGINTIME", closeBeginTime, "CLOSEENDTIME", closeEndTime);
		validateTimeInterval("MODIFYBEGINTIME", modifyBeginTime, "MODIFYENDTIME", modifyEndTime);
		// Runs after the with-flags are parsed, because validateWith reads them through their
		// getters.
		validateWith();

		// Called last so every field the query overrides read is already set and validated.
		query();
	}

	private void validateWith() throws ETillAbortOperation
	{
		boolean withTransactions = getWithPayments() || getWithCredits();
		boolean keysOnly = getKeysOnly();

		// Payment or credit detail cannot be combined with a keys-only response; an absent flag
		// counts as false, so only an explicit true can trip this.
		if (withTransactions && keysOnly)
		{
			throw new ETillAbortOperation(
					(short) 32,
					(short) 141 );
		}
	}

	private String[] getBatchNumbers()
	{
		return batchNumbers;
	}

	private Integer[] getBalanceStatuses()
	{
		return balanceStatuses;

	}
	private Boolean getCloseAllowed()
	{
		return closeAllowed;

	}

	private Boolean getPurgeAllowed()
	{
		return purgeAllowed;

	}

	private Timestamp getOpenBeginTime()
	{
		return openBeginTime;

	}

	private Timestamp getOpenEndTime()
	{
		return openEndTime;

	}

	private Timestamp getCloseBeginTime()
	{
		return closeBeginTime;

	}

	private Timestamp getCloseEndTime()
	{
		return closeEndTime;

	}

	private Timestamp getModifyBeginTime()
	{
		return modifyBeginTime;

	}

	private Timestamp getModifyEndTime()
	{
		return modifyEndTime;

	}

	public boolean getWithPayments()
	{
		// Null reads as false; BatchQueryResponse copies this value into its own flag.
		return (withPayments != null) ? withPayments.booleanValue() : false;
	}

	public boolean getWithCredits()
	{
		return (withCredits != null) ? withCredits.booleanValue() : false;
	}

	private Integer[] convertStatuses(String[] statuses) throws ETillAbortOperation
	{
		// One Integer per input name, in the same order; an empty array gives an empty result.
		Integer[] result = new Integer[statuses.length];

		for (int i = 0; i < statuses.length; i++)
		{
			Integer temp = (Integer) batchStatusTable.get(statuses[i]);

			if (temp == null)
			{
				// Stops at the first unknown name, so no partial result is returned.
				throw new ETillAbortOperation( (short) 7, (short) 151 );
			}
			result[i] = temp;
		}
		return result;
	}

	/*****************
	 *FMT: query stmt
 	 ******************/
	protected String selectStatement()
	{
		return "*";
	}

	/*****************
	 *FMT: return query table name
 	 ******************/
	protected String tableName()
	{
		// Qualifies the view with the archive's database owner, giving owner.ETBATCHVIEW.
		return new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append("ETBATCHVIEW").toString();
	}


	/*****************
	 *FMT: query stmt 
 	 ******************/
	protected String fromClause()
	{
		return tableName();
	}


	/*****************
	 *FMT: query stmt with where clause
 	 ******************/
	public String whereCondition()
	{
		QueryCondition condition = new QueryCondition();
		condition.addTerm("MERCHANTNAME", getMerchantNumbers());
		condition.addTerm("ACCOUNTNUMBER", getMerchantAccounts());
		condition.addTerm("BATCHNUMBER", getBatchNumbers());
		condition.addTerm("PAYMENTTYPE", getPaymentTypes());
		condition.addTerm("CURRENTSTATE", getStates());
		// Balance statuses are compared as their list indexes, not as names.
		condition.addTerm("STATUS", getBalanceStatuses());
		condition.addTerm("CLOSEALLOWED", getCloseAllowed());
		condition.addTerm("PURGEALLOWED", getPurgeAllowed());
		condition.addTerm("TIMECREATED", getOpenBeginTime(), ">=");
        // When the previous run filled the limit exactly, say 50 of 50, the upper bound becomes
        // the last batch's open time instead of OPENENDTIME, and the <= keeps that batch in range;
        // the null check covers having no results yet.
        if (objects != null && objects.size() == getMaxObjectsToReturn().intValue()) {
            PSServerBatch lastBatch = (PSServerBatch) objects.lastElement();
            condition.addTerm("TIMECREATED", lastBatch.getTimeOpened(), "<=");
        }
        else {
            condition.addTerm("TIMECREATED", getOpenEndTime(), "<=");
        }
		condition.addTerm("TIMECLOSED", getCloseBeginTime(), ">=");
		condition.addTerm("TIMECLOSED", getCloseEndTime(), "<=");
		condition.addTerm("TIMEMODIFIED", getModifyBeginTime(), ">=");
		condition.addTerm("TIMEMODIFIED", getModifyEndTime(), "<=");

		return condition.getCondition();
	}

	protected String orderBy()
	{
		// Sorts on the column whose upper bound whereCondition moves to the last returned batch.
		return "TIMECREATED";
	}

	protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
	{
		// The count returned is the size of the vector just stored, which whereCondition compares
		// with the maximum on a later call.
		objects = PSServerBatch.query(this, rs);
		return objects.size();
	}
}
