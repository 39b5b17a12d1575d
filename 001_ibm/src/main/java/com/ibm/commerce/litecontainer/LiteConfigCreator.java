package com.ibm.commerce.litecontainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lite container object store configuration creator. This utility combines
 * the contents of two XML files to create a container configuration. A source 
 * XML file contains partial container details and a delta XML file contains 
 * the container details to be applied to the source file to produce the
 * results required for the lite container.
 */
public class LiteConfigCreator
{
	
	private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";

	/**
	 * Combines the contents of two XML files to create a container configuration file.
	 * 
	 * @param args An array containing the names of the source, delta, and target file as well
	 * as the name of an optional file specifying values to be substituted in the source XML document.
	 */
	public static void main( String[] args )
	{
		if ( args.length != 4 && args.length != 3 )
		{
			System.out.println( "java com.ibm.commerce.litecontainer.LiteConfigCreator sourceFileName deltaFileName targetFileName [substitutionValuesFileName]" );
		}
		else
		{
			// With three arguments the substitution file name is passed as null.
			createConfig( args[0], args[1], args[2], (args.length == 3 ? null : args[3] ) );
		}
		// Exits with status 0 even when the usage text was printed.
		System.exit( 0 );
	}
	
	/**
	 * Combines the contents of two XML files to create a container configuration file.
	 * 
	 * @param sourceFileName The name of the source XML document.
	 * @param deltaFileName The name of the delta XML document.
	 * @param targetFileName The name of the target XML document.
	 * @param substitutionValuesFileName The name of a properties file containing values to be substituted in
	 * the source XML document. The name of the value in the file is the "old" value to be replaced and
	 * the value of the property in the file is the "new" value to replace the name.
	 */
	public static void createConfig( String sourceFileName, String deltaFileName, String targetFileName, String substitutionValuesFileName )
	{
		// Both documents and the properties are loaded before anything is checked, so a missing
		// file only shows up as a printed stack trace and no target is written.
		Document d1 = loadDocument( sourceFileName );
		Document d2 = loadDocument( deltaFileName );
		Hashtable substitutionValues = loadProperties( substitutionValuesFileName );
		if ( d1 != null && d2 != null )
		{
			// A null table means no fourth argument or an unreadable file; substitution is then
			// skipped and the delta is still applied.
			if ( substitutionValues != null )
			{
				// Substitution runs before the delta, so values brought in from the delta document
				// are never substituted.
				substituteAttributeValues( d1.getDocumentElement(), substitutionValues );
			}
			applyDelta( d1, d1.getDocumentElement(), d2.getDocumentElement() );
			saveDocument( d1, targetFileName );		
		}
	}
	
	/**
	 * Recursively modify the source XML document to replace the values defined
	 * in the delta XML document specified. This will modify/append the attributes
	 * and append the elements of the delta document element to the source. This procedure
	 * is called recursively for each of the associated child elements of the document element.
	 * 
	 * @param sourceDocument The source XML document.
	 * @param sourceElement The source document element to be modified.
	 * @param deltaElement The delta XML document element to be applied.
	 */
	public static void applyDelta( Document sourceDocument, Element sourceElement, Element deltaElement )
	{
		NamedNodeMap attrs = deltaElement.getAttributes();
		for ( int i = 0; i < attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item( i );
			// Delta attributes overwrite same-named source attributes and add any the source
			// lacks; source attributes are never removed.
			sourceElement.setAttribute( attr.getName(), attr.getValue() );
		}
		
		NodeList list = deltaElement.getChildNodes();
		for ( int i = 0; i < list.getLength(); i++ )
		{
			if ( list.item( i ).getNodeType() == Node.ELEMENT_NODE )
			{
				Element deltaChildElement = (Element)list.item( i );
				Element sourceChildElement = null;
				// Only the first matching source child receives the delta; later matches are left
				// unchanged.
				NodeList sourceChildren = sourceElement.getChildNodes();
				for ( int j = 0; j < sourceChildren.getLength(); j++ )
				{
					if ( sourceChildren.item( j ).getNodeType() == Node.ELEMENT_NODE && matchingElement( (Element)sourceChildren.item( j ), deltaChildElement ) )	
					{
						sourceChildElement = (Element)sourceChildren.item( j );
						break;
					}
				}
			
				if ( sourceChildElement != null )
				{
					applyDelta( sourceDocument, sourceChildElement, deltaChildElement );
				}
				else
				{
					// The delta node belongs to another document, so it must be imported, with its
					// whole subtree, before it can be appended.
					Node newNode = sourceDocument.importNode( deltaChildElement, true );
					sourceElement.appendChild( newNode );
				}
			}
		}
	}
	
	/**
	 * Check to see if two elements from different XML documents match.
	 * 
	 * @param element1 The first element.
	 * @param element2 The second element.
	 * @return TRUE if both elements have the same tag name and the same "name" attribute value.
	 */
	public static boolean matchingElement( Element element1, Element element2 )
	{
		boolean result = false;
		if ( element1.getTagName().equals( element2.getTagName() ) )
		{
			String name1 = element1.getAttribute( "name" );
			String name2 = element2.getAttribute( "name" );
			// An absent attribute comes back as an empty string from getAttribute, so two same-tag
			// elements without "name" match each other.
			result = ( name1 == null || name1.equals( name2 ) );	
		}
		return result;
	}
	
	/**
	 * Recursively replace element attribute values based on the 
	 * substitution table. This processing modifies each of the attributes
	 * for the specified document element and then calls this method with each
	 * of the child elements in the document element.
	 * 
	 * @param docElement The document element to examine for attributes to replace.
	 * @param substitutionValues The key value(s) that are replaced in the
	 * attribute value with the corresponding hashtable value.
	 */
	public static void substituteAttributeValues( Element docElement, Hashtable substitutionValues )
	{
		NamedNodeMap attrs = docElement.getAttributes();
		for ( int i = 0; i < attrs.getLength(); i++ )
		{
			Attr attr = (Attr)attrs.item( i );
			substituteAttributeValues( attr, substitutionValues );
		}
		
		NodeList list = docElement.getChildNodes();
		for ( int i = 0; i < list.getLength(); i++ )
		{
			if ( list.item( i ).getNodeType() == Node.ELEMENT_NODE )
			{
				substituteAttributeValues( (Element)list.item( i ), substitutionValues );
			}
		}
	}
	
	/**
	 * Replace the values in an attribute based on the substitution table.
	 * 
	 * @param attribute The attribute in question.
	 * @param substitutionValues The key value(s) that are replaced in the
	 * attribute value with the corresponding hashtable value.
	 */
	public static void substituteAttributeValues( Attr attribute, Hashtable substitutionValues )
	{
		String value = attribute.getValue();
		// Keys are applied in Hashtable order, and each replacement feeds the next key, so
		// overlapping keys can give order-dependent results.
		Enumeration e = substitutionValues.keys();
		while ( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			String replacementValue = (String)substitutionValues.get( key );
			String newValue = "";
			int iStart = 0;
			// An empty key would match at every position without advancing past it.
			int iPos = value.indexOf( key );
			while ( iPos >= 0 )
			{
				newValue = newValue + value.substring( iStart, iPos ) + replacementValue;
				// The search resumes after the replaced text, so a replacement containing its own
				// key is not replaced again.
				iStart = iPos + key.length();
				iPos = value.indexOf( key, iStart );
			}
			newValue = newValue + value.substring( iStart );
			value = newValue;
		}
		attribute.setValue( value );
	}

	/**
	 * Load the contents of an XML file into an XML document.
	 * 
	 * @param fileName The name of the XML file to load.
	 * @return The loaded XML file content. Null is returned if the file
	 * does not exist or fails to load.
	 */
	public static Document loadDocument( String fileName )
	{
		Document d1 = null;
		File f1 = new File( fileName );
		if( f1.exists() )
		{
			try
			{
				org.apache.xerces.parsers.DOMParser p1 = new org.apache.xerces.parsers.DOMParser();			
				// Do not resolve external entities
				p1.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				p1.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				java.io.FileInputStream r1 = new java.io.FileInputStream( fileName );
				org.xml.sax.InputSource s1 = new org.xml.sax.InputSource( r1 );
				p1.parse( s1 );
				// The reader is closed only when parsing succeeds.
				r1.close();
				d1 = p1.getDocument();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		}
		return d1;
	}

	/**
	 * Save the contents of an XML document to a file.
	 * 
	 * @param document The XML document to save.
	 * @param fileName The name of the file to save the XML document to.
	 */
	public static void saveDocument( Document document, String fileName )
	{
		try {
			// Serialize DOM
			OutputFormat format	= new OutputFormat( document, "ISO-8859-1", true );
			format.setIndenting( true );
			format.setIndent( 2 );
			format.setLineWidth( 30 );
			format.setOmitComments( true );
			// The writer uses the same charset as the declared encoding.
			java.io.Writer fileWriter = new java.io.OutputStreamWriter( new java.io.FileOutputStream( fileName ), "ISO-8859-1" );
			XMLSerializer serial = new XMLSerializer( fileWriter, format );
			serial.serialize( document );
			fileWriter.close();          	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Load properties from a specified properties file. 
	 * 
	 * @param fileName The name of the properties file. If this parameter is
	 * null, null is returned.
	 * @return Null if the properties file does not exist or cannot be loaded.
	 */
	public static Properties loadProperties( String fileName )
	{
		Properties p = null;
		if ( fileName != null )
		{
			File f1 = new File( fileName );
			if( f1.exists() )
			{
				try
				{
					p = new Properties();
					FileInputStream f = new FileInputStream( f1 );
					p.load( f );
					f.close();				
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A partly loaded table is discarded so callers get either all values or null.
					p = null;
				}
			}
		}		
		return p;
	}
}
