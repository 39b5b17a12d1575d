package com.ibm.etill.ui;

import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Per-request view of the servlet session: it keeps only the request, so every call reaches the
 * session through it, creating the session if none exists yet.
 */
public class UISession implements UIConstants
	{	
		private static String Copyright()
			{			
				return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";			
			}
	
		/**
		 * History holds at most this many addresses; putAddress drops the oldest entry before
		 * adding the twenty-first.
		 */
		private static final int MAX_HISTORY_SIZE = 20;

		private HttpServletRequest request;		

		public UISession(HttpServletRequest request)
			{
				this.request = request;
			}
		
		public void invalidate()
			{
				// getSession(true) creates a session if there is none, so invalidate always has a
				// session to end, even a newly made one.
				HttpSession session = request.getSession (true);
				session.invalidate ();
			}
		
		/**
		 * One slot per owner class: a second save from any instance of the same class replaces the
		 * first. The key starts with "TEMP." so clearTempData can find it.
		 */
		public void saveData(Object object, Object owner)
			{
				set("TEMP."+owner.getClass().getName(), object);
			}
		
		// clear all data that was stored using the temp mechanism
		
		public void clearTempData()
			{
				// The attribute names are enumerated while matching attributes are removed from
				// the same session.
				HttpSession session = request.getSession (true);
				Enumeration names = session.getAttributeNames();
				String name;
				while (names.hasMoreElements())
					{
						name = names.nextElement().toString();
						// Only names with the exact "TEMP." prefix are removed; all other session
						// data is kept.
						if (name != null && name.startsWith("TEMP.")) clear(name);
					}
			}

		//--------------------------------------------------------------------------------------------
		// Wrappers around the HttpSession attribute methods.
		// The session is obtained from the request on every call, creating it if needed.
		//--------------------------------------------------------------------------------------------
		public Object get (String key)
			{
				HttpSession session = request.getSession (true);
				return  session.getAttribute (key);
			}
		
		public void set (String key, Object value)
			{
				HttpSession session = request.getSession (true);
				session.setAttribute (key, value);
			}
		
		public void clear (String key)
			{
				HttpSession session = request.getSession (true);
				session.removeAttribute (key);
			}
		
		public Enumeration getKeys ()
			{
				HttpSession session = request.getSession (true);
				return session.getAttributeNames ();
			}
		
		//--------------------------------------------------------------------------------------------
		// Specific setters and getters for values stored in the session.
		//--------------------------------------------------------------------------------------------
		public void setUserid (String userid)
			{
				// A null userid is ignored, so an earlier value stays in the session rather than
				// being cleared.
				if (userid != null) set ("userid", userid);
			}
		public String getUserid ()
			{
				return (String) get ("userid");
			}
		public void setPassword (String password)
			{
				if (password != null) set ("password", password);
			}
		public String getPassword ()
			{
				return (String) get ("password");
			}
		public void setPMAuthObject (byte [] pmAuthObject)
			{
				if (pmAuthObject != null) set("pmauthobject", pmAuthObject);
			}
		public byte [] getPMAuthObject ()
			{
				return (byte []) get ("pmauthobject");
			}
		public void setMerchantNumbers (Vector merchantNumbers)
			{
				// Unlike the user, password and auth object setters, null is passed straight to
				// the session here.
				set ("merchantNumbers", merchantNumbers);
			}
		public Vector getMerchantNumbers ()
			{
				return (Vector) get ("merchantNumbers");
			}
		public void setRole (String role)
			{
				set ("role", role);
			}
		public String getRole ()
			{
				return (String) get ("role");
			}
		public void setLoggedOn (boolean loggedOn)
			{
				// Stored as "1" or "0"; isLoggedOn treats a missing value or anything other than
				// "1" as logged off.
				set ("logon.isDone", loggedOn ? "1" : "0");
			}
		public boolean isLoggedOn ()
			{
				String done = (String) get ("logon.isDone");
				return done != null && done.equals ("1");
			}
		public void setButtonProcessingInProgress (Address currentAddress, boolean inProgress)
			{
				// The flag is per handler name, so two addresses with the same handler share one
				// in-progress flag.
				String key = "Button." + currentAddress.getHandlerName ();
				set (key, inProgress ? "1" : "0");
			}
		public boolean isButtonProcessingInProgress (Address currentAddress)
			{
				String key = "Button." + currentAddress.getHandlerName ();
				String value = (String) get (key);
				return value != null && value.equals ("1");
			}
			
		public void endButtonProcessing(Address currentAddress)
			{
				String key = "Button." + currentAddress.getHandlerName ();
				clear (key);
			}
		
		
		/**
		* Get the Locale to be used for the specified component (i.e. pspl).
		* Internally the locale used will be stored under the key locale.<component>
		* The processing is as follows:
		* 1) Check if there is a stored preferred locale. If there is, use it.
		* 2) If there is no stored preferred locale, then find the preferred locale name.
		* 3) Get the Locale based on this locale name.
		* 4) Store the preferred Locale
		*
		* @parm String - component - the name of the component to return the Locale for, this is
		*                           used as a basis for where to store the preferred locale
		* @return Locale - the Locale to be used for this component
		*/
	  	public Locale getLanguageLocale(String component)
	  		{
				// The resolved locale is cached per component, so later changes to Accept-Language
				// or the lang parameter have no effect until this key is cleared.
				String localeKey = "locale." + component;
				Locale preferredLocale = (Locale)get(localeKey);
				if (preferredLocale != null)
					return preferredLocale;	  		
	  			Hashtable availableLocales = null;
	  			availableLocales = Pspl.getAvailableLocales(component);
				
				String localeName = getPreferredLocale(availableLocales);
				preferredLocale = getLocale(localeName);
				
				// Store it in the session
				set(localeKey,preferredLocale);
				return preferredLocale;
		  	} // getLanguageLocale
		
		/**
		* Get the Locale to be used for Number formatting.
		* Internally the locale used will be stored under the key locale.numberFormat
		* The processing is as follows:
		* 1) Check if there is a stored preferred locale. If there is, use it.
		* 2) If there is no stored preferred locale, then find the preferred locale name.
		* 3) Get the Locale based on this locale name.
		* 4) Store the preferred Locale
		*
		* @return Locale - the Locale to be used for number formatting
		*/
	  	public Locale getNumberFormatLocale()
	  		{
				String localeKey = "locale.numberFormat";
				Locale preferredLocale = (Locale)get(localeKey);
				if (preferredLocale != null)
					return preferredLocale;	  		
	  			
	  			// Only the keys matter; the names use Locale.toString form, e.g. "en_US", which is
	  			// the form getPreferredLocale produces.
	  			Locale[] locales = NumberFormat.getAvailableLocales();
	  			Hashtable availableLocales = new Hashtable();
    			for (int i = 0; i < locales.length; i++) 
    				{
					availableLocales.put(locales[i].toString(), "");
				}

				String localeName = getPreferredLocale(availableLocales);
				preferredLocale = getLocale(localeName);
				
				// Store it in the session
				set(localeKey,preferredLocale);
				return preferredLocale;
		  	} // getNumberFormatLocale
		
		
		/**
		* Get the Locale to be used for Date formatting.
		* Internally the locale used will be stored under the key locale.dateFormat
		* The processing is as follows:
		* 1) Check if there is a stored preferred locale. If there is, use it.
		* 2) If there is no stored preferred locale, then find the preferred locale name.
		* 3) Get the Locale based on this locale name.
		* 4) Store the preferred Locale
		*
		* @return Locale - the Locale to be used for date formatting
		*/
	  	public Locale getDateFormatLocale()
	  		{
				String localeKey = "locale.dateFormat";
				Locale preferredLocale = (Locale)get(localeKey);
				if (preferredLocale != null)
					return preferredLocale;	  		
	  			
	  			Locale[] locales = DateFormat.getAvailableLocales();
	  			Hashtable availableLocales = new Hashtable();
    			for (int i = 0; i < locales.length; i++) 
    				{
					availableLocales.put(locales[i].toString(), "");
				}

				String localeName = getPreferredLocale(availableLocales);
				preferredLocale = getLocale(localeName);
				
				// Store it in the session
				set(localeKey,preferredLocale);
				return preferredLocale;
		  	} // getDateFormatLocale
		
		
		/**
		* Get the Locale to be used for sorting.
		* Internally the locale used will be stored under the key locale.collator
		* The processing is as follows:
		* 1) Check if there is a stored preferred locale. If there is, use it.
		* 2) If there is no stored preferred locale, then find the preferred locale name.
		* 3) Get the Locale based on this locale name.
		* 4) Store the preferred Locale
		*
		* @return Locale - the Locale to be used for sorting
		*/
	  	public Locale getCollatorLocale()
	  		{
				String localeKey = "locale.collator";
				Locale preferredLocale = (Locale)get(localeKey);
				if (preferredLocale != null)
					return preferredLocale;	  		
	  			
	  			Locale[] locales = Collator.getAvailableLocales();
	  			Hashtable availableLocales = new Hashtable();
    			for (int i = 0; i < locales.length; i++) 
    				{
					availableLocales.put(locales[i].toString(), "");
				}

				String localeName = getPreferredLocale(availableLocales);
				preferredLocale = getLocale(localeName);
				
				// Store it in the session
				set(localeKey,preferredLocale);
				return preferredLocale;
		  	} // getCollatorLocale
		
		
		/**
		* Get a Locale from a Locale name
		* @parm String - the Locale name, i.e. en_US
		* @return Locale - the Locale based on the Locale name
		*/
		private Locale getLocale(String localeString)
			{
				Locale locale = null;
				// Splits on "_": "de_DE" gives language "de", country "DE"; "en_US_POSIX" also
				// gives variant "POSIX"; "fr" gives a language with an empty country.
				int pos1 = localeString.indexOf("_");
				// The whole Locale name is the language name
				if (pos1 == -1)
					{
						locale = new Locale(localeString,"");
					} // if pos1
				else
					{
						// Get the language from the locale, i.e. de_DE
						String language = localeString.substring(0,pos1);
						int pos2 = localeString.indexOf("_",pos1+1);
						if (pos2 == -1)
							{
								String country = localeString.substring(pos1+1);
								locale = new Locale(language, country);
							} // if pos2
						else
							{
								String country = localeString.substring(pos1+1,pos2);
								String variant = localeString.substring(pos2+1);
								locale = new Locale(language, country, variant);
							} // else pos2
					} // else pos1
				return locale;
			} // getLocale
		
		
		/**
		* Get the preferred locale based on the available locales
		*/
		private String getPreferredLocale(Hashtable availableLocales)
			{
				String preferredLocale = null;
				String preferredLocales = null;
				String urlLocale = null;
				
				// Get the preferred locales from the browser headers.
				preferredLocales = request.getHeader("Accept-Language");

				// Check if a user language choice is stored for us
				urlLocale = (String)get("lang");

				// If there was no locale stored, then the user may have specified one
				// thru the lang url parameter.
				if (urlLocale == null)
					{
						// The lang URL parameter is read only when none is stored yet, and is then
						// kept for the rest of the session, so a later lang parameter is ignored.
						Address addr = new Address(request);
						urlLocale = addr.getParameter("lang");
						if (urlLocale != null)
							set("lang", urlLocale);				
					} // if urlLocale == null
							
				// If there is a stored preferred locale or a user selected locale	
				if (urlLocale != null)
					preferredLocales = urlLocale + "," + preferredLocales;

				// If we have preferred locales
				if( preferredLocales != null)
					{
						// For each of the preferred locales
						StringTokenizer st = new StringTokenizer(preferredLocales, ",");
						// Each token is tried in order: first the exact match, then either the
						// mapped default for a bare language or the language alone for a full
						// locale. The first hit ends the search.
						while( st.hasMoreTokens() )
							{
								String formattedLocale = formatLocale(st.nextToken().trim());
								
								// See if we support this locale, i.e. fr_CA
								if (availableLocales.containsKey(formattedLocale))
									{
										preferredLocale = formattedLocale;
										break;
									} // if availableLocales
								
								// If proper locale not found check for language with no country
								boolean isLanguage = formattedLocale.indexOf("_") == -1;
								
								// If this locale was a partial (language only) one, try and find a 
								// known locale for it
								if (isLanguage)
									{
										// See if we have a default locale for this language.
										formattedLocale = getDefaultLocale(formattedLocale);
										if (formattedLocale != null)
											{
												// If we support this default locale
												if (availableLocales.containsKey(formattedLocale))
													{
														preferredLocale = formattedLocale;
														break;
													} // if availableLocales
											} // if formmattedLocale != null
									} // if isLanguage
								else // we don't have a partial (language) locale
									{
										// just use only the language
										String formattedLanguage = getLanguage(formattedLocale);
										if (availableLocales.containsKey(formattedLanguage))
											{
												preferredLocale = formattedLanguage;
												break;
											} // if availableLocales
									} // else !isLanguage
							} // while preferredLocales
					} // if preferredLocales

				// If we were not able to find a preferred locale name, then use the JVM default locale
				if (preferredLocale == null)
					{
						// The language-only check runs even after an exact match, so "en" replaces
						// "en_US" when both are available.
						String defaultLocale = Locale.getDefault().toString();
						if (availableLocales.containsKey(defaultLocale))
							{
								preferredLocale = defaultLocale;
							} // if availableLocale
						// If the language alone is supported, it is used
						defaultLocale = getLanguage(defaultLocale);
						if (availableLocales.containsKey(defaultLocale))
							{
								preferredLocale = defaultLocale;
							} // if availableLocales
					} // if preferredLocale
					
				// If for some reason no Locale could be found, just use en
				if (preferredLocale == null)
					preferredLocale = "en";
				return preferredLocale;
			} // getPreferredLocale
		
			 

		/**
		 * Maps a bare language code to the full locale tried for it when the bare code itself is
		 * not available.
		 */
		private static Hashtable defaultLocales = new Hashtable(11);
		static
			{
				defaultLocales.put("en","en_US"); // english
				defaultLocales.put("fr","fr_FR"); // french
				defaultLocales.put("de","de_DE"); // german
				defaultLocales.put("it","it_IT"); // italian
				defaultLocales.put("es","es_ES"); // spanish
				defaultLocales.put("pt","pt_PT"); // portuguese
				defaultLocales.put("nl","nl_NL"); // dutch		
				defaultLocales.put("ja","ja_JP"); // japanese
				defaultLocales.put("ko","ko_KR"); // korean
				defaultLocales.put("zh","zh_CN"); // chinese - simplified    				
			} // static	
	
		/**
		* Get the default locale name for the specified language. If the language
		* does not have a default locale then null is returned.
		* @parm String - the language name, i.e. de
		* @return String - the default locale name
		*/
		private static String getDefaultLocale(String languageTag)
			{
				String localeString = (String)defaultLocales.get(languageTag);
				return localeString;
			} // getDefaultLocale	
	
		/**
		* Format a locale in the format returned by the Accept-Language header
		* to the format needed for Java.
		*
		* @parm String - the locale in Language Code [+ Country Code [+ Variant Code]] format.
		* @return String - the locale in Java format
		*/
		private static String formatLocale(String languageTag)
			{
				String formatted = null;
			
				// There might be quality parameters in the locale, remove them. i.e. fr-CH, fr;q=0.9, en;q=0.8, de;q=0.7, *;q=0.5
				int pos = languageTag.indexOf(';');
				if (pos != -1)
					languageTag = languageTag.substring(0,pos);
			
				String language = null;
				String country = null;
				String variant = null;
				int pos1 = languageTag.indexOf('-');
    		
    			// Check for '-' separating the language code from the country code
				if (pos1 == -1)
					{
						language = languageTag;
						formatted = language;
					}
				else // we have part of the country code 
					{
						language = languageTag.substring(0,pos1);
    				
						int pos2 = languageTag.indexOf('-', pos1+1);
						if(pos2 == -1)
							{
								// Country is upper-cased to match Java locale names: "fr-ca"
								// becomes "fr_CA".
								country = languageTag.substring(pos1+1).toUpperCase();
								formatted = language + "_" + country;
							}
						else // the country and variant codes
							{
								country = languageTag.substring(pos1+1,pos2);
								variant = languageTag.substring(pos2+1).toUpperCase();
								// In the three-part form the country is not upper-cased and the
								// variant is joined with "-", so "de-ch-x" becomes "de_ch-X".
								formatted = language + "_" + country + "-" + variant;				
							}
					}

				return formatted;
			} // formatLocale
		

		/**
		* Get the language part of the given locale name
		* @parm String - the locale name i.e. de_DE
		* @return String - the language part i.e. de
		*/
		public static String getLanguage(String locale) 
			{
				String language = null;
				int pos1 = locale.indexOf('_');
    		
    			// Check for '_' separating the language code from the country code
				if (pos1 == -1)
					{
						// Only a bare language is lower-cased; the language part before "_" is
						// returned unchanged.
						language = locale.toLowerCase();
					}
				else // we have part of the country code 
					{
						language = locale.substring(0,pos1);
					}
				return language;
			}

		/**
		 * Get or create sort fields for the given screen
		 * @parm Screen - the screen to get the sort fields on
		 */
		public SortFields getSortFields(Screen screen)
			{
				// Sort fields are kept per screen ID and built once with the role and collator
				// locale current at that time; later role changes do not rebuild them.
				String key = "sort." + screen.getScreenID();
				SortFields sortFields = (SortFields)get(key);
				if (sortFields == null)
					{
						sortFields = new SortFields(screen, getRole(), getCollatorLocale());
						set(key,sortFields);
					}
				return sortFields;
			}	
				//------------------------------------------------------------------------------------
				// Methods for getting and storing Results from a Work Handler, keyed by the
				// handler name of the given Address.
				//--------------------------------------------------------------------------------------
				public CALWorkHandlerResults getInProgressResults (Address currentAddress)
					{
						CALWorkHandlerResults res = (CALWorkHandlerResults)
							get ("CALWorkHandlerResults."+currentAddress.getHandlerName ());
						if (res == null) return null;
						return res;
					}
					
				
				public void setInProgressResults(Address currentAddress, CALWorkHandlerResults results)
					{ set("CALWorkHandlerResults."+currentAddress.getHandlerName(), results); }
			
				public void clearResults(Address currentAddress)
					{ clear("CALWorkHandlerResults."+currentAddress.getHandlerName()); }
				
				
				

		// Running list of Handler addresses, the one at the top is the current handler
		
		public Address getThisAddress()
			{
				Vector prevAddresses = (Vector) get ("history");
				if (prevAddresses == null || prevAddresses.size() < 1)
							return null;
				else	
					return new Address ((Address)prevAddresses.elementAt(prevAddresses.size() - 1), true);
			}
		public Address getLastAddress()
			{
				Vector prevAddresses = (Vector) get ("history");
				if (prevAddresses == null || prevAddresses.size() < 2)
							return null;
				else	
					return new Address ((Address)prevAddresses.elementAt(prevAddresses.size() - 2), true);
			}
		public void removeLastAddress()
			{
				Vector prevAddresses = (Vector) get ("history");
				if (prevAddresses != null)
					{
						if (prevAddresses.size() > 0)
							prevAddresses.removeElementAt(prevAddresses.size() - 1);
					}
			}
		public void putAddress(Address address)
			{
				Vector prevAddresses = (Vector) get ("history");
				if (prevAddresses == null)
				{
					// The Vector is stored in the session once and then changed in place; later
					// changes are not passed through setAttribute again.
					prevAddresses = new Vector(MAX_HISTORY_SIZE);
					set ("history", prevAddresses);
				}
				// Drops the oldest entry first, so the list never holds more than
				// MAX_HISTORY_SIZE.
				if (prevAddresses.size() > MAX_HISTORY_SIZE - 1) 
					prevAddresses.removeElementAt(0);
				prevAddresses.addElement(address);
				// Must run after the add: if the new address equals the one before it, the new one
				// is removed, so repeated visits are not stacked.
				tidyHistory();
			}
		
		// compare the current address and the previous one to see if they are the same, if so then lose the current one
		
		private void tidyHistory()
			{
				if (compareAddresses(getThisAddress(), getLastAddress()))
					removeLastAddress();
			}
		
		private boolean compareAddresses ( Address first, Address second)
			{
				// Two null addresses count as different, so a short history is never trimmed.
				return (first != null && first.equals(second));
			}
		

	}
