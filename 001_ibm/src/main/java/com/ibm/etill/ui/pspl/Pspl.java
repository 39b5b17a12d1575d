/*
 * Loads PSPL XML files, which describe screens, messages and localized texts, and caches each
 * loaded instance in a static table keyed by file name plus locale. getPspl is the entry point: it
 * checks the cache, then loadPspl looks first for a locale-independent "component.PSPL", whose
 * texts are resolved through resource bundles at call time. Failing that, it looks for
 * "component.locale.PSPL", which carries its texts directly. Text getters go through lookupString,
 * which tries the PMCustomUI bundle, then the component's bundle, then the text embedded in the
 * XML. PSPL_DIR must hold a path list before any load, because file lookup tokenizes it.
 */
package com.ibm.etill.ui.pspl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.apache.xerces.parsers.DOMParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents a PSPL file.
 * The PSPL is an XML document, but this class provides simple
 * object-oriented accessors for its data.
 */
public class Pspl extends DOMParser implements PsplConstants {
    /**
     * Component names; admin, payment and reports share one resource bundle base name in
     * getComponentFilename.
     */
    static public final String ADMIN_PSPL   = "admin";
    static public final String PAYMENT_PSPL = "payment";
    static public final String REPORTS_PSPL = "reports";

    static public final String DEFAULT_LOCALE = "en";

    private static String Copyright() {return " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";}

    /**
     * Path-separator-delimited list of directories; getFileFromClasspath searches it and
     * getReportScreens scans it along with the classpath.
     */
    public static String PSPL_DIR = null; // directory where PSPL files exist

    /**
     * Chosen when a locale-independent "component.PSPL" is found; encoding and help file are then
     * read from bundles on each call, not from the XML.
     */
    private static final int PROPERTY_BASED = 1;    // texts come from resource bundles
    /**
     * Chosen when only "component.locale.PSPL" exists; encoding and helpFile are taken from the
     * XML root.
     */
    private static final int PSPL_BASED     = 2;    // one PSPL file per locale

    /**
     * Set once in the constructor; getEncoding and getHelpFile branch on it.
     */
    private int TYPE;

    // Default supported languages when none are configured
    private static final String FRAMEWORK_V2_LANGUAGES = "de,en,es,fr,it,ja,ko,nl,pt,zh,zh_TW";
    /**
     * Used only when the component is exactly "CyberCash"; every other component gets the
     * framework list.
     */
    private static final String CYBERCASH_V2_LANGUAGES = "de,en,fr,ja";

    /**
     * Static finals read once at class load, so later changes to these system properties are not
     * seen here.
     */
    private static final String CLASSPATH =
    System.getProperty( "java.class.path" );
    private static final String PATH_SEPARATOR =
    System.getProperty( "path.separator" );
    private static final String FILE_SEPARATOR =
    System.getProperty( "file.separator" );

    // Loaded PSPLs, keyed by file name and locale
    private static Hashtable psplCache;

    /**
     * Keyed by screen ID; a later screen element with the same ID replaces the earlier one.
     */
    private Hashtable screens;
    /**
     * Keyed by message ID; the same replace-on-duplicate rule applies as for screens.
     */
    private Hashtable  messages;       

    private String filename;
    private String encoding;
    private String styleSheet;
    private String component;
    /**
     * Raw locale string as passed to getPspl, e.g. "zh_TW"; getLocale turns it into a Locale on
     * each call.
     */
    private String locale;

    private String helpFile;

    private PsplText name;
    private PsplText vendorName;
    private String vendorURL;
    private String vendorBrandURL;
    private PsplText shortHelp;
    private PsplText header;
    private PsplText trailer;

    public static Vector ALL_ROLES = new Vector();

    static {
        ALL_ROLES.addElement("psadmin");
        ALL_ROLES.addElement("madmin");
        ALL_ROLES.addElement("supervisor");
        ALL_ROLES.addElement("clerk");
    }

    /**
     * Diagnostic entry point that prints the locale table found for the admin component.
     */
    static public void main( String argv[] ) {
        try {

            Hashtable locales = getAvailableLocales(ADMIN_PSPL);
            System.out.println(locales);
        } catch( PsplException pe ) {
            System.out.println("PSPL error occurred: ");
            pe.printStackTrace( System.out );
        }
    }

    /**
     * Parses the file at the given path, then reads root attributes and the direct child elements
     * vendor, screen and message into fields and tables.
     */
    private Pspl( String filename, int typeOfPspl, String locale ) {
        this.filename = filename;
        this.locale = locale;

        screens   = new Hashtable();
        messages  = new Hashtable();

        TYPE = typeOfPspl;

        // read and parse the xml
        InputSource psplIS = new InputSource( filename );
        PsplParser psplParser = new PsplParser( psplIS );
        Document document = psplParser.getDocument();
        Element psplXml = document.getDocumentElement();

        // Property-based PSPLs leave these null because the getters resolve them from bundles for
        // the current locale.
        if ( TYPE == PROPERTY_BASED ) {
            encoding = null;
            helpFile = null;
        } else {
            // Starts from the input source's encoding; a non-empty "encoding" attribute on the
            // root overrides it.
            encoding = psplIS.getEncoding();
            String charsetOverride = psplXml.getAttribute( "encoding" );
            if ( charsetOverride != null && ! charsetOverride.equals("") )
                encoding = charsetOverride;
            helpFile = psplXml.getAttribute( "helpFile" );
        }

        // A bundle value for "styleSheet" takes precedence over the root attribute.
        styleSheet = getPropertyStyleSheet(psplXml);
        component = psplXml.getAttribute( "component" );

        name = new PsplText( psplXml, "name" );

        header = new PsplText( psplXml, "header" );
        trailer = new PsplText( psplXml, "trailer" );

        shortHelp = new PsplText( psplXml, "shortHelp" );

        // Only the first vendor child is used; without one, the vendor fields stay null.
        Vector list = getElements( psplXml, "vendor" );
        if ( !list.isEmpty() ) {
            Element el = (Element)list.firstElement();
            vendorName = new PsplText( el );
            vendorURL  = el.getAttribute( "URL" );
            vendorBrandURL  = el.getAttribute( "brandURL" );
        }

        list = getElements( psplXml, "screen" );
        for ( Enumeration enumeration = list.elements();
              enumeration.hasMoreElements()
            ; ) {
            Element s = (Element)enumeration.nextElement();

            // Each Screen receives this Pspl and its element, and is stored under its own screen
            // ID.
            Screen screen = new Screen( this, s );
            screens.put( screen.getScreenID(), screen );
        }

        list = getElements( psplXml, "message" );
        for ( Enumeration enumeration = list.elements();
              enumeration.hasMoreElements()
            ; ) {
            Element m = (Element)enumeration.nextElement();

            // setMessage skips null, so a Message that resolves to null is not stored.
            Message msg = new Message( m, this );
            setMessage( msg );
        }
    }



    /**
     * Always looks up "styleSheet" with the English locale and the admin component, whatever this
     * PSPL's locale or component is, and falls back to the XML attribute only when no bundle has
     * the key.
     */
    private String getPropertyStyleSheet(Element psplXml) {
        // look up the stylesheet property in UI properties file
        String sSheet = lookupProperty("styleSheet", new Locale("en",""), ADMIN_PSPL);
        if ( sSheet == null )
            sSheet = psplXml.getAttribute("styleSheet");
        return sSheet;
    }


    public String getComponent() {
        return component;
    }

    /**
     * For property-based PSPLs the "encoding" key is looked up on every call and may return null
     * when absent from both bundles.
     */
    public String getEncoding() {
        if ( TYPE == PROPERTY_BASED )
            return lookupProperty( "encoding",
                                   getLocale(),
                                   component );
        return encoding;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Splits on underscores: "en" gives Locale("en",""), "zh_TW" gives language zh and country TW,
     * and "ja_JP_x_y" gives variant "x_y", since everything after the second underscore becomes
     * the variant.
     */
    public Locale getLocale() {
        Locale localeResult = null;

        int pos1 = locale.indexOf("_");

        if (pos1 == -1) {
            localeResult = new Locale(locale, "");
        } else {
            String language = locale.substring(0, pos1);

            int pos2 = locale.indexOf("_", pos1+1);

            if (pos2 == -1) {
                String country = locale.substring(pos1+1);
                localeResult = new Locale(language, country);
            } else {
                String country = locale.substring(pos1+1, pos2);
                String variant = locale.substring(pos2+1);
                localeResult = new Locale(language, country, variant);
            }
        }
        return localeResult;
    }

    /**
     * Property-based lookup uses the key "component.helpFile"; a value like "help/{0}/index.html"
     * with locale "de" becomes "help/de/index.html". Blank values are returned unformatted, and a
     * missing key returns null.
     */
    public String getHelpFile() {
        if ( TYPE == PROPERTY_BASED ) {
            String s = lookupProperty( component + "." + "helpFile",
                    getLocale(),
                    component );
            if ( s != null && ! s.trim().equals("") ) {
                Object[] o = new Object[1];
                o[0] = locale;
                s = MessageFormat.format( s, o );
            }// end if s != null
            return s;
        }// end if TYPE == PROPERTY_BASED

        return helpFile;
    }

    public String getStyleSheet() {
        return styleSheet;
    }

    public String getName() {
        return lookupString( name, getLocale(), component );
    }

    public String getVendorName() {
        return lookupString( vendorName, getLocale(), component );
    }

    public String getVendorURL() {
        return vendorURL;
    }

    public String getVendorBrandURL() {
        return vendorBrandURL;
    }

    public String getShortHelp() {
        return lookupString( shortHelp, getLocale(), component );
    }

    public String getHeader() {
        return lookupString( header, getLocale(), component );
    }

    public String getTrailer() {
        return lookupString( trailer, getLocale(), component );
    }

    /**
     * Returns 0 when the text resolves to null or cannot be parsed as an integer.
     */
    static Integer lookupInteger( PsplText text,
                                  Locale     locale,
                                  String     component ) {
        Integer i = new Integer(0);
        String integerString = lookupString( text, locale, component );
        if ( integerString != null )
        {
            try {
                i = Integer.valueOf(integerString);
            } catch( NumberFormatException nfe ) {
            }
        }
        return i;
    }

    /**
     * Find the locale-specific text.
     */
    static String lookupString( PsplText text,
                                Locale     locale,
                                String     component ) {
        // Texts without a textid are returned as-is and skip MessageFormat, so braces and quotes
        // in them stay literal.
        if ( text.getTextID() == null || text.getTextID().equals("") )
            return text.getText();

        // With a textid, the bundle value or XML fallback passes through MessageFormat with {0}
        // set to locale.toString(), e.g. "zh_TW"; single quotes are consumed as MessageFormat
        // quoting.
        String s = lookupUnencodedString( text, locale, component );
        if ( s != null && ! s.trim().equals("") )
        {
            Object[] o = new Object[1];
            o[0] = locale.toString();
            s = MessageFormat.format( s, o );
        }// end if s != null

        return s;
    }

    /**
     * Same resolution as lookupString but without formatting, for callers that need the text
     * verbatim.
     */
    static String lookupUnencodedString( PsplText text,
                                         Locale locale,
                                         String component ) {
        if ( text.getTextID() == null || text.getTextID().equals("") )
            return text.getText();

        // A missing key falls back to the XML text, so a textid with no bundle entry still yields
        // the embedded default.
        String s = lookupProperty( text.getTextID(), locale, component );
        if ( s == null )
            return text.getText();
        return s;
    }

    /**
     * Tries PMCustomUI first, so a key defined there overrides the component bundle for every
     * component.
     */
    static String lookupProperty( String text,
                                  Locale locale,
                                  String component ) {
        ResourceBundle bundle = null;
        String s = null;

        try {
            // the custom UI bundle is tried first, then the component's bundle
            bundle =
            ResourceBundle.getBundle( "PMCustomUI", locale );
            // If PMCustomUI exists but lacks the key, getString throws MissingResourceException,
            // which is caught the same way and falls through to the component bundle.
            s = bundle.getString( text );
        } catch( MissingResourceException mre ) {
            try {
                bundle =
                ResourceBundle.getBundle( getComponentFilename(component), locale );
                s = bundle.getString( text );
            } catch( MissingResourceException mre2 ) {
                // Null here means neither bundle could supply the key for this locale.
                return null;
            }
        }// end try

        return s;
    }

    /**
     * Emits an HTML comment tagging generated output with this PSPL's component name.
     */
    public String getHtmlComment() {
        return "\n" +
                "<!-- PMTID COMPONENT=" + getComponent() +
                " -->\n";
    }

    /**
     * An unknown ID throws PsplException; a known screen the role cannot view throws
     * PsplAuthorizationException, a subclass, so a handler for PsplException catches both.
     */
    public Screen getScreen( String screenID,
                             String role ) throws PsplException {
        Screen screen = (Screen)screens.get( screenID );
        if ( screen == null ) {
            throw new PsplException( "Could not find screen with sid='"
                                               + screenID
                                               + "' in "
                                               + getFilename() );
        } // end if

        if ( !screen.isViewableBy( role ) ) {
            throw new PsplAuthorizationException( screenID, role );
        } // end if

        return screen;
    }

    void setMessage( Message msg ) {
        if ( msg == null ) {
            return;
        } // endif

        messages.put( msg.getMessageID(), msg );
    }

    public Message getMessage( String messageID ) {
        Message msg = (Message)messages.get( messageID );
        return msg;
    }

    public String getMessageString( String messageID,
                                    Locale locale )
    {
        // Delegates with no arguments for messages that have no placeholders to fill.
        return getMessageString( messageID, null, locale );
    }

    /**
     * A missing ID falls back to the ENOMSG message with the missing ID as {0}; if ENOMSG is also
     * absent, a fixed English string is returned.
     */
    public String getMessageString( String messageID,
                                    Object[] arguments,
                                    Locale locale ) {
        Message msg = getMessage( messageID );
        if ( msg == null ) {
            msg = getMessage( "ENOMSG" );
            if ( msg == null ) {
                return "Message code '" + messageID + "' not found.";
            } // endif

            Object[] args = {messageID};
            return MessageFormat.format(msg.getMessage(), args);
        } // endif

        return MessageFormat.format( msg.getMessage(), arguments );
    }

    /**
     * Builds a new Vector of screens viewable by the role; order follows Hashtable iteration and
     * is unspecified.
     */
    public Enumeration getScreens( String role ) {
        Vector screensForRole = new Vector();
        for ( Enumeration e = screens.elements(); e.hasMoreElements(); ) {
            Screen screen = (Screen)e.nextElement();

            if ( screen.isViewableBy( role ) )
                screensForRole.addElement( screen );
        }
        return screensForRole.elements();
    }


    public String toString() {
        return toString( "" );
    }

    /**
     * Each nested screen and message is printed with three extra spaces of indent.
     */
    public String toString( String indent ) {
        String s = indent + "PSPL" + "("
                + getComponent()
                + ")" + "\n";
        s = s + indent + " "  + "name"  + ": " + name  + "\n";
        s = s + indent + " "  + "shortHelp"  + ": " + shortHelp  + "\n";

        for ( Enumeration e = screens.elements();
              e.hasMoreElements(); ) {
            Screen screen = (Screen)e.nextElement();

            s = s + screen.toString( indent + "   " );
        }

        for ( Enumeration e = messages.elements();
              e.hasMoreElements(); ) {
            Message msg = (Message)e.nextElement();

            s = s + msg.toString(indent + "   ") + "\n";
        }

        return s;
    }

    public Enumeration getMessages() {
        return messages.elements();
    }

    /**
     * Replaces the table, dropping every loaded instance; the next getPspl re-parses files from
     * disk.
     */
    public static void clearCache() {
        psplCache = new Hashtable();
    }

    public static Pspl getAdminPspl( String locale )
    throws PsplException {
        return getPspl( ADMIN_PSPL, locale );
    }

    public static Pspl getPaymentPspl( String locale )
    throws PsplException {
        return getPspl( PAYMENT_PSPL, locale );
    }

    /**
     * Creates the cache lazily, returns the shared cached instance on a hit, and otherwise loads
     * and caches a new one.
     */
    public static Pspl getPspl( String component, String locale )
    throws PsplException {
        if (psplCache == null) {
            clearCache();
        }
        Pspl pspl = getFromCache( component, locale );
        if ( pspl == null ) {
            pspl = loadPspl( component, locale );
        } // end if
        return pspl;
    }

    /**
     * Checks both key forms loadPspl stores: "admin.PSPLde" for property-based files, then
     * "admin.de.PSPL" for locale-specific files.
     */
    private static Pspl getFromCache(String component, String locale) {
        String key = getPsplFileName(component);

        Pspl pspl = (Pspl)psplCache.get(key + locale);
        if (pspl != null) {
            return pspl;
        }
        key = getPsplFileName( component, locale );
        return (Pspl)psplCache.get(key);
    }


    private static Pspl loadPspl( String component, String localeString )
    throws PsplException {
        int typeOfPspl = PROPERTY_BASED;

        /*
         * Try the locale-independent PSPL file first
         */
        String filename = getPsplFileName( component );
        String uri = getFileFromClasspath( filename );
        // Appends the locale so a property-based entry gets its own cache key per locale; the
        // fallback branch overwrites this name.
        filename += localeString;

        if ( uri == null ) {
            /*
             * Fall back to the locale-specific PSPL file
             */
            typeOfPspl = PSPL_BASED;
            filename = getPsplFileName( component, localeString );
            uri = getFileFromClasspath( filename );

            // Neither the locale-independent nor the locale-specific file exists in any PSPL_DIR
            // entry.
            if ( uri == null ) // no file found
            {
                throw new PsplException( "Cannot find PSPL file '" + component + "'"
                + " for locale '" + localeString +"'" );
            }
        } // end if

        try {
            Pspl pspl = new Pspl( uri, typeOfPspl, localeString );
            if ( psplCache == null ) {
                clearCache();
            } // endif
            // Stores under the key form matching the file type found, which getFromCache probes
            // later.
            psplCache.put( filename, pspl );
            return pspl;
        } catch( PsplException pe ) {
            throw pe;
        }
    }

    private static String getPsplFileName( String component, String locale ) {
        return component +
                "." + locale + "." + "PSPL";
    }


    private static String getPsplFileName( String component ) {
        return component +
                "." + "PSPL";
    }



    /**
     * Despite the name, searches the PSPL_DIR entries, not the classpath; the first directory
     * holding the file wins, and the result is its absolute path or null.
     */
    public static String getFileFromClasspath( String fileName ) {
        StringTokenizer st = new StringTokenizer( PSPL_DIR, PATH_SEPARATOR );
        while( st.hasMoreTokens() ) {
            File file = new File( st.nextToken() + FILE_SEPARATOR + fileName );
            if( file != null && file.exists() ) {
                return file.getAbsolutePath();
            } // end if
        } // end while

        return null;
    }

    /**
     * A null role yields an empty Vector. Otherwise every readable directory on the classpath and
     * in PSPL_DIR is scanned once for files starting with "reports" and ending ".PSPL".
     */
    public static Vector getReportScreens( String locale,
                                           String role ) {
        Vector reportScreens = new Vector();
        if ( role == null )
            return reportScreens;

        Vector cpDirectories = new Vector();

        StringTokenizer st =
        new StringTokenizer( CLASSPATH + PATH_SEPARATOR +
                PSPL_DIR,  PATH_SEPARATOR);
        while( st.hasMoreTokens() ) {
            File file = new File( st.nextToken() );
            if ( !file.exists() || !file.isDirectory() || !file.canRead() )
                continue;

            String cpDir = file.getAbsolutePath();
            // Strips a trailing separator so the same directory written two ways is scanned once.
            if ( cpDir.endsWith( FILE_SEPARATOR ) )
                cpDir = cpDir.substring( 0,cpDir.length()-1 );

            if ( cpDirectories.contains( cpDir ) )
                continue;

            cpDirectories.addElement( cpDir );
            String[] files = file.list( new PsplFileFilter( PsplFileFilter.REPORTS,
                    REPORTS_PSPL ) );
            if( files != null ) {
                for( int i=0; i<files.length; i++ ) {
                    // The component is the file name minus ".PSPL", e.g. "reportsTax.PSPL" gives
                    // "reportsTax", loaded for the requested locale through the cache.
                    int pos = files[i].lastIndexOf(".PSPL");
                    String reportComp = files[i].substring(0,pos);
                    try {
                        Pspl reportPspl = getPspl( reportComp, locale );
                        if ( reportPspl != null ) {
                            Enumeration e = reportPspl.getScreens( role );
                            while( e.hasMoreElements() ) {
                                Screen screen = (Screen)e.nextElement();
                                // Only screens the role may view and that are flagged as reports
                                // are collected.
                                if ( screen.isReport() ) {
                                    reportScreens.addElement( screen );
                                }
                            }// end while Enumeration report screens
                        }// end if reportPspl != null
                    } catch( PsplException pe ) {
                        // A load failure is rethrown as a new PsplException naming the offending
                        // file.
                        throw new PsplException( "Could not load report PSPL file '"
                                                           + files[i]
                                                           + "'" );
                    }
                }
            }
        }
        return reportScreens;
    }//end getReportScreens

    /**
     * Admin, payment and reports share the base name "PMUI"; any other component maps to
     * "<component>UI", e.g. "CyberCash" gives "CyberCashUI".
     */
    static String getComponentFilename( String component ) {
        if ( component.equals( ADMIN_PSPL ) ||
                component.equals( PAYMENT_PSPL ) ||
                component.equals( REPORTS_PSPL ) ) {
            return "PMUI";
        }
        return component + "UI";
    }

    /**
     * Only "CyberCash" gets the shorter list; the named framework components and any unlisted
     * component all get the framework list.
     */
    private static String getDefaultV2Locales(String component) {
        if ( component.equals( ADMIN_PSPL ) ||
                component.equals( PAYMENT_PSPL ) ||
                component.equals( REPORTS_PSPL ) ||
                component.equals( "SET" ) ||
                component.equals( "CustomOffline" ) ||
                component.equals( "OfflineCard" ) ) {
            return FRAMEWORK_V2_LANGUAGES;
        } else if ( component.equals( "CyberCash" ) ) {
            return CYBERCASH_V2_LANGUAGES;
        }
        return FRAMEWORK_V2_LANGUAGES;
    }

    /**
     * Returns a set-like table whose keys are locale strings and whose values are empty strings. A
     * "<bundle>.Lang" property such as "de,en" gives those keys; otherwise the classpath is
     * scanned, and when that finds nothing the default list is used.
     */
    public static Hashtable getAvailableLocales(String component) {
        Hashtable availableLocales = new Hashtable();
        // An empty locale aims the lookup at the base bundle rather than a language-specific one.
        Locale dummyLocale = new Locale( "", "" );
        String text = getComponentFilename(component) + ".Lang";
        String localeList = lookupProperty( text, dummyLocale, component );
        if ( localeList == null || localeList.equals("") ) {
            availableLocales = getV2AvailableLocales(component);
            if ( ! availableLocales.isEmpty() ) {
                return availableLocales;
            }

            localeList = getDefaultV2Locales(component);
        }

        StringTokenizer st = new StringTokenizer( localeList, "," );
        while(st.hasMoreTokens()) {
            availableLocales.put( st.nextToken(), "" );
        }

        return availableLocales;
    }

    /**
     * If "component.PSPL" exists in PSPL_DIR, properties files are listed with "_" as the locale
     * separator; otherwise "component.*.PSPL" files are listed with "." as the separator. Only
     * classpath directories are scanned here.
     */
    public static Hashtable getV2AvailableLocales( String component ) {
        int type = PSPL_BASED;
        Hashtable availableLocales = new Hashtable();
        String filename = getPsplFileName( component );
        String uri = getFileFromClasspath( filename );
        FilenameFilter fileFilter = new PsplFileFilter(PsplFileFilter.COMPONENT,
                component);
        String separator = ".";
        if ( uri != null ) {
            type = PROPERTY_BASED;
            fileFilter = new PropertiesFileFilter( component );
            separator = "_";
        }

        StringTokenizer st = new StringTokenizer( CLASSPATH, PATH_SEPARATOR );
        while( st.hasMoreTokens() ) {
            File file = new File( st.nextToken() );
            if ( file.exists() && file.isDirectory() && file.canRead() ) {
                String[] files = file.list( fileFilter );
                if( files != null ) {
                    for( int i=0; i<files.length; i++ ) {
                        // The locale lies between the first separator and the last dot:
                        // "admin.de.PSPL" gives "de", and "PMUI_zh_TW.properties" gives "zh_TW";
                        // "admin.PSPL" is skipped because its first and last dots coincide.
                        int pos1 = files[i].indexOf(separator);
                        int pos2 = files[i].lastIndexOf( "." );
                        if ( pos1 != pos2 ) {
                            String loc = files[i].substring(pos1+1,pos2);
                            availableLocales.put( loc, "" );
                        }
                    }
                }// end if
            }
            else if ( type == PROPERTY_BASED
                    && file.exists() && file.isFile() && file.canRead()
                    ) {
                try
                {
                    ZipFile zf = new ZipFile( file );
                    for ( Enumeration e = zf.entries();
                            e.hasMoreElements();
                            ) {
                        String entry = ((ZipEntry)e.nextElement()).getName();
                        if ( entry.startsWith( getComponentFilename(component)
                                                       + "_" )
                                && entry.endsWith(".properties") ) {
                            int pos1 = entry.indexOf("_");
                            int pos2 = entry.lastIndexOf( "." );
                            if ( pos1 == -1 || pos2 == -1 )
                                continue;
                            String loc = entry.substring(pos1+1,pos2);
                            availableLocales.put( loc, "" );
                        }// end if
                    }// end while
                    zf.close();
                } catch( IOException ze ) {
                    // unable to open zip file... pass
                }// end try
            } // end else if  PROPERTY_BASED && zip exists
        }

        return availableLocales;
    }

    /**
     * Matches direct children only, by node name; deeper descendants are not searched, and no
     * match gives an empty Vector.
     */
    public static Vector getElements( Element element, String tagName ) {
        Vector v = new Vector();
        NodeList nl = element.getChildNodes();
        if ( nl != null ) {
            for ( int i=0; i<nl.getLength(); i++) {
                if ( nl.item(i).getNodeName().equals( tagName ) ) {
                    v.addElement( nl.item(i) );
                }
            }
        }

        return v;
    }

    /**
     * Returns the first role-visible screen whose framework screen ID equals the given ID, or
     * null; with several matches, which one wins follows the unspecified Hashtable order.
     */
    public Screen getExtensionScreen( String role, String screenID) {
        Enumeration screens = getScreens( role );
        while ( screens.hasMoreElements() ) {
            Screen scr = (Screen)screens.nextElement();
            if ( scr.getFrameworkScreenID() != null
                    && scr.getFrameworkScreenID().equals(screenID)
                    )
                return scr;
        }// end while screens
        return null;
    }

    /**
     * Returns the current PSPL directory.
     *
     * @return String
     */
    public static String getPSPLDir() {
        return PSPL_DIR;
    }

    /**
     * Sets the current PSPL directory.
     *
     * @param psplDirName a String representing the PSPL directory name
     */
    public static void setPSPLDir( String psplDirName ) {
        PSPL_DIR = psplDirName;
    }

    /**
     * Get an element from an xml tree.
     */
    public static String getElement( Element element, String tagName ) {
        // Concatenates the text and CDATA children of the first matching child and ignores nested
        // element content; a blank result becomes null, while a non-blank one is returned
        // untrimmed.
        StringBuffer str = new StringBuffer();
        Vector v = getElements( element, tagName );
        if ( v.size() != 0 ) {
            Element el = (Element)v.firstElement();
            NodeList children = el.getChildNodes();
            for ( int j = 0; j < children.getLength(); j++ ) {
                int type = children.item(j).getNodeType();
                if (type == Node.CDATA_SECTION_NODE ||
                type == Node.TEXT_NODE) {
                    str.append( children.item( j ).getNodeValue() );
                } // endif
            } // end for j
        } // endif

        if ( str.toString().trim().equals("") )
            return null;
        return str.toString();
    }

}
