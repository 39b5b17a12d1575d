package com.ibm.etill.framework.clientapi;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class contains methods to either convert an
 * LDAP full search issued string or to simply return
 * the original string
 *
 */
public class LDAPUserConverter {

	private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 2000,2001,2003";

	/**
	 * LDAP Token Seperator
	 * 
	 * This string contains the token seperator :
	 * "," - used in the LDAP Search results to denote
	 * between different categories of information in
	 * a single entry result<UL>
	 * <LI>The string is initialised to be a comma: ","
	 * <LI>As this is a final static string, then it can be used for all instances of the class
	 * and for all calls of the class methods. It also means that the constant cannot be overridden
	 * </UL>
	 * 
	 */
	private static final String LDAP_TOKEN_SEPERATOR = ",";

	/**
	 * LDAP User indicator (default)
	 * 
	 * This string contains the characters for searching for
	 * the user category within the result of the search_user
	 * function of LDAP<UL>
	 * <LI>Initialised to uid
	 * </UL>
	 */
	private static final String LDAP_USER_INDICATOR = "uid";

	/**
	 * LDAP User indicator (property)
	 * 
	 * This string contains the property indicator for the user category indicator
	 * 
	 */
	private static final String LDAP_USERIND_PROPERTY = "wpm.LDAPUserIndicator";

	/**
	 * LDAP RecordIndicator
	 * 
	 * This string contains the character for the = in the result set. ie <UL>
	 * <LI>(uid=USER)
	 * </UL>
	 * 
	 */
	private static final String LDAP_RECORD_INDICATOR = "=";

	/**
	 * checkForLDAPUserID
	 * 
	 * This method checks whether the string contains the user indicator (the property
	 * LDAP_USERIND_PROPERTY, or LDAP_USER_INDICATOR if not set) followed by "=" <UL>
	 * <LI>If found - the value of the last matching entry is returned
	 * <LI>If not found but the string contains "=" - null is returned
	 * <LI>Otherwise - the original string is returned </UL>
	 * 
	 * 
	 * @param userString -
	 *            a String object containing the value which is to be checked
	 * @return the converted result as either the userName or null
	 */
	public static String checkForLDAPUserID(String userString) {

		// A null userString throws NullPointerException at the indexOf call below.
		String userName = userString;
		// An empty property is treated the same as an unset one and falls back to the default
		// indicator.
		String userIndicator = System.getProperty(LDAP_USERIND_PROPERTY);
		//Get the property for 'userIndicator'
		if (userIndicator == null || userIndicator.equals("")) {
			userIndicator = LDAP_USER_INDICATOR;
		}//endif

		userIndicator = userIndicator + LDAP_RECORD_INDICATOR;

		// The match needs the "=" appended at 84, so a bare "uid" elsewhere in the string does not
		// count; a name that merely contains it, such as "xuid=a", passes this check but is
		// rejected by startsWith below.
		if (userName.indexOf(userIndicator) != -1) {
			//If the uid is found
			try {
				// Splitting only on commas means an escaped comma inside a value splits that
				// value.
				StringTokenizer st = new StringTokenizer(userName, LDAP_TOKEN_SEPERATOR);
				userName = null;
				while (st.hasMoreTokens()) {
					String uid = st.nextToken();
					if (uid.startsWith(userIndicator)) {
						// Later matches overwrite earlier ones, so "uid=a,ou=x,uid=b" yields "b".
						// Tokens are not trimmed, so " uid=b" after a comma with a space is
						// skipped.
						userName = uid.substring(userIndicator.length());
					}//endif
				}//endwhile
			} catch (NoSuchElementException e) {
				//do nothing
			}//endtry-catch
		} else {
			// If the '=' is found but no uid - return null
			if (userName.indexOf("=") != -1) {
				// Any other attribute=value form is rejected rather than passed through as a plain
				// user name.
				userName = null;
			} //endif
		}//endif
		return userName;
	}//endmeth
}
