/*
 * Parses and validates the keyword parameters of a query command, then builds and runs an SQL
 * query over the archive for a subclass that supplies the SELECT, FROM, WHERE and ORDER BY parts
 * and turns rows into objects. The constructor reads every modifier through the getXXXParameter
 * chain, in which each typed getter builds on getStringListParameter and maps a keyword to a
 * reason code via srcMapping when it rejects a value. query() runs the row query with retries and,
 * when the row cap is hit on the root request, a COUNT query for the true total. queryCassettes
 * then groups result objects by payment type and hands each group to CassetteQuery.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.platform.PlatformCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class QueryRequest
implements
  PaymentAPIConstants,
  QueryRequestConstants,
  XDMConstants
{
	private final static String
  COPYRIGHT =
  " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001." +
  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
  " disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  //
  // This is the keyword type or operation in the command...
  //
  private String command    = null;
  /**
   * Keyword name to its String[] of raw values, as passed to the constructor.
   */
  private Hashtable keywords   = null;
  /**
   * Keyword name to the Short reason code reported when that keyword's value is rejected.
   */
  private Hashtable srcMapping = null;

  private String dtdPath = null;

  /**
   * Rows processed by the last query, or the full COUNT(*) total when the row cap was reached.
   */
  protected int resultCount = 0;

  protected Integer returnAtMost = null;
  private Boolean keysOnly = null;
  private Boolean showSensitiveData = null;
  /**
   * Result objects; getApproximateXDMSize reads it, so it must be filled before that call.
   */
  protected Vector objects = null;
  protected static final String RS_COUNT = "OBJECTCOUNT"; // Result Set Count field

  /**
   * Upper limit for timestamp parameters; only values strictly before it are accepted.
   */
  private static final Timestamp upperBoundTimestamp = new Timestamp(253402318800000L);

  /**
   * Root of a chain of derived requests; a request built from keywords is its own root.
   */
  private QueryRequest originalRequest = this;

  protected static final int QueryRequestAll = 0;

  /**
   * Parameters are read in this order and each getter can throw ETillAbortOperation, so one bad
   * modifier aborts construction before validateModifiers runs.
   */
  public QueryRequest(String command, Hashtable keywords, Hashtable srcMapping)
  throws ETillAbortOperation
  {
    this.command     = command;
    this.keywords    = keywords;
    this.srcMapping  = srcMapping;

    this.returnAtMost  = getIntegerParameter("RETURNATMOST");
    this.keysOnly      = getBooleanParameter("KEYSONLY");
    this.dtdPath   = getStringParameter("DTDPATH");

    this.showSensitiveData = getBooleanParameter("SHOWSENSITIVEDATA");

    validateModifiers();
  }

  public Vector getObjects()
  {
    return objects;
  }

  /**
   * Sums each object's XDM size, or its key size when KEYSONLY is set, plus a fixed 29083 only for
   * a root request that has no DTD path.
   */
  public int getApproximateXDMSize()
  {
    int size = 0;

    // size = 29083
    if ((getOriginalRequest() == this) && (getDTDPath() == null))
    {
      size += 29083;
    }

    for (Enumeration objectsEnum = objects.elements(); objectsEnum.hasMoreElements();)
    {
      PSServerObject object = (PSServerObject)objectsEnum.nextElement();

	  size += (getKeysOnly() ? object.getApproximateXDMKeySize() :
                               object.getApproximateXDMSize());
    }

    return size;
  }

  public String getCommand()
  {
    return command;
  }

  public Hashtable getKeywords()
  {
    return keywords;
  }

  public String getDTDPath()
  {
    return dtdPath;
  }

  protected Integer getReturnAtMost()
  {
    return returnAtMost;
  }

  public boolean getKeysOnly()
  {
    return (keysOnly != null ? keysOnly.booleanValue() : false);
  }

  public boolean getShowSensitiveData()
  {
    return (showSensitiveData != null ? showSensitiveData.booleanValue() : false);
  }

  public int getResultCount()
  {
    return resultCount;
  }

  public QueryRequest getOriginalRequest()
  {
    return originalRequest;
  }

  /**
   * With no RETURNATMOST the cap is 20000 when KEYSONLY is 1 and 10000 otherwise, the same limits
   * validateModifiers enforces.
   */
  protected Integer getMaxObjectsToReturn()
  {
    Integer maxObjectsToReturn;

    if (getReturnAtMost() != null)
    {
      maxObjectsToReturn = getReturnAtMost();
    }
    else
    {
      maxObjectsToReturn =
        new Integer(
          getKeysOnly()
              ? 20000
              : 10000);
    }

    return maxObjectsToReturn;
  }

  /**
   * RETURNATMOST must lie in 0..cap; for example 25000 with KEYSONLY absent exceeds 10000 and
   * aborts with reason 140, the code initializeSrcMapping maps to RETURNATMOST.
   */
  protected void validateModifiers()
  throws ETillAbortOperation
  {
    if (  (getReturnAtMost() != null) &&
          (getReturnAtMost().intValue() < 0) )
    {
      throw new ETillAbortOperation((short) 7,
                                    (short) 140);
    }

    int maxObjects = (getKeysOnly() ? 20000
                                    : 10000);
    if (  (getReturnAtMost() != null) &&
          (getReturnAtMost().intValue() > maxObjects ) )
    {
      throw new ETillAbortOperation((short) 7,
                                    (short) 140);
    }
  }

  /**
   * Points at the root of the given request's chain, so getOriginalRequest returns the first
   * request however deep the chain; no keywords are parsed here.
   */
  protected QueryRequest(QueryRequest originalRequest)
  {
    super();
    this.originalRequest = originalRequest.getOriginalRequest();
  }

  /**
   * Makes a root request without parsing any keywords.
   */
  protected QueryRequest(int kind)
  {
    super();
    this.originalRequest = this;
  }

  /**
   * Every keyword whose value can be rejected must be in srcMapping; an unmapped one throws
   * ETillFrameworkException instead of an abort.
   */
  private short mapKeyword(String keyword)
  {
    Short result = (Short) srcMapping.get(keyword);
    if (result == null)
      throw new ETillFrameworkException();
    return result.shortValue();
  }

  //----------------------------------------------------------------
  //
  // getXXXParameter (keyword)
  //
  //----------------------------------------------------------------

  protected String[] getStringListParameter(String keyword)
  throws ETillAbortOperation
  {
    // A missing keyword becomes an empty array, so single-value getters return null for it rather
    // than failing.
    String[] result = (String[]) keywords.get(keyword);

    // If the list returned is null, then set it back to an empty
    // array
    if (result == null)
      result = new String[0];

    // Call platform specific validation on the string...
    if (!(PlatformCode.getMyPlatform().validateStringList(keyword, result)))
    {
      throw new ETillAbortOperation((short) 5,
                                    mapKeyword(keyword));
    }

    return result;
  }

  /**
   * Zero values give null, one value gives that value, and two or more abort with code 54.
   */
  protected String getStringParameter(String keyword) throws ETillAbortOperation
  {
    String[] results = getStringListParameter(keyword);
    String result = null;

    if (results.length > 1)
      throw new ETillAbortOperation((short) 54,
                                    mapKeyword(keyword));

    if (results.length == 1)
      result = results[0];
    return result;
  }

  /**
   * Each token must also pass validateNumericTokens: 1 to 9 characters, non-negative, no leading
   * zero.
   */
  protected String[] getNumericTokenListParameter(String keyword) throws ETillAbortOperation
  {
    String[] resultStrings = getStringListParameter(keyword);
    validateNumericTokens(keyword, resultStrings);
    return resultStrings;
  }

  protected String getNumericTokenParameter(String keyword) throws ETillAbortOperation
  {
    String[] results = getNumericTokenListParameter(keyword);
    String result = null;

    if (results.length > 1)
      throw new ETillAbortOperation((short) 54,
                                    mapKeyword(keyword));

    if (results.length == 1)
      result = results[0];
    return result;
  }

  /**
   * Names are checked only for length 1 to 64; their content is not checked.
   */
  protected String[] getCassetteListParameter(String keyword) throws ETillAbortOperation
  {
    String[] resultStrings = getStringListParameter(keyword);
    validateCassetteNames(keyword, resultStrings);
    return resultStrings;
  }

  protected String getCassetteParameter(String keyword) throws ETillAbortOperation
  {
    String[] results = getCassetteListParameter(keyword);
    String result = null;

    if (results.length > 1)
      throw new ETillAbortOperation((short) 54,
                                    mapKeyword(keyword));

    if (results.length == 1)
      result = results[0];
    return result;
  }

  protected Long getLongParameter(String keyword) throws ETillAbortOperation
  {
    String resultString = getStringParameter(keyword);
    Long result = null;

    if (resultString != null)
    {
      try
      {
        result = new Long(resultString);
      }
      catch (NumberFormatException e)
      {
        throw new ETillAbortOperation((short) 6,
                                      mapKeyword(keyword));
      }
    }

    return result;
  }

  /**
   * An empty string aborts with code 4 before parsing; a non-numeric one such as "12a" aborts with
   * code 6. The abort thrown inside the try is not caught by the NumberFormatException handler.
   */
  protected Integer[] getIntegerListParameter(String keyword) throws ETillAbortOperation
  {
    String[] resultStrings = getStringListParameter(keyword);
    Integer[] results = new Integer[resultStrings.length];

    try
    {
      for (int i=0; i<resultStrings.length; i++)
      {
        if (resultStrings[i].length() == 0)
          throw new ETillAbortOperation((short) 4,
                                        mapKeyword(keyword));

        results[i] = new Integer(resultStrings[i]);
      }
    }
    catch (NumberFormatException e)
    {
      throw new ETillAbortOperation((short) 6,
                                    mapKeyword(keyword));
    }

    return results;
  }

  protected Integer getIntegerParameter(String keyword) throws ETillAbortOperation
  {
    Integer[] results = getIntegerListParameter(keyword);
    Integer result = null;

    if (results.length > 1)
      throw new ETillAbortOperation((short) 54,
                                    mapKeyword(keyword));

    if (results.length == 1)
      result = results[0];
    return result;
  }

  /**
   * Parses as for getIntegerListParameter, then rejects any negative element with code 7.
   */
  protected Integer[] getNonNegativeIntegerListParameter(String keyword)
  throws ETillAbortOperation
  {
    Integer[] results = getIntegerListParameter(keyword);
    for (int i=0; i<results.length; i++)
      if (results[i].intValue() < 0)
        throw new ETillAbortOperation((short) 7,
                                      mapKeyword(keyword));
    return results;
  }

  protected Integer getNonNegativeIntegerParameter(String keyword)
  throws ETillAbortOperation
  {
    Integer[] results = getNonNegativeIntegerListParameter(keyword);
    Integer result = null;

    if (results.length > 1)
      throw new ETillAbortOperation((short) 54,
                                    mapKeyword(keyword));

    if (results.length == 1)
      result = results[0];
    return result;
  }

  protected Short getShortParameter(String keyword) throws ETillAbortOperation
  {
    String resultString = getStringParameter(keyword);
    Short result = null;

    if (resultString != null)
    {
      try
      {
        result = new Short(resultString);
      }
      catch (NumberFormatException e)
      {
        throw new ETillAbortOperation((short) 6,
                                      mapKeyword(keyword));
      }
    }

    return result;
  }

  /**
   * Absent gives null; otherwise the value must be a three-digit positive code, checked by
   * validateCurrency.
   */
  protected Short getCurrencyParameter(String keyword) throws ETillAbortOperation
  {
    String value = getStringParameter(keyword);
    Short result = null;
    if (value != null)
      result = validateCurrency(keyword, value);
    return result;
  }

  /**
   * Only "1" and "0" are accepted; "true" or "yes" abort with code 7.
   */
  protected Boolean getBooleanParameter(String keyword) throws ETillAbortOperation
  {
    String resultString = getStringParameter(keyword);
    Boolean result = null;

    if (resultString != null)
    {
      if (resultString.equals("1"))
      {
        result = new Boolean(true);
      }
      else if (resultString.equals("0"))
      {
        result = new Boolean(false);
      }
      else
      {
        throw new ETillAbortOperation((short) 7,
                                      mapKeyword(keyword));
      }
    }

    return result;
  }

  /**
   * The value is milliseconds since the epoch, parsed by getLongParameter; a value equal to or
   * after upperBoundTimestamp aborts with code 7.
   */
  protected Timestamp getTimestampParameter(String keyword) throws ETillAbortOperation
  {
    Long longResult = getLongParameter(keyword);
    Timestamp result = null;

    if (longResult != null)
    {
      try
      {
        result = new Timestamp(longResult.longValue());
        if (!result.before(upperBoundTimestamp))
          throw new ETillAbortOperation((short) 7,
                                        mapKeyword(keyword));
      }
      catch (NumberFormatException e)
      {
        throw new ETillAbortOperation((short) 6,
                                      mapKeyword(keyword));
      }
    }

    return result;
  }

  //
  // Routine to validate the token values...
  // Any Error handling is done in this routine
  //
  private void validateNumeric(String keyword, String value) throws ETillAbortOperation
  {
    //
    // Make sure the contents of the numeric field only contains a
    // non-negative number and has no leading zero...
    //
    int token;
    try
    {
      // Length is already capped at 9 by the caller, so a digit string cannot overflow int here.
      token = Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      ErrorLog.logError("PMFramework",
                        "0109",
                        null,
                        keyword,
                        value);

      throw new ETillAbortOperation((short) 6,
                                    mapKeyword(keyword));
    }

    // Each rejection is logged under its own message id before the abort, so the log shows which
    // rule failed.
    if (token < 0)
    {
      ErrorLog.logError("PMFramework",
                        "0110",
                        null,
                        keyword,
                        value,
                        "0");

      throw new ETillAbortOperation((short) 7,
                                    mapKeyword(keyword));
    }

    //
    // Reject values that start with a zero
    //
    if (value.startsWith("0"))
    {
      // Any value starting with '0' is rejected, "0" itself included; "007" fails here, not in the
      // parse.
      ErrorLog.logError("PMFramework",
                        "0160",
                        null,
                        keyword,
                        value);

      throw new ETillAbortOperation((short) 6,
                                    mapKeyword(keyword));
    }
  }

  /**
   * Length is checked before content: "" gives code 4 and "1234567890" (10 characters) gives code
   * 5, both before validateNumeric runs.
   */
  private void validateNumericTokens(String keyword, String[] stringValues)
  throws ETillAbortOperation
  {
    for (int i=0; i<stringValues.length; i++)
    {
      String value = stringValues[i];

      if (value.length() == 0)
      {
        ErrorLog.logError("PMFramework",
                          "0104",
                          null,
                          keyword,
                          Integer.toString(value.length()),
                          Integer.toString(1));

        throw new ETillAbortOperation((short) 4,
                                      mapKeyword(keyword));
      }

      if (value.length() > 9)
      {
        ErrorLog.logError("PMFramework",
                          "0108",
                          null,
                          keyword,
                          Integer.toString(value.length()),
                          Integer.toString(9));

        throw new ETillAbortOperation((short) 5,
                                      mapKeyword(keyword));
      }

      //
      // Use the common routine to validate the numerics...
      //
      validateNumeric(keyword, value);
    }
  }

  private void validateCassetteNames(String keyword, String[] cassetteNames) throws ETillAbortOperation
  {
    for (int i=0; i<cassetteNames.length; i++)
    {
      String cassetteName = cassetteNames[i];

      if (cassetteName.length() == 0)
      {
        ErrorLog.logError("PMFramework",
                          "0104",
                          null,
                          keyword,
                          Integer.toString(cassetteName.length()),
                          Integer.toString(1));

        throw new ETillAbortOperation((short) 4,
                                      mapKeyword(keyword));
      }

      if (cassetteName.length() > 64)
      {
        ErrorLog.logError("PMFramework",
                          "0108",
                          null,
                          keyword,
                          Integer.toString(cassetteName.length()),
                          String.valueOf(64));

        throw new ETillAbortOperation((short) 5,
                                      mapKeyword(keyword));
      }
    }
  }

  /**
   * Every failure here reports reason 119 rather than a mapped keyword. A value that is not three
   * characters aborts with code 5 when longer, "1234", or 4 when shorter, "12"; "abc" fails
   * parsing with code 6; "000" or "-12" parse to 0 or less and abort with code 7; "840" returns
   * 840.
   */
  private Short validateCurrency(String keyword, String currency)
  throws ETillAbortOperation
  {
    short currencyCode;
    if (currency.length() != 3)
    {
      ErrorLog.logError("PMFramework",
                        "0112",
                        null,
                        currency,
                        Integer.toString(3));

      if (currency.length() > 3)
      {
        throw new ETillAbortOperation((short) 5,
                                      (short) 119);
      }
      else
      {
        throw new ETillAbortOperation((short) 4,
                                      (short) 119);
      }
    }
    try
    {
      currencyCode = Short.parseShort(currency);
    }
    catch (NumberFormatException e)
    {
      ErrorLog.logError("PMFramework",
                        "0109",
                        null,
                        keyword,
                        currency);

      throw new ETillAbortOperation((short) 6,
                                    (short) 119);
    }

    if (currencyCode <= 0)
    {
      Vector inserts = new Vector();
      inserts.addElement(currency);
      inserts.addElement(command);

      // Unlike the other checks this logs through ErrorLog.log with the currency and command as
      // inserts.
      ErrorLog.log("PMFramework",
                   "0113",
                   inserts);

      throw new ETillAbortOperation((short) 7,
                                    (short) 119);
    }

    return new Short(currencyCode);
  }

  /**
   * A null bound counts as 0 for the sign checks, and min above max is checked only when max is
   * given: min 500 with no max passes, min 500 with max 100 aborts with reason 313.
   */
  protected void validateAmounts(String minKeyword, Integer minAmount,
                                 String maxKeyword, Integer maxAmount)
  throws ETillAbortOperation
  {
    // If they are null set them to 0
    int minAmountValue = (minAmount != null ? minAmount.intValue() : 0);
    int maxAmountValue = (maxAmount != null ? maxAmount.intValue() : 0);

    if (minAmountValue < 0)
    {
      throw new ETillAbortOperation((short) 7,
                                    mapKeyword(minKeyword));
    }
    if (maxAmountValue < 0)
    {
      throw new ETillAbortOperation((short) 7,
                                    mapKeyword(maxKeyword));
    }
    if ((minAmountValue > maxAmountValue) && (maxAmount != null))
    {
      throw new ETillAbortOperation((short) 7,
                                    (short) 313);
    }
  }

  /**
   * Only a begin strictly after the end is rejected, so equal times and a missing bound both pass.
   */
  protected void validateTimeInterval(String beginKeyword, Timestamp beginTime,
                                      String endKeyword, Timestamp endTime)
  throws ETillAbortOperation
  {
    if (  (beginTime != null) &&
          (endTime != null) &&
          (beginTime.after(endTime)) )
    {
      throw new ETillAbortOperation((short) 7,
                                    (short) 311);
    }
  }

  /**
   * Subclasses call this to seed their mapping with the three base modifiers that the constructor
   * and validateModifiers may report.
   */
  protected static void initializeSrcMapping(Hashtable srcMapping)
  {
    srcMapping.put("KEYSONLY",     new Short((short) 141));
    srcMapping.put("RETURNATMOST", new Short((short) 140));
    srcMapping.put("DTDPATH",      new Short((short) 143));
  }

  //--------------------------------------------------------------------
  //
  // Subclasses must provide these methods for the query-able fields.
  //
  protected abstract String selectStatement();
  protected abstract String tableName();
  protected abstract String fromClause();
  public abstract String whereCondition();

  /**
   * Builds a WHERE fragment by joining terms with AND; condition stays null until the first term,
   * and null values add nothing. For example addTerm("A", 5) then addTerm("B", "x", "<>") gives A
   * = 5 AND B <> 'x'.
   */
  protected class QueryCondition
  {
    String condition = null;

    public String getCondition()
    {
      return condition;
    }

    public void addTerm(String key, Object value, String operator)
    {
      if (value != null)
      {
        String result = key + " " + operator + " " + convertValue(value);
        if (condition != null)
          condition = condition + " AND " + result;
        else
          condition = result;
      }
    }

    public void addTerm(String key, Object value)
    {
      addTerm(key, value, "=");
    }

    /**
     * Values render as an IN list, so {1, 2} gives key IN ( 1 , 2 ); a null or empty array leaves
     * the condition unchanged.
     */
    protected void addTerm(String key, Object[] values)
    {
      if (values != null)
      {
        String result = null;
        for (int i=0; i<values.length; i++)
        {
          String inner = convertValue(values[i]);
          if (result != null)
            result = result + " , " + inner;
          else
            result = inner;
        }

        if (result != null)
        {
          if (condition != null)
            condition = condition + " AND " + key + " IN ( " + result + " ) ";
          else
            condition = key + " IN ( " + result + " ) ";
        }
      }
    }

    // Doubles single quotes so the value stays inside its SQL literal
    private String escapeQuotes(String value)
    {
      return (value == null ? null : value.replace("'", "''"));
    }

    /**
     * Turns a value into an SQL literal: strings are quoted, Boolean becomes 1 or 0, Timestamp
     * uses the JDBC {ts '...'} escape, and any other type throws ETillFrameworkException.
     */
    private String convertValue(Object value)
    {
      String result = null;
      if (value instanceof String)
      {
        String stringValue = (String) value;
        result = "'" + escapeQuotes(stringValue) + "'";
      }
      else if (value instanceof Integer)
      {
        Integer integerValue = (Integer) value;
        result = integerValue.toString();
      }
	  else if (value instanceof Short)
	  {
		  Short shortValue = (Short) value;
          result = shortValue.toString();
      } 
      else if (value instanceof Boolean)
      {
        Boolean booleanValue = (Boolean) value;
        if (booleanValue.booleanValue())
          result = "1";
        else
          result = "0";
      }
      else if (value instanceof Timestamp)
      {
        Timestamp timeValue = (Timestamp) value;
        result = "{ts '" + timeValue.toString() + "' }";
      }
      else if (value instanceof Vector)
      {
        // Each element is cast to String and quoted, so the Vector of "a" and "b" renders as
        // ('a','b'); the trailing comma is cut off after the loop.
        Vector vectorValue = (Vector)value;
        StringBuffer tempStringBuffer = new StringBuffer(48);
        for (int i=0; i < vectorValue.size(); i++)
		{
          tempStringBuffer.append("'" + escapeQuotes((String)vectorValue.elementAt(i)) + "',"); 
		} 
		String temp = tempStringBuffer.toString();
        // An empty list renders as a typed NULL, which matches no row.
        result = (temp.length() == 0 ? "(CAST(NULL AS VARCHAR(1)))" : "(" + temp.substring(0, temp.length() - 1) + ")");
	  }
      else
      {
        throw new ETillFrameworkException();
      }

      return result;
    }
  }

  /**
   * Default of null means the query gets no ORDER BY clause.
   */
  protected String orderBy()
  {
    return null;
  }

  //--------------------------------------------------------------------
  //
  // Subclass must provide this method for setting query-able fields.
  //
  // Return number of objects added to the vector.
  // 
  protected abstract int
  processQueryResults(ResultSet rs) throws ETillAbortOperation;

  //--------------------------------------------------------------------
  //
  // This constructs the SQL query string.
  // Subclass must provide implementation of processQueryResults
  //
  protected void query()
  throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","QueryRequest.query");

    ETillArchive etillArchive = new ETillArchive();

    String select     = selectStatement();
    tableName();
    String from       = fromClause();
    String where      = whereCondition();
    String sort       = orderBy();

    // WHERE and ORDER BY are added only when the subclass returns non-null parts.
    String sqlQuery     = "SELECT " + select + " FROM " + from +
                          (where != null ? (" WHERE " + where) : "") +
                          (sort != null ? (" ORDER BY " + sort) : "");

    //
    // Count query, used when the result reached the maximum number of objects
    //
    String sqlCountQuery = "SELECT COUNT(*) AS " + RS_COUNT +
                           " FROM " + from +
                           (where != null ? (" WHERE " + where) : "");

    try
    {
      boolean done = false;
      int retries  = 0;
      final int maxRetries = 10;

      // SQLException is retried only when the database is Oracle, while ETillAbortOperation from
      // processQueryResults is retried on any database. Retries starts at 0 and is tested before
      // it is incremented, so up to 12 attempts run before the error is rethrown.
      while (!done)
      {
        try
        {
          ResultSet rs = etillArchive.beginQuery(sqlQuery, getMaxObjectsToReturn());
          resultCount = processQueryResults(rs);

          // If we get here without an exception then we are done
          done = true;
        }
        catch (SQLException sqlex)
        {
          if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF","ProcessQueryResults failed retry: " + retries);

          // Only Oracle queries are retried, up to maxRetries times
          if ( (retries++ > maxRetries) || (!(ETillArchive.getDatabaseProductName().equals("Oracle"))) )
          {
            throw sqlex;
          }
        } // catch sql exception
        catch (ETillAbortOperation eao)
        {
          if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPF","ProcessQueryResults failed retry: " + retries);

          if (retries++ > maxRetries)
          {
            throw eao;
          }
        } // catch ETillAbortOperation
        finally
        {
          //
          // Release the JDBC resources for this query.
          //
          etillArchive.endQuery();
        }
      } // while !done
	
      //----------------------------------------------------------------
      //
      // Do the count to get the total number of rows.
      //
	
      if (  (getOriginalRequest() == this) &&
            (getMaxObjectsToReturn().intValue() == resultCount) )
      {
        done = false;
        // Starting at 10 leaves little retry room: the first Oracle failure sees 10 > 10 false and
        // retries, the second sees 11 > 10 and rethrows, so at most two attempts.
        retries = 10;

        while (!done)
        {
          try
          {
            try
            {
              ResultSet  rs = etillArchive.beginQuery(sqlCountQuery);

              while (rs.next())
              {
                resultCount = rs.getInt(RS_COUNT);
              }


            }
            catch (SQLException sqlex)
            {
              if (Trace.isAnyoneTracing())
              {
                Trace.traceDebug("MPF","ProcessQueryResults failed retry count is: " + retries);
                Trace.traceDebug("MPF","SQLException: " + sqlex.toString());
              }

              // Only Oracle queries are retried, up to maxRetries times
              if ( (retries++ > maxRetries) || (!(ETillArchive.getDatabaseProductName().equals("Oracle"))) )
              {
                throw sqlex;
              }
              // The finally block still releases the query before the next loop pass, and done
              // stays false.
              continue;
            } // catch sql exception
            done = true;
          }
          finally
          {
            // Release the JDBC resources for this query.
            etillArchive.endQuery();		 
          }
        } // while !done
      }
    } // catch sql exception

    catch (SQLException e)
    {
      ErrorLog.logError("PMFramework",
                        "0205",
                        e,
                        e.toString());

      throw new ETillAbortOperation(
                  (short) 14,
                  (short) 512);
    }
    if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit("MPF","QueryRequest.query");
  }

  //--------------------------------------------------------------------
  //
  // This is the real controller for querying Cassettes
  //
  //--------------------------------------------------------------------
  public void queryCassettes(Vector allObjectsList)
  throws ETillAbortOperation
  {
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","QueryRequest.queryCassettes");

		Hashtable objectCassetteTable = new Hashtable();

		//
		// Build up a table of cassette queries...
		//
		for (Enumeration allObjects = allObjectsList.elements(); allObjects.hasMoreElements();)
		{
			PSServerObject object = (PSServerObject)allObjects.nextElement();

			String paymentType = object.getPaymentType();
			if (paymentType == null) throw new ETillFrameworkException();

			if (ETill.loadableCassettes.contains(paymentType))
			{
				Vector forCassette = (Vector)objectCassetteTable.get(paymentType);
				if (forCassette == null)
				{
					forCassette = new Vector();
					objectCassetteTable.put(paymentType, forCassette);
				}

				forCassette.addElement(object);
			}
		}

		//
		// Now actually do each query...
		//
		for (Enumeration cassettes = objectCassetteTable.keys(); cassettes.hasMoreElements();)
		{
			String cassette = (String)cassettes.nextElement();
			Vector objects = (Vector)objectCassetteTable.get(cassette);
			CassetteQuery.queryCassette(cassette, this, objects);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","QueryRequest.queryCassettes");

  }
}
