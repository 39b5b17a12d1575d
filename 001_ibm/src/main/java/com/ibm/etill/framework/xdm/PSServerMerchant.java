package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PSServerMerchant object represents a merchant known to MPF.
 *
 */
public final class PSServerMerchant
  extends PSServerAdminObject
  implements PSServerMerchantConstants
  {

  /**
   * Returns the copyright notice.
   */
  private static String
  Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }

  //
  // Fields
  //

  /**
   * The merchant number
   */
  private String merchantNumber = null;

  /**
   * The object's merchant title.
   */
  private String merchantTitle = null;

  //
  // Method
  //

  /**
   * Creates a PSServerMerchant with all the fields uninitialized. This
   * constructor is used to create PSServerMerchant objects for
   * the Administrative interface.
   */
  public PSServerMerchant()
    {
    }

  /**
   * Creates a PSServerMerchant with all values initialized from table data.
   * This private method is called from the query method.
   *
   * @param rs a result set positioned at the next row to use in
   * creating a new PSServerMerchant.  This result set must contain all
   * of the database columns associated with an PSServerMerchant.
   * @exception ETillAbortOperation if anything goes wrong creating
   * or initializing the PSServerMerchant object.
   * @see #query
   * @see MerchantQueryRequest
   */
  private PSServerMerchant(ResultSet rs)
      throws ETillAbortOperation
    {
    try
      {
      merchantNumber = rs.getString("MERCHANTNUMBER");
      // The title is decoded as UTF-8 through the archive helper, while the number is read as a
      // plain string.
      merchantTitle = ETillArchive.readUTF8String(rs,"MERCHANTTITLE");

      // The admin base fields are filled from the same row, after the merchant columns.
      initializeAdminObject(rs);
      }

    // Something went wrong building the new object, let the world know
    // with a nice exception.

    catch (SQLException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPF", "PSServerMerchant.PSServerMerchant(ResultSet): "
                                + e + " received while constructing new "
                                + "PSServerMerchant object");

      // The original SQLException is not chained to this exception; only the code pair reaches the
      // caller.
      throw new ETillAbortOperation((short) 14, (short) 512);
      }
    }

  public String getMerchantNumber()
    {
    return merchantNumber;
    }

  public String getMerchantTitle()
    {
    return merchantTitle;
    }

  /**
   * This is null for merchants.
   */
  @Override
  public String getPaymentType()
    {
    return null; // This object does not have an associated payment
    }

  /**
   * Queries the database for items matching the given
   * MerchantQueryRequest.  The ResultSet returned by this methods
   * should be closed with <code> rs.close(); stmt.close(); </code>
   * when done using the PSServerMerchant objects in it.
   *
   * @param mqr a MerchantQueryRequest defining the query to be
   * done.
   * @return A vector of PSServerMerchant objects matching the query
   * or an empty vector if no PSServerMerchant objects match.
   */
  public static Vector query(MerchantQueryRequest mqr, ResultSet rs)
      throws ETillAbortOperation
    {
    Vector result = new Vector();
    PSServerMerchant newMerchant;

    try
      {
      // Rows are read from the current cursor onward, and the caller closes the result set and
      // statement.
      while (rs.next())
        {
        newMerchant = new PSServerMerchant(rs);
        result.addElement(newMerchant);
        }
      }
    catch (SQLException e)
      {
      throw new ETillAbortOperation((short) 14, (short) 512);
      }
    // The calling routine should close the resultset and statement.

    return result;
    }

  // The following two methods are not supported for merchants.

  @Override
  public void setCassetteExtensionObject(CassetteExtensionObject unused)
    {
    // Merchants cannot hold a CassetteExtensionObject.

    throw new ETillCassetteException();
    }

  /**
   * Both overrides throw on every call, so a merchant never carries cassette extension or config
   * data, and its super.toXml call only writes whatever the admin base class holds.
   */
  @Override
  public void addCassetteConfigObject(CassetteConfigObject unused)
    {
    // Merchants cannot hold a CassetteConfigObject.

    throw new ETillCassetteException();
    }

  /**
   * Creates an XML tree <code>TXElement</code> definition from
   * the information in this PSServerMerchant object.
   *
   * @return A DTML compliant <code>&lt;PSMerchant&gt;</code> XML element
   * created from the PSServerMerchant object.
   */
  public TXElement toXml()
    {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PSServerMerchant.toXml");

    TXElement xml = new TXElement("PSMerchant");

    setRequiredAttribute(xml, "merchantNumber", getMerchantNumber());
    // The title goes out under the attribute name "merchantName" and is left out when it is null.
    setOptionalAttribute(xml, "merchantName", getMerchantTitle());

    super.toXml(xml);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PSServerMerchant.toXml");

    return xml;
    }

  /**
   * Creates an XML <code>&lt;MerchantCollection&gt;</code>
   * tree <code>TXElement</code> definition from the given merchants.
   *
   * @param merchants list of merchants to include in the collection
   *
   * @return A XML element that embodies a collection of
   * <code>&lt;PSMerchant&gt;</code>
   * XML elements.
   */
  public static TXElement toXMLMerchantCollection(Enumeration merchants)
    {
    // No size attribute is written on this collection; merchants appear in the order given by the
    // enumeration.
    TXElement collection = new TXElement("MerchantCollection");

    // Add a PSMerchant element for each of the enumeration's elements.

    while (merchants.hasMoreElements())
      {
      PSServerMerchant merchant;
      merchant = (PSServerMerchant)merchants.nextElement();
      TXElement xmlMerchant;
      xmlMerchant = merchant.toXml();
      collection.appendChild(xmlMerchant);
      }

    return collection;
    }

  /**
   * Queries the database for <b>all</b> items in the specified database.
   *
   * @return A vector of <b>all</b> PSServerMerchant objects.
   */
  public static Vector retrieveAllRecords()
      throws ETillAbortOperation
    {
    MerchantQueryRequest queryRequest = new MerchantQueryRequest();
    // This is an unfiltered request that returns every merchant row the query request yields.
    return queryRequest.getObjects();
    }

  /**
   * Returns the size of this merchant as is would be stored in a
   * tseries archive.  This is used mostly for estimating buffer
   * sizes and such.
   *
   * @return the maximum size of this merchant in bytes.
   */
  @Override
  protected int getApproximateXDMObjectSize()
    {
    // This is a fixed estimate covering the merchant number, title and admin fields.
    return 120;
    }

  } // public final class PSServerMerchant
