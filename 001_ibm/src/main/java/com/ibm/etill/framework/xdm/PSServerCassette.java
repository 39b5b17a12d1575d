package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Describes the properties of a cassette database record.
 * <p>
 * This object constructs <code>PSCassette</code>-labeled XML
 * documents. These XML elements have the following additional attributes:
 * <ul>
 * <li>cassette
 * <li>companyPkgName
 * </ul>
 */
public final class PSServerCassette extends PSServerAdminObject implements
PSServerCassetteConstants {
    /** object fields */
    private String cassetteName = null;
    private String companyPkgName = null;
    private String fullyQualifiedName = null;
    private String fullyQualifiedQueryClassName = null;
    /**
     * This default is kept whenever the GROWTH3 column is null, because getCassetteVersion returns
     * the current field value in that case.
     */
    private String cassetteVersion = "unknown";

    /**
     * Constructs an empty PSServerCassette object.
     */
    public PSServerCassette() {}

    /**
     * Constructs a new PSServerCassette object from the current row of a
     * result set.
     *
     * @param rs                    the database's result set
     * @exception ETillAbortOperation
     *                              an error was received while constructing
     *                              the new PSServerCassette object
     */
    private PSServerCassette(ResultSet rs) throws ETillAbortOperation {
        try {
            // The cassette name must be set before the name builders run; a null name or company
            // package name makes them throw a NullPointerException, which the SQLException handler
            // does not catch.
            cassetteName = rs.getString("PAYMENTSYSTEMNAME");
            companyPkgName = rs.getString("COMPANYPKGNAME");
            // The column is read before the version is parsed; a value over 32 characters aborts
            // construction of this cassette.
            cassetteVersion = getCassetteVersion(rs.getString("GROWTH3"));
            fullyQualifiedName = buildFullyQualifiedName(cassetteName,
                    companyPkgName);
            fullyQualifiedQueryClassName = buildFullyQualifiedQueryClassName(
                    cassetteName, companyPkgName);

            // form this cassette as an AdministrativeObject as well
            initializeAdminObject(rs);

        } catch (SQLException e) {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "PSServerCassette.PSServerCassette(ResultSet): " + e
                        + " received while constructing new PSServerCassette object");

            // Every SQLException is mapped to the same abort codes, so the caller cannot tell
            // which column failed.
            throw new ETillAbortOperation((short) 14, (short) 512);
        }
    }

    /**
     * Returns the cassette name of the cassette.
     *
     * @return                  the name of the cassette
     */
    public String getCassetteName() {
        return cassetteName;
    }

    /**
     * Returns the cassette's company package name.
     *
     * @return                 the cassette's company package name
     */
    public String getCompanyPkgName() {
        return companyPkgName;
    }

    /**
     * Returns the fully-qualified class name of the cassette.
     *
     * @return                  the fully-qualified class name of the cassette
     */
    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    /**
     * Returns the fully-qualified name of the query class that belongs to this
     * cassette.
     *
     * @return                  the fully-qualified name of the cassette's
     *                          query class
     */
    public String getFullyQualifiedQueryClassName() {
        return fullyQualifiedQueryClassName;
    }

    /**
     * Returns the trace setting of the cassette; tracing is always off.
     */
    public int getTraceSetting() {
        return 0;
    }

    /**
     * Returns the payment type as a string for a cassette.
     *
     * @return A string containing the payment type associated with the cassette.
     */
    public String getPaymentType() {
        return cassetteName;
    }


    /**
     * Returns a string that represents the current cassette version.
     * @param growth3               the string from table field GROWTH3
     * @exception ETillAbortOperation
     *                              an error was received while retrieving
     *                              the cassette version
     */
    private String getCassetteVersion(String growth3)
            throws ETillAbortOperation {

        // A null value leaves the version at its initial default.
        if (growth3 == null) return cassetteVersion;  // use default version

        // reject a growth3 value longer than the field allows
        if (growth3.length() > 32) {
            throw new ETillAbortOperation((short) 5, (short) 1064);
        }

        // the version follows a four-character prefix
        return growth3.substring(4, growth3.length());
    }

    /**
     * Returns a string that represents the current cassette version.
     */
    public String getCassetteVersion() {
        return cassetteVersion;
    }

    /**
     * Returns the fully-qualified package name of the cassette.
     */
    private String buildFullyQualifiedPackageName(String cassetteName, String companyPkgName) {
        // "ibm" maps to the framework's own package; any other company gets
        // "com.<company>.ibmetill"
        String companyPackage;
        // The comparison is case-insensitive, so "IBM" and "ibm" both map to the framework
        // package.
        if (companyPkgName.toLowerCase().equals("ibm"))
            companyPackage = "com.ibm.etill";
        else
            companyPackage = "com." + companyPkgName.toLowerCase() + ".ibmetill";

        // return a fully-qualified package name for this cassette
        return companyPackage;
    }

    /**
     * Returns the fully-qualified name of the cassette.
     */
    private String buildFullyQualifiedName(String cassetteName, String companyPkgName) {
        // build the cassette package name
        String companyPackage = buildFullyQualifiedPackageName(cassetteName, companyPkgName);
        // The package segment is lower-cased while the class name keeps the stored case; a name
        // "Foo" with company "acme" gives com.acme.ibmetill.foocassette.FooCassette.
        String cassettePackage = cassetteName.toLowerCase() + "cassette";
        String className = cassetteName + "Cassette";

        // return a fully-qualified name for the service provider's cassette
        return companyPackage + "." + cassettePackage + "." + className;
    }

    /**
     * Returns the fully-qualified class name of the cassette's query class.
     */
    private String buildFullyQualifiedQueryClassName(String cassetteName, String companyPkgName) {
        // build the cassette package name
        String companyPackage = buildFullyQualifiedPackageName(cassetteName, companyPkgName);
        // Follows the same package layout as buildFullyQualifiedName, so the query class always
        // sits next to its cassette class, for example
        // com.acme.ibmetill.foocassette.FooCassetteQuery.
        String cassettePackage = cassetteName.toLowerCase() + "cassette";
        String className = cassetteName + "CassetteQuery";

        // return a fully-qualified name for the service provider's cassette query class
        return companyPackage + "." + cassettePackage + "." + className;
    }

    /**
     * Submit a query to retrieve Cassette records.
     *
     * @param request           the cassette query request
     * @param rs                the database's result set
     * @return                  the cassette query result
     * @exception ETillAbortOperation
     *                          an error was received while retrieving
     *                          information for cassette objects
     */
    public static Vector query(CassetteQueryRequest request, ResultSet rs) throws ETillAbortOperation {
        Vector result = new Vector();
        try {
            // Rows are read until the result set is exhausted; no rows gives an empty Vector.
            while (rs.next()) {
                PSServerCassette newCassette = new PSServerCassette(rs);
                result.addElement(newCassette);
            }
        } catch (SQLException e) {
            throw new ETillAbortOperation((short) 14, (short) 512);
        }
        return result;
    }

    /**
     * Format this object as an XML document.
     *
     * @return                  an XML document element describing this object
     */
    public TXElement toXml() {
        if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "PSServerCassette.toXml");

        TXElement xml = new TXElement("PSCassette");
        setRequiredAttribute(xml, "cassette", getCassetteName());
        setRequiredAttribute(xml, "companyPkgName", getCompanyPkgName());
        // The administrative attributes are added after the cassette attributes on the same
        // element.
        super.toXml(xml);
        if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "PSServerCassette.toXml");
        return xml;
    }

    /**
     * Returns a collection of <code>PSCassette</code> records in the form of
     * an XML document.
     *
     * @param cassettes         an Enumeration of <code>PSServerCassette</code>
     *                          objects
     * @return                  the XML document describing the collection of
     *                          <code>PSCassette</code> objects
     */
    public static TXElement toXMLCassetteCollection(Enumeration cassettes) {
        // Unlike other collections, no size attribute is written here.
        TXElement collection = new TXElement("CassetteCollection");
        while (cassettes.hasMoreElements()) {
            PSServerCassette cassette = (PSServerCassette) cassettes.nextElement();
            TXElement xmlCassette = cassette.toXml();
            collection.appendChild(xmlCassette);
        }
        return collection;
    }

    /**
     * Get all of the <code>PSServerCassette</code> records, and return them
     * in a <code>Vector</code>.
     */
    public static Vector retrieveAllRecords() throws ETillAbortOperation {
        CassetteQueryRequest queryRequest = new CassetteQueryRequest();
        return queryRequest.getObjects();
    }

    /**
     * Return the approximate XDM size of the object.
     *
     * @return                  the size of the object in bytes, used
     *                          for data caching purposes
     */
    protected int getApproximateXDMObjectSize() {
        return 75;
    }
}
