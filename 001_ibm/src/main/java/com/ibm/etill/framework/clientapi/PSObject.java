package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * <code>PSObject</code> is the base for objects used by PaymentServerClient calls.
  * An object may have associated cassette proprietary objects of type
  * <code>PSCassetteObject</code> and cassette extension properties.
  * @see PSOrder
  * @see XDMConstants
  *
  */
public class PSObject implements XDMConstants {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected String objectName;
	protected PSObjectKey objectKey;
	/**
	 * Keyed by property ID, so each ID holds at most one value.
	 */
	private Hashtable properties = new Hashtable();
	protected Hashtable cassetteObjects = new Hashtable();

    /**
      * Returns the name of this object.  
      * @see PaymentServerClient
      *
      * @return the name of this object
      */
	public String getName() {
		return objectName;
	}

    /**
      * Returns the property with matching <code>propertyID</code>.
      *
      * @param propertyID a <code>String</code> representing the desired property
      * @return the requested property
      *
      */
	public PSProperty getProperty(String propertyID) {
		return (PSProperty)properties.get(propertyID);
	}

    /**
      * Returns the value of the property with matching <code>propertyID</code>.
      * <p>
      * The type of the resulting object varies depending on
      * the property requested.
      * </p>
      * @param propertyID a <code>String</code> representing the desired property
      * @return the value of the property or null if it doesnt exist
      *
      */
	public Object getPropertyValue(String propertyID) {
		PSProperty result = getProperty(propertyID);
		return (result != null)?result.getValue():null;
	}

	/**
	  * Returns a collection containing the properties for this object.
      * Each of the elements in this collection will be of type `PSProperty'.
      * @return a Enumeration of the properties
	  *
	  */
	public Enumeration getProperties() {
		return properties.elements();
	}

	/** 
	  * Returns a collection containing objects of type <code>PSCassetteObject</code>
      * Each of the elements in this collection will be of type `PSCassetteObject'.
	  *
      * @return a Enumeration of the cassette proprietary objects present
      *
	  */
	public Enumeration getCassetteObjects() {
		return cassetteObjects.elements();
	}

	/**
	 * These constants only mark the wanted type through instanceof; their values are never read.
	 */
	protected static final Boolean TYPE_BOOLEAN = new Boolean(true);
	protected static final Integer TYPE_INTEGER = new Integer(0);
	protected static final Date TYPE_DATE = new Date();
	protected static final String TYPE_STRING = new String();
	protected static final Long TYPE_LONG = new Long(0);

	protected void setProperty(Element xml, String propertyID, Object type) {
		String value = xml.getAttribute(propertyID);
		Object propertyValue = null;
		// A missing or empty attribute stores no property, so the matching getter returns null
		// rather than an empty or zero value.
		if ((value != null) && !value.equals("")) {
			if (type instanceof String)
				propertyValue = value;
			else
			if (type instanceof Integer) {
				try {
					propertyValue = new Integer(value);
				} catch (NumberFormatException e) {
					throw new PaymentServerClientException();
				}
			} else
			if (type instanceof Long) {
				try {
					propertyValue = new Long(value);
				} catch (NumberFormatException e) {
					throw new PaymentServerClientException();
				}
			} else
			if (type instanceof Boolean)
				propertyValue = new Boolean(value.equals("1"));
			else
			if (type instanceof Date) {
				try {
					// The text is milliseconds since the epoch, for example "1000" is one second
					// after it.
					propertyValue = new Date(Long.parseLong(value));
				} catch (NumberFormatException e) {
					throw new PaymentServerClientException();
				}
			} else
				throw new PaymentServerClientException();
			// Only the ID and value are set; the other seven PSProperty fields stay null.
			setProperty(new PSProperty(propertyID, propertyValue, null, null, null, null, null, null, null));
		}
	}

	protected void setProperty(Element xml, String propertyID) {
		setProperty(xml, propertyID, TYPE_STRING);
	}

	protected void setProperty(Element xml) {
		PSProperty p = new PSProperty(xml);
		setProperty(p);
	}

	protected void setProperty(PSProperty property) {
		// if there is no property, do nothing
		if (property == null) {
			return;
		}
		// A later property with the same ID replaces the earlier one.
		properties.put(property.getPropertyID(), property);
	}

	/**
	 * Maps a tag to its object or collection. An unknown tag throws PaymentServerClientException,
	 * so any new server tag needs a branch here.
	 */
	protected static Object processElement(Element element) {
		// if a direct match, return the result
		String tag = element.getTagName();
		if (tag.equals("PSOrder"))
			return new PSOrder(element);
		else
		if (tag.equals("PSPayment"))
			return new PSPayment(element);
		else
		if (tag.equals("PSCredit"))
			return new PSCredit(element);
		else
		if (tag.equals("PSBatch"))
			return new PSBatch(element);
		else
		if (tag.equals("PSBatchTotal"))
			return new PSBatchTotal(element);
		else
		if (tag.equals("PSCassette"))
			return new PSCassette(element);		
		else
		if (tag.equals("PSMerchantCassetteSettings"))
			return new PSMerchantCassetteSettings(element);		
		else
		if (tag.equals("PSMerchantAccount"))
			return new PSMerchantAccount(element);		
		else
		if (tag.equals("PSPaymentServer"))
			return new PSPaymentServer(element);		
		else
		if (tag.equals("PSMerchant"))
			return new PSMerchant(element);
		else
		if (tag.equals("PSEventListener"))
			return new PSEventListener(element);
		else
		if (tag.equals("PSUser"))
			return new PSUserInfo(element);		
		else
		if (tag.equals("PSAbout"))
			return new PSAbout(element);		
		else
		if (tag.equals("PSCassetteAbout"))
			return new PSCassetteAbout(element);		
		else
		// if a direct tag then evaluate the element content  and return it...
		if (tag.equals("PackagedContent"))
			return processPackagedContent(element);
		else
		// if a collection, rip out the various collected types..
		if (tag.equals("OrderCollection"))
			return PSOrder.processCollection(element);
		else
		if (tag.equals("PaymentCollection"))
			return PSPayment.processCollection(element);
		else
		if (tag.equals("CreditCollection"))
			return PSCredit.processCollection(element);
		else
		if (tag.equals("BatchCollection"))
			return PSBatch.processCollection(element);
		else
		if (tag.equals("BatchTotalCollection"))
			return PSBatchTotal.processCollection(element);
		else
		// if a key collection, just handle rip out keys
		if (tag.equals("OrderKeyCollection"))
			return PSOrder.processCollection(element);
		else
		if (tag.equals("PaymentKeyCollection"))
			return PSPayment.processCollection(element);
		else
		if (tag.equals("CreditKeyCollection"))
			return PSCredit.processCollection(element);
		else
		if (tag.equals("BatchKeyCollection"))
			return PSBatch.processCollection(element);
		else
		// handle keys the same for now...
		if (tag.equals("OrderKey"))
			return new PSOrder(element);
		else
		if (tag.equals("PaymentKey"))
			return new PSPayment(element);
		else
		if (tag.equals("CreditKey"))
			return new PSCredit(element);
		else
		if (tag.equals("BatchKey"))
			return new PSBatch(element);
		else
		if (tag.equals("CassetteObject"))
			return new PSCassetteObject(element);
		else
		if (tag.equals("CassetteConfigObject"))
			return new PSCassetteConfigObject(element);
		else
		if (tag.equals("CassetteCollection"))
			return PSCassette.processCollection(element);
		else
		if (tag.equals("MerchantCassetteSettingsCollection"))
			return PSMerchantCassetteSettings.processCollection(element);
		else
		if (tag.equals("MerchantAccountCollection"))
			return PSMerchantAccount.processCollection(element);
		else
		if (tag.equals("MerchantCollection"))
			return PSMerchant.processCollection(element);
		else
		if (tag.equals("EventListenerCollection"))
			return PSEventListener.processCollection(element);
		else
		if (tag.equals("UserCollection"))
			return PSUserInfo.processCollection(element);
		else
		throw new PaymentServerClientException();
	}

	/**
	 * Looks only at direct children and returns the first match. Later children with the same tag
	 * are ignored.
	 */
	private static Element getElementNamed(Element xml, String propertyID) {
		NodeList nl = xml.getChildNodes();
		for (int i=0; i < nl.getLength(); ++i) {
			if (nl.item(i) instanceof Element
					&& ((Element)nl.item(i)).getTagName().equals(propertyID))
				return (Element)nl.item(i);
		}
		return null;
	}

	/**
	 * Returns null when the child is missing, and callers treat that as absent.
	 */
	protected static Object processElement(Element xml, String propertyID) {
		Element element = getElementNamed(xml, propertyID);
		if (element == null)
			return null;
		return processElement(element);
	}

    /**
      *  PSObject Key.
      */     
	protected static class PSObjectKey {
		private Vector keys = new Vector(4);
		/**
		 * Cached at construction. The parts are private and never change after that, so the cache
		 * stays valid.
		 */
		private int hashCodeValue;
		
        /**
        * Null parts are left out of the key.
        *
        * @param key1		first key part
        * @param key2		second key part
        * @param key3		third key part
        * @param key4		fourth key part
        */
		public PSObjectKey(String key1, String key2, String key3, String key4) {
			if (key1 != null)
				keys.addElement(key1);
			if (key2 != null)
				keys.addElement(key2);
			if (key3 != null)
				keys.addElement(key3);
			if (key4 != null)
				keys.addElement(key4);
			hashCodeValue = calculateHashCode();
		}

        /**
        * @param key1		first key part
        * @param key2		second key part
        * @param key3		third key part
        */
		public PSObjectKey(String key1, String key2, String key3) {
			this(key1, key2, key3, null);
		}

        /**
        * @param key1		first key part
        * @param key2		second key part
        */
		public PSObjectKey(String key1, String key2) {
			this(key1, key2, null);
		}

        /**
        * @param key1		the only key part
        */
		public PSObjectKey(String key1) {
			this(key1, null, null);
		}

		protected String elementAt(int i) {
			return (String) keys.elementAt(i);
		}

		protected int size() {
			return keys.size();
		}

		/**
		 * Joins the parts before hashing, so ("ab","c") and ("a","bc") hash alike. equals still
		 * compares part by part and tells them apart.
		 */
		private int calculateHashCode() {
			String stringToHash = "";
			Enumeration e = keys.elements();
			while (e.hasMoreElements()) {
				stringToHash += (String) e.nextElement();
			}
			return stringToHash.hashCode();
		}

		public int hashCode() {
			return hashCodeValue;
		}
		
		public boolean equals(Object aKey) {
			PSObjectKey k;
			boolean returnValue = true;
			
			if (aKey != null && aKey instanceof PSObjectKey) {
				k = (PSObjectKey) aKey;
			} else {
				k = null;
			}
			
			if (k == null) {
				returnValue = false;
			} else {
				// Keys with different part counts are never equal, even when their joined text
				// matches.
				if (k.size() != size()) {
					returnValue = false;
				} else {
					for (int i = 0; i < size(); i++) {
						if (!elementAt(i).equals(k.elementAt(i))) {
							returnValue = false;
						}
					}
				}
			}
			
			return returnValue;
		}
	}

	protected static Hashtable processCollection(Element element, String propertyID) {
		Hashtable result = new Hashtable();
		NodeList objects = element.getChildNodes();
		for (int i=0; i < objects.getLength(); ++i) {
			// Only children with the given tag count, and each is filed under its own objectKey.
			if (objects.item(i) instanceof Element
					&& ((Element)objects.item(i)).getTagName().equals(propertyID)) {
				PSObject object = (PSObject)processElement((Element)objects.item(i));
				// A later object with an equal key replaces the earlier one, so the table can hold
				// fewer entries than there are matching children.
				result.put(object.objectKey, object);				
			}
		}
		return result;
	}

	protected void processCassetteExtension(Element element) {
		// Properties come only from the first CassetteExtensionObject child.
		Element extension = getElementNamed(element, "CassetteExtensionObject");
		if (extension == null)
			return;

		NodeList properties = extension.getChildNodes();
		for (int i=0; i < properties.getLength(); ++i) {
			if (properties.item(i) instanceof Element
					&& ((Element)properties.item(i)).getTagName().equals("CassetteProperty"))
				setProperty(new PSProperty((Element)properties.item(i)));
		}
	}

	protected void processCassetteObjects(Element element) {
		NodeList objects = element.getChildNodes();
		for (int i=0; i < objects.getLength(); ++i) {
			if (objects.item(i) instanceof Element
					&& ((Element)objects.item(i)).getTagName().equals("CassetteObject")) {
				PSCassetteObject object = (PSCassetteObject)processElement((Element)objects.item(i));
				// The parent is set before storing, so every stored cassette object refers back to
				// this object.
				object.setParent(this);
				cassetteObjects.put(object.objectKey, object);				
			}
		}
	}

	private static byte[] processPackagedContent(Element element) {
	
		String packagedString = null;
		
		// Only the first child is read, and it must be a text node. No text gives an empty array.
		Text text = (Text)element.getFirstChild();
		if (text != null)
			packagedString = text.getData();
		if (packagedString == null)
			packagedString = "";

		String transform = element.getAttribute("transform");

		try {

			byte[] result;

			if (transform.equals("URLEncoded")) {
				// Each input character gives at most one byte, so this buffer is large enough; the
				// result is trimmed to resultLength.
				byte[] working = new byte[packagedString.length()];
				int resultLength = 0;
				for (int i=0; i < packagedString.length(); ++i) {
					char c = packagedString.charAt(i);
					switch (c) {
						case '%':
							// Takes two hex digits after the percent sign. For example "%2F" gives
							// (2 << 4) + 15 = 47 = 0x2F and skips both digits.
							byte high = (byte)Character.digit(packagedString.charAt(i+1), 16);
							byte low = (byte)Character.digit(packagedString.charAt(i+2), 16);
							working[resultLength++]=(byte)((high << 4)+low);
							i+=2;
							break;
						case '+':
							working[resultLength++]=0x20;
							break;
						default:
							// Keeps only the low eight bits of the character.
							working[resultLength++]=(byte)c;
							break;
					}
				}
				result = new byte[resultLength];
				System.arraycopy(working, 0, result, 0, resultLength);
			} else
				result = packagedString.getBytes("UTF8");

			return result;
				
		} catch (UnsupportedEncodingException e) {
			throw new PaymentServerClientException();
		}

	}	
}
