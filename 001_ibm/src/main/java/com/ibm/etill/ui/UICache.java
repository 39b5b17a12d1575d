package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassette;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantAccount;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSPaymentServer;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UICache implements PaymentCommandConstants, UIConstants {
	private static String Copyright() {
		return " Licensed Materials - Property of Exemplar (c) Copyright Exemplar Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Exemplar Corp.";
	}

	// payment server cache
	private static PSPaymentServer psCache = null;

	/** Clears the cached Payment Server.
	 */
	public synchronized void invalidatePaymentServerCache() {
		psCache = null;
	}

    /** Private method to put a PSPaymentServer in the cache
      */
	private synchronized void putPaymentServerInCache(PSPaymentServer payServer) {
		psCache = payServer;
	}
	

	/** Gets the Payment Server from cache, if it is there. Else returns null.
         *   
         *  @return The Payment Server, or null if the Payment Server is not in the cache.
         */
	private synchronized PSPaymentServer getPaymentServerFromCache() {
		return psCache;
	}

	/**Gets the Payment Server.  Look first in cache, if no pay server in cache, then go to server
    * and ask if the paymentserver object is present, returning it if it is.
    * 
    * @param handler The handler for this session.
    * @return The Payment Server.
    * @throws PaymentServerAuthorizationException
    * @throws PaymentServerCommunicationException
    */
	public PSPaymentServer getPaymentServer(Handler handler) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		UISession uiSession = handler.getUISession();
		if (uiSession.getRole().equals("psadmin")) {
			// Administrators get the cached Payment Server if there is one. Otherwise it is
			// queried and cached.
			if (psCache != null) {
				return psCache;	
			}
			else
				invalidatePaymentServerCache();
		} else {
			// Only the psadmin role may use the Payment Server cache.
			throw new UIException("User is not authorized to access the Payment Server cache!");
		}
		//Create a work item to Query the payment server
		CALWorkItem wi = new CALWorkItem("QUERYPAYMENTSERVER", uiSession.getUserid(), uiSession.getPassword(), uiSession.getPMAuthObject());
		//Issue Request
		PaymentServerResponse result = handler.getResult(wi, true);
		short prc = result.getPrimaryRC();
		// A nonzero primary return code is turned into a UIException carrying both codes, and
		// nothing is cached.
		if (prc != 0) {
			short src = result.getSecondaryRC();
			throw new UIException(prc, src);
		}
		Enumeration objects = result.getObjects();

		// Only the first returned object is used and cached.
		if (objects.hasMoreElements()) { 
			PSPaymentServer payServer = (PSPaymentServer) objects.nextElement();
			putPaymentServerInCache(payServer);
			return payServer;
		} else {
			throw new UIException("Payment Server object not found!");
		}
	}

	// cassette cache
	// cassetteName is the key
	private static Hashtable cCache = new Hashtable();

	// This boolean remembers if we've gotten all Cassettes from the server.
	//   If we have, no need to go back again.
	private static boolean gotAllCassettes = false;

	public Enumeration getCassetteKeys() {
		return cCache.keys();
	}

	/** Empties the cassette cache.
	 */
	public synchronized void invalidateCassetteCache() {
		// A fresh table replaces the old one, so an Enumeration obtained earlier from
		// getCassetteKeys keeps iterating the previous table.
		cCache = new Hashtable();
		gotAllCassettes = false;
	}


    /** Private method to put a PSCassette in the Cassette cache
      */
	private synchronized void putCassetteInCache(PSCassette cassette) {
		cCache.put(cassette.getCassetteName(), cassette);
	}


	/** Gets the PSCassette instance, if it is there. Else returns null.
       *   This returns a cassette that corresponds to the specified cassetteName parameter.
       *   
       *  @param cassetteName The name of the Cassette to retrieve.
       *  @return A PSCassette corresponding to the cassetteName parameter, or null 
       *            if no such Cassette is in the cache.
       */
	private synchronized  PSCassette getCassetteFromCache(String cassetteName) {
		return (PSCassette) cCache.get(cassetteName);
	}

	/** Returns a list of Cassettes, either a list of one cassette, OR all cassettes at the server.
     *   This depends on if a cassetteName parameter is present.
     * 
     *   
     * @param handler The handler for this session.
     * @param cassetteName The cassetteName to query or null meaning that all cassettes should be queried.
     * @return A Vector of Cassettes, either a list of one cassette (if cassetteName is not null),
   	 * 				   or a list of all cassettes at the server (if cassetteName is null).
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public Vector getCassettes(Handler handler, String cassetteName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		UISession uiSession = handler.getUISession();
		if (uiSession.getRole().equals("psadmin")) {
			if (cassetteName != null) {
				PSCassette cassette = getCassetteFromCache(cassetteName);
				if (cassette != null) {
					handler.dBug.append("<p>Cassette " + cassetteName + " loaded from cache!");
					Vector cassettes = new Vector();
					cassettes.addElement(cassette);
					return cassettes;
				}
			} else {
				// cassetteName is null so return the list of all cassettes
				if (gotAllCassettes) {
					Vector cassettes = new Vector();
					Enumeration e = cCache.elements();
					while (e.hasMoreElements()) {
						cassettes.addElement(e.nextElement());
					}
					return cassettes;
				}
			}
			// else get from server, create a QUERYCASSETTES work item and send it in
			invalidateCassetteCache();
			CALWorkItem wi = new CALWorkItem("QUERYCASSETTES", uiSession.getUserid(), uiSession.getPassword(), uiSession.getPMAuthObject());
			if (cassetteName != null) {
				wi.addToParameters("CASSETTENAME", cassetteName);
			}
			PaymentServerResponse result = handler.getResult(wi, true);
			short prc = result.getPrimaryRC();
			if (prc != 0) {
				short src = result.getSecondaryRC();
				throw new UIException(prc, src);
			}
			Vector cassettes = new Vector();
			Enumeration e = result.getObjects();
			while (e.hasMoreElements()) {
				PSCassette cassette = (PSCassette) e.nextElement();
				cassettes.addElement(cassette);
				putCassetteInCache(cassette);
			}
			// got all cassettes
			if (cassetteName == null) {
				gotAllCassettes = true;
			}
			return cassettes;
		} else {
			throw new UIException("User is not authorized to access the Cassette cache!");
		}
	}

	/** Will return a cassette.  If one is not encountered in the cache, it will then
     *    go to the server to retrieve such a cassette
     *   
     * @param handler The handler for this session.
     * @param cassetteName the cassette to get. 
     * @return a cassette with will have one of the following:
     * <UL>
     * <LI>value has be acquired from the cache.
     * <LI>Server was asked for an object, and a cassette was acquired in the response.
     * <LI>Server was asked for an object, and failed to include a cassette in response (return null).
     * <LI>response had zero object counts (return null).
     * </UL>
     * 
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public PSCassette getCassette(Handler handler, String cassetteName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// A null name would otherwise become an all-cassettes query.
		if (cassetteName == null)
			return null;
		Vector cassettes = getCassettes(handler, cassetteName);
		// An empty result gives null rather than an exception.
		PSCassette cassette = (cassettes.size() == 0 ? null : (PSCassette) cassettes.firstElement());
		return cassette;
	}

	// keyed on merchantNumber
	private static Hashtable mcCache = new Hashtable();
	private static Vector merchantCassetteIndex = new Vector(); // keeps track of MRU

	public Enumeration getMerchantCassetteKeys() {
		return mcCache.keys();
	}

	/**
	 * The merchant must already be in the merchant cassette cache, because the lookup result is
	 * dereferenced directly.
	 */
	public Enumeration getMerchantCassetteValues(String merchantNumber) {
		Hashtable ht = (Hashtable) mcCache.get(merchantNumber);
		return ht.keys();
	}

	/** Empties the merchant cassette cache.
	*/
	public synchronized void invalidateMerchantCassetteCache() {
		// The table and its index are replaced together so that eviction never refers to a key
		// from a discarded table.
		mcCache = new Hashtable();
		merchantCassetteIndex = new Vector();
	}
    
	/** When a merchant changes, then this method will be called to remove the cached cassettes
     *   of the merchant, so that they are queried from the server again.
     *   
     * @param merchantNumber The merchantNumber of the merchant of which to invalidate the cache.
     */
	public synchronized void invalidateMerchantCassettesInCache(String merchantNumber) {
		removeFromMerchantCassetteCache (merchantNumber);
	}


	/** Removes a merchant's cassettes from the cache
 	 *   This is a private method.
	 *   
	 * @param merchantNumber
	 */
	private synchronized void removeFromMerchantCassetteCache(String merchantNumber) {
		// Both the table and the index are updated so that the eviction order stays in step with
		// the cached keys.
		mcCache.remove(merchantNumber);
		merchantCassetteIndex.removeElement(merchantNumber);
	}


    /** Put a merchant's cassettes into the cache.  Will remove the least recently used merchant
     *   to make room if needed in order to keep the cache from becoming exorbitantly large.
	 *   
     *   
     * @param merchantNumber
     * @param merchantCassettes
     */
	private synchronized void putMerchantCassettesInCache(String merchantNumber, Hashtable merchantCassettes) {
		// The cache holds at most 5000 merchants. The index keeps the newest put at position 0, so
		// its last element is the merchant put longest ago, and that one is evicted first. Reads
		// do not reorder the index.
		if (mcCache.size() >= MAX_MERCHANTCASSETTES_IN_CACHE) {
			String mNum = (String) merchantCassetteIndex.lastElement();
			removeFromMerchantCassetteCache(mNum);
		}
		mcCache.put(merchantNumber, merchantCassettes);
		// New entries go to the front of the index, so the back always holds the eviction
		// candidate.
		merchantCassetteIndex.insertElementAt(merchantNumber, 0);
	}
	
	private synchronized PSMerchantCassetteSettings getMerchantCassetteFromCache(String cassetteName, String merchantNumber) {
		Hashtable merchantCassettes = (Hashtable) mcCache.get(merchantNumber);
		if (merchantCassettes != null) {
			return (PSMerchantCassetteSettings) merchantCassettes.get(cassetteName);
		}
		return null;
	}
	
	private synchronized Vector getMerchantCassettesFromCache(String merchantNumber) {
		Vector merchantCassettes = new Vector();
		Hashtable merCassettes = (Hashtable) mcCache.get(merchantNumber);
		if (merCassettes != null) {
			Enumeration enumeration = merCassettes.elements();
			while (enumeration.hasMoreElements()) {
				merchantCassettes.addElement(enumeration.nextElement());
			}
		} else {
			// Returning null, not an empty Vector, lets the caller tell "merchant not cached"
			// apart from "merchant cached with no cassettes". Only null triggers a server query.
			merchantCassettes = null;
		}
		return merchantCassettes;
	}

	
	/**
     *   Will return a Vector of merchant cassettes:
     *   <I>*</I> cassette is null - meaning a list of cassettes for a merch returned (Vector)
     *   <I>*</I> cassette is not null - meaning a single cassette for a merchant is Vector based.
     * 
     * 
     * @param handler The handler for this session.
     * @param cassetteName
     * @param merchantNumber
     * @return A Vector of PSMerchantCassetteSettings objects.
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public Vector getMerchantCassettes(Handler handler,
		                               String cassetteName,
									   String merchantNumber)
									   throws PaymentServerAuthorizationException,
									          PaymentServerCommunicationException {
		UISession uiSession = handler.getUISession();
		// Without a session, an empty Vector is returned instead of an exception.
		if (uiSession == null) {
			return new Vector();
		}

		// For a non-administrator, merchantNumber must be one of the session's merchants. A null
		// merchantNumber passes only if the session's list contains null.
		if (uiSession.getRole().equals("psadmin") ||
			uiSession.getMerchantNumbers().contains(merchantNumber)) {
			// A cassette name without a merchant number is not a supported query.
			if (merchantNumber == null && cassetteName != null) {
				throw new UIException("Violated internal assertion - caller misused getMerchantCassettes");
			}
			// An administrator may ask for all merchants only while there are at most 500. This is
			// the same limit that getMerchants passes as RETURNATMOST, so the all-merchants path
			// never relies on a truncated merchant list.
			if (uiSession.getRole().equals("psadmin") &&
				getMerchantCount(handler) > MAX_MERCHANTS &&
				merchantNumber == null) {
			throw new UIException("Violated internal assertion - caller misused getMerchantCassettes - too many merchants");
			}
		} else {
			throw new UIException("User is not authorized to access the Merchant Cassette cache!");
		}

		//	Get the merchant's cassette from the cache.
		Vector merchantCassettes = new Vector();
		// first check if cassette for merchant is in cache
		if (merchantNumber != null) {
			if (cassetteName != null) {
				PSMerchantCassetteSettings merchantCassette =
				   getMerchantCassetteFromCache(cassetteName, merchantNumber);
				if (merchantCassette != null) {
					handler.dBug.append("<p>Merchant cassette " + merchantCassette.getCassetteName() +
					      ", " + merchantCassette.getMerchantNumber() + " loaded from cache!");
					merchantCassettes.addElement(merchantCassette);
				} else {
					CALWorkItem wi =
					   new CALWorkItem("QUERYPAYSYSTEMS", uiSession.getUserid(),
					      uiSession.getPassword(),
						  uiSession.getPMAuthObject());
					wi.addToParameters("MERCHANTNUMBER", merchantNumber);
					// Get cassettes for merchant
					PaymentServerResponse result = handler.getResult(wi, true);
					if (result.getPrimaryRC() != 0) {
						throw new UIException(result.getPrimaryRC(), result.getSecondaryRC());
					}
					// put in temp Hashtable in preparation of putting cassettes into cache
					Hashtable merchantCassettesToPutInCache = new Hashtable();
					Enumeration objects = result.getObjects();
					while (objects.hasMoreElements()) {
						merchantCassette = (PSMerchantCassetteSettings) objects.nextElement();
						// The server returns every cassette of the merchant, so only the requested
						// one is added to the result. All of them are cached, which lets later
						// lookups for the same merchant skip the server.
						if (merchantCassette.getCassetteName().equals(cassetteName)) {
							merchantCassettes.addElement(merchantCassette);
						}
						merchantCassettesToPutInCache.put(merchantCassette.getCassetteName(),
						   merchantCassette);
					}
					// Now put cassettes obtained from server into cache
					putMerchantCassettesInCache(merchantNumber,
					   merchantCassettesToPutInCache);
				}
			} else { // cassetteName is null so we need all cassettes for merchant
				merchantCassettes = getMerchantCassettesFromCache(merchantNumber);
				if (merchantCassettes != null) {
					handler.dBug.append("<p>Merchant cassettes for " + merchantNumber +
					      " loaded from cache!");
				} else {
					CALWorkItem wi =
					   new CALWorkItem("QUERYPAYSYSTEMS", uiSession.getUserid(),
					      uiSession.getPassword(),
						  uiSession.getPMAuthObject());
					wi.addToParameters("MERCHANTNUMBER", merchantNumber);
					// Get cassettes for merchant
					PaymentServerResponse result = handler.getResult(wi, true);
					if (result.getPrimaryRC() != 0) {
						throw new UIException(result.getPrimaryRC(), result.getSecondaryRC());
					}
					// put in temp Hashtable in preparation of putting cassettes into cache
					Hashtable merchantCassettesToPutInCache = new Hashtable();
					merchantCassettes = new Vector();
					Enumeration objects = result.getObjects();
					while (objects.hasMoreElements()) {
						PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) objects.nextElement();
						merchantCassettes.addElement(merchantCassette);
						merchantCassettesToPutInCache.put(merchantCassette.getCassetteName(),
						   merchantCassette);
					}
					// Now put cassettes obtained from server into cache
					putMerchantCassettesInCache(merchantNumber,
					   merchantCassettesToPutInCache);
				}
			}
		} else {// merchantNumber is null, so the calling code wants all cassettes for all merchants
			// This counts as a full cache only when the number of cached merchants equals the
			// server's merchant count. The empty per-merchant tables stored below make merchants
			// without cassettes count toward that total.
			if (mcCache.size() == getMerchantCount(handler)) {
				//	we have all of the merchant's cassettes
				Enumeration e = mcCache.elements();
				while (e.hasMoreElements()) {
					Hashtable ht = (Hashtable) e.nextElement();
					Enumeration e2 = ht.elements();
					while (e2.hasMoreElements()) {
						merchantCassettes.addElement(e2.nextElement());
					}
				}
			} else {
				// either mcCache.size() != merchantCount or mcCache.size() == 0,
				//   in either case we need to get some more cassettes from server.
				//   To keep things simple we go to server to get all cassettes, rather than handle
				//   the case where only some are in the cache.
				CALWorkItem wi =
				   new CALWorkItem("QUERYPAYSYSTEMS", uiSession.getUserid(), uiSession.getPassword(), uiSession.getPMAuthObject());
				Vector merchants = getMerchants(handler, null);
				Hashtable ht = new Hashtable();
				Enumeration enumeration = merchants.elements();
				// initialize hashtable with merchant numbers as keys and empty hash tables as values
				// the hashtables will contain cassettes, cassette names as keys and cassettes as values
				while (enumeration.hasMoreElements()) {
					PSMerchant merchant = (PSMerchant) enumeration.nextElement();
					// Every merchant gets an entry, even one with no cassettes. Without it, such
					// merchants would never be cached, mcCache.size() could never reach the
					// merchant count, and every all-merchants call would go back to the server.
					ht.put(merchant.getMerchantNumber(), new Hashtable());
				}
				// Get cassettes for merchant
				PaymentServerResponse result = handler.getResult(wi, true);
				short prc = result.getPrimaryRC();
				if (prc != 0) {
					short src = result.getSecondaryRC();
					throw new UIException(prc, src);
				}

				Enumeration e = result.getObjects();
				while (e.hasMoreElements()) {
					PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) e.nextElement();
					merchantCassettes.addElement(merchantCassette);
					// Accounts are grouped by merchant into the tables prepared above from
					// getMerchants.
					Hashtable mcHashtable = (Hashtable) ht.get(merchantCassette.getMerchantNumber());
					mcHashtable.put(merchantCassette.getCassetteName(), merchantCassette);
				}
				// Now put cassettes obtained from server into cache
				Enumeration enum1 = ht.keys();
				while (enum1.hasMoreElements()) {
					String mNum = (String) enum1.nextElement();
					Hashtable merCassettes = (Hashtable) ht.get(mNum);
					putMerchantCassettesInCache(mNum, merCassettes);
				}
			}
		}
		return merchantCassettes;
	}

	/**
     * Returns the cassette settings of one merchant for one cassette.
     * 
     * @param handler The handler for this session.
     * @param cassetteName The cassette name about which to retrieve the data.            
     * @param merchantNumber The merchant number about which the data will be returned.  
     * 
     * @return The PSMerchantCassetteSettings object corresponding to the query, or 
     *     null if either of the following conditions are true.
     * <UL>
     * <LI>cassetteName or merchantNumber parms have null value.
     * <LI>The query executed successfully, but the number of objects returned was zero.
     * </UL> 
     * 
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public PSMerchantCassetteSettings getMerchantCassette(Handler handler, String cassetteName, String merchantNumber) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// Both keys are needed. Otherwise getMerchantCassettes would either reject the call or
		// return every cassette.
		if (merchantNumber == null || cassetteName == null) return null;
		Vector merchantCassettes = getMerchantCassettes(handler, cassetteName, merchantNumber);
		// The first matching cassette setting is returned, or null when the server returned none.
		PSMerchantCassetteSettings merchantCassette = (merchantCassettes.size() == 0 ? null : (PSMerchantCassetteSettings) merchantCassettes.firstElement());
		return merchantCassette;
	}


	// cache for Merchant objects, keyed on merchantNumber
	private static Hashtable mCache = new Hashtable();
	private static Vector merchIndex = new Vector(); // keeps track of MRU
	/**
	 * -1 is never returned while isMerchantCountValid is false. The first getMerchantCount call
	 * replaces it with the server's count.
	 */
	private static int merchantCount = -1; // indicates unknown
	private static boolean isMerchantCountValid = false;

	/** Marks the cached merchant count as invalid. */
	public synchronized void invalidateMerchantCount() {
		isMerchantCountValid = false;
	}

	/**
     * Returns the number of merchants at the server. The count is cached until it is invalidated.
     * 
     * @param handler The handler for this session.
     * @return The merchant count.
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public synchronized int getMerchantCount(Handler handler)
		throws PaymentServerAuthorizationException,
		       PaymentServerCommunicationException {
		UISession uiSession = handler.getUISession();
		// A valid count is reused without a server call, until one of the invalidate methods
		// clears the flag.
		if (isMerchantCountValid) {
			return merchantCount;
		}
		//Create a work item to query the merchants
		CALWorkItem wi =
			new CALWorkItem("QUERYMERCHANTS",
				            uiSession.getUserid(),
				            uiSession.getPassword(),
				            uiSession.getPMAuthObject());
		// only the count is wanted, so keep the server call minimal
		wi.addToParameters("RETURNATMOST", "1");
		//Send the work item to the server
		PaymentServerResponse result = handler.getResult(wi, true);
		short prc = result.getPrimaryRC();
		if (prc != 0) {
			short src = result.getSecondaryRC();
			throw new UIException(prc, src);
		}
		// The count is taken from the response object count, not from the number of objects
		// enumerated.
		merchantCount = result.getObjectCount();
		isMerchantCountValid = true;
		return merchantCount;
	}


	/** Private method to get the merchant cache size
      */
	private synchronized int getMerchantCacheSize() {
		return mCache.size();
	}


	/**Returns an Enumeration of the merchant numbers in the cache
	 */
	public Enumeration getMerchantKeys() {
		return mCache.keys();
	}

	
	/**  Empties the merchant cache and invalidates the merchant count.
	 */
	public synchronized void invalidateMerchantCache() {
		mCache = new Hashtable();
		// The count is invalidated together with the cache because the all-merchants paths decide
		// completeness by comparing cache size with this count.
		invalidateMerchantCount();
		merchIndex = new Vector();
	}
    
	/** Should be called when a merchant's data changes, so that subsequent calls for getting merchant data
     *   will load the data from the server again.
     *   
     * @param merchantNumber
     */
	public synchronized void invalidateMerchantInCache(String merchantNumber) {
		removeFromMerchantCache(merchantNumber);
		// A changed merchant may also mean a changed merchant total, so the count is re-queried on
		// the next comparison.
		invalidateMerchantCount();
	}
	
	/** Removes the merchant object from the cache
     *   This is a private method.
     *   
     * @param merchantNumber
     */
	private synchronized void removeFromMerchantCache(String merchantNumber) {
		mCache.remove(merchantNumber);
		merchIndex.removeElement(merchantNumber);
	}

    /** Put a merchant object into the cache.  Will remove the least recently used merchant to make
     *   room if needed in order to keep the cache from becoming exorbitantly large.
     *   
     * @param merchant
     */
	private synchronized void putMerchantInCache(PSMerchant merchant) {
		// The merchant cache holds at most 10000 merchants. Eviction takes the last index element,
		// which is the merchant put longest ago.
		if (mCache.size() >= MAX_MERCHANTS_IN_CACHE) {
			// remove least recently used
			String merchantNumber = (String) merchIndex.lastElement();
			removeFromMerchantCache(merchantNumber);
		}
		mCache.put(merchant.getMerchantNumber(), merchant);
		merchIndex.removeElement(merchant.getMerchantNumber());
		merchIndex.insertElementAt(merchant.getMerchantNumber(), 0);
	}

    /** Gets the PSMerchant instance, if it is there. Else returns null.
       *   This returns a merchant that corresponds to the specified merchant parameter.
       *   
       *  @param merchantNumber The merchantNumber of the merchant to retrieve.
       *  @return A PSMerchant corresponding to the merchantNumber parameter, or null 
       *            if no such Merchant is in the cache.
       */
	private synchronized PSMerchant getMerchantFromCache(String merchantNumber) {
		return (PSMerchant) mCache.get(merchantNumber);
	}


	/** Returns a list of Merchants, either a list of one merchant, OR all merchants at the server.
     *   This depends on if a merchantNumber parameter is present.
     *   
     * @param handler The handler for this session.
     * @param merchantNumber The merchantNumber to query or null meaning that all authorized merchants should be queried.
     * @return Either an list consisting of one merchant,  OR a list of all merchants at the server
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public Vector getMerchants(Handler handler, String merchantNumber)
		throws PaymentServerAuthorizationException,
		       PaymentServerCommunicationException {
		UISession uiSession = handler.getUISession();
		if (uiSession.getRole().equals("psadmin") ||
			uiSession.getMerchantNumbers().contains(merchantNumber)) {
		} else {
			throw new UIException("User is not authorized to access the Merchant cache!");
		}
		Vector merchants = new Vector();
		if (merchantNumber != null) {
			PSMerchant merchant = getMerchantFromCache(merchantNumber);
			if (merchant != null) {
				handler.dBug.append("<p>Merchant " + merchant.getMerchantNumber() + " loaded from cache!");
				merchants.addElement(merchant);
			} else {
				//create a QUERYMERCHANTS work item and send it in
				CALWorkItem wi =
					new CALWorkItem("QUERYMERCHANTS",
						            uiSession.getUserid(),
						            uiSession.getPassword(),
						            uiSession.getPMAuthObject());
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);

				//Send work item to server
				PaymentServerResponse result = handler.getResult(wi, true);
				if (result.getPrimaryRC() != 0) {
					throw new UIException(result.getPrimaryRC(),
						                  result.getSecondaryRC());
				}
				Enumeration objects = result.getObjects();
				while (objects.hasMoreElements()) {
					merchant = (PSMerchant) objects.nextElement();
					merchants.addElement(merchant);
					putMerchantInCache(merchant);
				}
			}
		} else { // merchantNumber is null
			// The cached merchants are returned as complete only when their number equals the
			// cached server count. A stale count therefore either serves the cache or forces a
			// full requery.
			if (getMerchantCacheSize() == getMerchantCount(handler)) {
				// we already have all authorized merchants in the cache
				Enumeration e = mCache.elements();
				while (e.hasMoreElements()) {
					merchants.addElement(e.nextElement());
				}
			} else {
				// either mCache.size() != merchantCount or mCache.size() == 0,
				// in either case we need to get some more merchants from server.
				//  To keep things simple, we go to server to get all merchants, rather than handle
				//  the case where only some are in the cache.
				CALWorkItem wi =
					new CALWorkItem("QUERYMERCHANTS",
						            uiSession.getUserid(),
						            uiSession.getPassword(),
						            uiSession.getPMAuthObject());
				// The server returns at most 500 merchants here. Callers that want every merchant
				// are refused above that count.
				wi.addToParameters("RETURNATMOST",
					               Integer.toString(MAX_MERCHANTS));
				PaymentServerResponse result = handler.getResult(wi, true);
				short prc = result.getPrimaryRC();
				if (prc != 0) {
					short src = result.getSecondaryRC();
					throw new UIException(prc, src);
				}
				Enumeration e = result.getObjects();
				while (e.hasMoreElements()) {
					PSMerchant merchant = (PSMerchant) e.nextElement();
					merchants.addElement(merchant);
					putMerchantInCache(merchant);
				}
			} // we have all authorized merchants or we don't and need to get some more merchants
		} // if merchantNumber not null or merchant count all is false
		return merchants;
	}

	/** Will return  merchant.  If one is not encountered in the cache, it will then
     *    go to the server to retrieve such a merchant
     *   
     * @param handler The handler for this session.
     * @param merchantNumber The merchant to get. 
     * @return a merchant with will have one of the following:
     * <UL>
     * <LI>value has be acquired from the cache.
     * <LI>Server was asked for an object, and a merchant was acquired in the response.
     * <LI>Server was asked for an object, and failed to include a merchant in response (return null).
     * <LI>response had zero object counts (return null).
     * </UL>
     * 
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public PSMerchant getMerchant(Handler handler, String merchantNumber)
		throws PaymentServerAuthorizationException,
		       PaymentServerCommunicationException {
		// A null number would otherwise return the list of all merchants.
		if (merchantNumber == null) return null;
		Vector merchants = getMerchants(handler, merchantNumber);

		// The first merchant is returned, or null when the server returned none.
		PSMerchant merchant =
			(merchants.size() == 0 ? null : (PSMerchant) merchants.firstElement());
		return merchant;
	}


	// account cache
	// keyed on merchantNumber -> cassetteName -> accountNumber
	private static Hashtable aCache = new Hashtable();
	private static Vector accountIndex = new Vector(); // keeps track of MRU


	public Enumeration getAccountKeys() {
		return aCache.keys();
	}


	public Hashtable getAccountValues(String merchantNumber) {
		return (Hashtable) aCache.get(merchantNumber);
	}


	/**  Empties the account cache.
 	 */
	public synchronized void invalidateAccountCache() {
		aCache = new Hashtable();
		accountIndex = new Vector();
	}

	
	/** Invalidates entries connected with a particular merchantNumber of all accounts across
     *   all cassettes
     *   
     * @param merchantNumber
     */
	public synchronized void invalidateAccountsInCache(String merchantNumber) {
		removeFromAccountCache(merchantNumber);
	}

	
	/**Removes a merchant's accounts from the cache.
     *   This is a private method.
     *   This does not verify data was actually there.
     *   
     * @param merchantNumber
     */
	private synchronized void removeFromAccountCache(String merchantNumber) {
		aCache.remove(merchantNumber);
		accountIndex.removeElement(merchantNumber);
	}

	
	/**Put a merchant's accounts, across all cassettes, into the cache.
     *   Will remove the least recently used merchant to make room if needed.
     *   
     * @param merchantNumber The merchant number. 
     * @param accounts The Hashtable of the merchant's accounts keyed on cassette name, or null
     *          to cache an empty Hashtable.
     */
	private synchronized void putAccountsInCache(String merchantNumber,
		                                         Hashtable accounts) {
		// The account cache holds at most 2500 merchants and evicts the merchant put longest ago.
		// The index keeps the newest at position 0.
		if (aCache.size() >= MAX_ACCOUNTS_IN_CACHE) {
			// remove least recently used
			String mNum = (String) accountIndex.lastElement();
			removeFromAccountCache(mNum);
		}
		// Null is stored as an empty table, so a cached merchant always maps to a table.
		if (accounts != null) {
			aCache.put(merchantNumber, accounts);
		} else {
			aCache.put(merchantNumber, new Hashtable());
		}
		accountIndex.removeElement(merchantNumber);
		accountIndex.insertElementAt(merchantNumber, 0);
	}

	
	/** Private method that gets the account from cache, if it is there. Else returns null.
     *   This get assumes easy access to the account through the three keys, cName, mNum, and aNum
     *     
     * @param cName The cassette name
     * @param mNum The merchant number
     * @param aNum The account number
     * @return A UIMerchantAccount object with data matching the mNum, cName, and aNum, or 
     *          null if no such information in cache.
     */
	private synchronized UIMerchantAccount getAccountFromCache(String cName, String mNum, String aNum)  {
		Hashtable cassettes = (Hashtable) aCache.get(mNum);
		if (cassettes != null) {
			Hashtable accounts = (Hashtable) cassettes.get(cName);
			if (accounts != null) {
				return (UIMerchantAccount) accounts.get(aNum);
			}
		}
		return null;
	} 

	
	
	/** Private method that gets account data from the cache.  
     *   All accounts are returned for the specified merchant number
     *   
     * @param mNum The merchant number
     * @return A Vector consisting of all UIMerchantAccount objects for the merchant, or null
     *          if the merchant is not in the cache.
     */
	private synchronized Vector getAccountsFromCache(String mNum) {
		Vector accounts = new Vector();
		Hashtable cassettes = (Hashtable) aCache.get(mNum);
		if (cassettes != null) {
			Enumeration enumeration = cassettes.elements();
			while (enumeration.hasMoreElements()) {
				Hashtable accountHashtable = (Hashtable) enumeration.nextElement();
				Enumeration enum2 = accountHashtable.elements();
				while (enum2.hasMoreElements()) {
					accounts.addElement(enum2.nextElement());
				}
			}
		} else {
			// Null means the merchant is not cached. An empty Vector means the merchant is cached
			// with no accounts.
			accounts = null;
		}
		return accounts;
	}
    
    /** Private method that gets account data from the cache.  
      *   All accounts are returned for the specified merchant number and cassette
      *   
      * @param cName The cassette name
      * @param mNum The merchant number
      * @return A Vector consisting of all UIMerchantAccount objects for the merchant for the cassette,
      *          or null if they are not in the cache.
      */
	 private synchronized Vector getAccountsFromCache(String cName, String mNum) {
	 	// This stays null unless both the merchant and this cassette are cached. A merchant that
	 	// is cached but has no accounts for the cassette therefore still causes a server query.
	 	Vector accounts = null;
	 	Hashtable cassettes = (Hashtable) aCache.get(mNum);
	 	if (cassettes != null) {
	 		Hashtable accountsHashtable = (Hashtable) cassettes.get(cName);
	 		if (accountsHashtable != null) {
	 			accounts = new Vector();
	 			Enumeration enum2 = accountsHashtable.elements();
	 			while (enum2.hasMoreElements()) {
	 				accounts.addElement(enum2.nextElement());
	 			}
	 		}
	 	}
	 	return accounts;
	}  
 // end of private from cache methods

	
	/**
     * Returns a list of accounts, taken from the cache or queried from the server,
     *  depending on which of the parameters are given.
     * @param handler The handler for this session.
     * @param cassetteName
     * @param merchantNumber
     * @param accountNumber
     * @return A Vector of UIMerchantAccount objects.
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public Vector getAccounts(Handler handler,
		                      String cassetteName,
		                      String merchantNumber,
		                      String accountNumber)
		throws PaymentServerAuthorizationException,
		       PaymentServerCommunicationException {
		UISession uiSession = handler.getUISession();
		if (uiSession.getRole().equals("psadmin") ||
			uiSession.getMerchantNumbers().contains(merchantNumber)) {
			// A cassette name or account number is only meaningful together with a merchant
			// number.
			if (merchantNumber == null &&
				(cassetteName != null || accountNumber != null)) {
				throw new UIException("Violated internal assertion - caller misused getAccounts");
			}
			// An account number requires a cassette name, because accounts are keyed merchant,
			// then cassette, then account.
			if ((merchantNumber != null &&
				cassetteName == null &&
				accountNumber != null)) {
				throw new UIException("Violated internal assertion - caller misused getAccounts2");
			}
			// This uses the same 500-merchant limit as getMerchantCassettes, because the
			// all-accounts path below builds its stubs from getMerchants(handler, null).
			if (uiSession.getRole().equals("psadmin") &&
				getMerchantCount(handler) > MAX_MERCHANTS &&
				merchantNumber == null) {
				throw new UIException("Violated internal assertion - caller misused getAccounts - too many merchants");
			}
		} else {
			throw new UIException("User is not authorized to access the Account cache!");
		}
		Vector accounts = new Vector();
		if (merchantNumber != null) { // we have a merchantNumber
			if (cassetteName != null) { // we have a merchantNumber and a cassetteName
				if (accountNumber != null) { // we have a merchantNumber, a cassetteName and an account number
					// is the account in the cache?
					UIMerchantAccount uiaccount =
						getAccountFromCache(cassetteName, merchantNumber,
						accountNumber);
					if (uiaccount != null) {
						handler.dBug.append("<p>Account " + uiaccount.getMerchantAccountNumber() + ", " +
						  uiaccount.getCassetteName() + ", " + uiaccount.getMerchantNumber() + " loaded from cache!");
						accounts.addElement(uiaccount);
					} else { // go to the server to get the account
						CALWorkItem wi =
							new CALWorkItem("QUERYACCOUNTS",
								            uiSession.getUserid(),
								            uiSession.getPassword(),
								            uiSession.getPMAuthObject());
						wi.addToParameters("MERCHANTNUMBER", merchantNumber);
						PaymentServerResponse result = handler.getResult(wi, true);
						if (result.getPrimaryRC() != 0)
							throw new UIException(result.getPrimaryRC(),
								                  result.getSecondaryRC());
						Vector accountsToPutInCache = new Vector();
						Enumeration objects = result.getObjects();
						while (objects.hasMoreElements()) {
							PSMerchantAccount account =
								(PSMerchantAccount) objects.nextElement();
							uiaccount = new UIMerchantAccount(account);
							// Every account of the merchant is cached, but only the one matching
							// both cassette and account number is returned. No match yields an
							// empty Vector.
							if (account.getCassetteName().equals(cassetteName) &&
								account.getMerchantAccountNumber().equals(accountNumber)) {
								accounts.addElement(uiaccount);
							}
							accountsToPutInCache.addElement(uiaccount);
						} // we got accounts from server, now put in cache
						Hashtable accountsKeyedOnMerchantNumber =
							buildAccountsHashtable(accountsToPutInCache);
						// A merchant with no accounts is cached as an empty table rather than left
						// out. The next lookup for that merchant then returns an empty Vector from
						// the cache instead of querying the server again.
						putAccountsInCache(merchantNumber,
							accountsKeyedOnMerchantNumber.get(merchantNumber) != null ?
						    (Hashtable) accountsKeyedOnMerchantNumber.get(merchantNumber) : null);
					} // got account from cache or we need to go to server to get it
				} else { // we have a merchantNumber and a cassetteName but no account number
					// are the accounts in cache?
					accounts = getAccountsFromCache(cassetteName, merchantNumber);
					if (accounts != null) {
						handler.dBug.append("<p>Accounts for " + cassetteName + ", " + merchantNumber + " loaded from cache!");
					} else { // go to the server to get the accounts
						CALWorkItem wi =
							new CALWorkItem("QUERYACCOUNTS",
								            uiSession.getUserid(),
								            uiSession.getPassword(),
								            uiSession.getPMAuthObject());
						wi.addToParameters("MERCHANTNUMBER", merchantNumber);
						PaymentServerResponse result = handler.getResult(wi, true);
						if (result.getPrimaryRC() != 0) {
							throw new UIException(result.getPrimaryRC(), result.getSecondaryRC());
						}
						Vector accountsToPutInCache = new Vector();
						accounts = new Vector();
						Enumeration objects = result.getObjects();
						while (objects.hasMoreElements()) {
							PSMerchantAccount account = (PSMerchantAccount) objects.nextElement();
							UIMerchantAccount uiaccount =
								new UIMerchantAccount(account);
							// The result holds only this cassette's accounts, while the cache
							// receives every account of the merchant.
							if (account.getCassetteName().equals(cassetteName)) {
								accounts.addElement(uiaccount);
							}
							accountsToPutInCache.addElement(uiaccount);
						} // we got accounts from server, now put in cache
						Hashtable ht =
							buildAccountsHashtable(accountsToPutInCache);
						// If the server returned no accounts for this merchant, the get yields
						// null and putAccountsInCache stores an empty table in its place.
						putAccountsInCache(merchantNumber,
							(Hashtable) ht.get(merchantNumber));
					} // got accounts from cache or we need to go to server to get them
				} // if accountNumber not null or accountNumber is null
			} else { // cassetteName is null but merchant is not
				// are the merchant's accounts in cache?
				accounts = getAccountsFromCache(merchantNumber);
				if (accounts != null) {
					handler.dBug.append("<p>Accounts for " + merchantNumber + " loaded from cache!");
				} else { // we need to get the merchant's accounts from the server
					CALWorkItem wi =
						new CALWorkItem("QUERYACCOUNTS",
							            uiSession.getUserid(),
							            uiSession
							            .getPassword(),
							            uiSession
							            .getPMAuthObject());
					wi.addToParameters("MERCHANTNUMBER", merchantNumber);
					PaymentServerResponse result = handler.getResult(wi, true);
					if (result.getPrimaryRC() != 0) {
						throw new UIException(result.getPrimaryRC(),
							                  result.getSecondaryRC());
					}
					Vector accountsToPutInCache = new Vector();
					accounts = new Vector();
					Enumeration objects = result.getObjects();
					while (objects.hasMoreElements()) {
						PSMerchantAccount account =
							(PSMerchantAccount) objects.nextElement();
						UIMerchantAccount uiaccount =
							new UIMerchantAccount(account);
						accounts.addElement(uiaccount);
						accountsToPutInCache.addElement(uiaccount);
					}
					// we got accounts from server, now put in cache
					Hashtable ht =
						buildAccountsHashtable(accountsToPutInCache);
					putAccountsInCache(merchantNumber,
						(Hashtable) ht.get(merchantNumber));
				}
			}
		} else { // merchantNumber is null
			// The cache counts as complete when it holds one entry per merchant, including the
			// empty stubs for merchants without accounts.
			if (aCache.size() == getMerchantCount(handler)) { // we have all of the accounts
				Enumeration enumeration = aCache.elements();
				while (enumeration.hasMoreElements()) {
					Hashtable cassettes = (Hashtable) enumeration.nextElement();
					Enumeration enum2 = cassettes.elements();
					while (enum2.hasMoreElements()) {
						Hashtable accountsHashtable = (Hashtable) enum2.nextElement();
						Enumeration enum3 = accountsHashtable.elements();
						while (enum3.hasMoreElements()) {
							accounts.addElement(enum3.nextElement());
						}
					}
				}
			} else {
				// either aCache.size() != merchantCount or aCache.size() == 0,
				// in either case we need to get some more accounts from server.
				CALWorkItem wi =
					new CALWorkItem("QUERYACCOUNTS",
						            uiSession.getUserid(),
						            uiSession.getPassword(),
						            uiSession.getPMAuthObject());
				//don't RETURNATMOST, because we want all merchants
				Vector merchants = getMerchants(handler, null);
				//create stubs in cache in case we return no rows
				Enumeration enumeration = merchants.elements();
				while (enumeration.hasMoreElements()) {
					PSMerchant merchant = (PSMerchant) enumeration.nextElement();
					// Stub entries are stored before the query, so merchants with no accounts are
					// still cached as empty. This lets aCache.size() match getMerchantCount on the
					// next call. Merchants that do have accounts are overwritten by the loop
					// further down.
					putAccountsInCache(merchant.getMerchantNumber(), new Hashtable());
				}
				// Get accounts for all merchants
				// To keep things simple, we go to server to get all accounts, rather than handle
				// the case where only some are in the cache.
				PaymentServerResponse result = handler.getResult(wi, true);
				short prc = result.getPrimaryRC();
				if (prc != 0) {
					short src = result.getSecondaryRC();
					throw new UIException(prc, src);
				}
				Enumeration e = result.getObjects();
				while (e.hasMoreElements()) {
					PSMerchantAccount psMerchantAccount =
						(PSMerchantAccount) e.nextElement();
					UIMerchantAccount uiMerchantAccount =
						new UIMerchantAccount(psMerchantAccount);
					accounts.addElement(uiMerchantAccount);
				}
				// Now put accounts obtained from server into cache
				Hashtable accountsHashtable = buildAccountsHashtable(accounts);
				Enumeration enum1 = accountsHashtable.keys();
				while (enum1.hasMoreElements()) {
					String mNum = (String) enum1.nextElement();
					Hashtable ht = (Hashtable) accountsHashtable.get(mNum);
					putAccountsInCache(mNum, ht);
				}
			} //we already have all accounts in the cache or we don't
		} //merchant wasn't null or did cache have accounts
		return accounts;
	}

	
	/** Builds a Hashtable of the given accounts keyed on merchant number, whose values are
     *  Hashtables keyed on cassette name, whose values are Hashtables keyed on account number.
     *  
     * @param accounts A Vector of UIMerchantAccount objects.
     * @return The accounts keyed on merchant number.
     */
	private Hashtable buildAccountsHashtable(Vector accounts) {
		// Result shape: merchant number, then cassette name, then account number, then
		// UIMerchantAccount. Two accounts for merchant M under cassette C give {M={C={a1, a2}}}.
		Hashtable accountsKeyedOnMerchantNumber = new Hashtable();

		Hashtable accountsKeyedOnCassetteName = null;
		Hashtable accountsKeyedOnAccountNumber = null;

		Enumeration enumeration = accounts.elements();
		//Now build the hash of hashes of hashes
		while (enumeration.hasMoreElements()) {
			UIMerchantAccount account = (UIMerchantAccount) enumeration.nextElement();
			String merchantNumber = account.getMerchantNumber();
			String cassetteName = account.getCassetteName();
			String accountNumber = account.getMerchantAccountNumber();

			// An existing merchant or cassette table is reused, so several accounts of one
			// merchant and cassette end up in the same innermost table. Putting the tables back on
			// every pass is harmless because it stores the same objects again. A repeated account
			// number replaces the earlier account.
			if (!accountsKeyedOnMerchantNumber.containsKey(merchantNumber)) {
				accountsKeyedOnCassetteName = new Hashtable(); // merchant not there
			} else {
				accountsKeyedOnCassetteName =
						(Hashtable) accountsKeyedOnMerchantNumber.get(merchantNumber);
			}
			if (!accountsKeyedOnCassetteName.containsKey(cassetteName)) {
				accountsKeyedOnAccountNumber = new Hashtable(); // merchant/cassette not there
			} else {
				accountsKeyedOnAccountNumber =
						(Hashtable) accountsKeyedOnCassetteName.get(cassetteName);
			}

			accountsKeyedOnAccountNumber.put(accountNumber, account);
			accountsKeyedOnCassetteName.put(cassetteName,
					accountsKeyedOnAccountNumber);
			accountsKeyedOnMerchantNumber.put(merchantNumber,
					accountsKeyedOnCassetteName);
		}
		return accountsKeyedOnMerchantNumber;
	}

	
	/** Returning a single UIMerchantAccount retrieved through caching, or the server.
     *   Returns null when all parameters are null; otherwise the work is done by getAccounts.
     *   
     * @param handler The handler for this session.
     * @param cassetteName 
     * @param merchantNumber
     * @param accountNumber
     * @return The first UIMerchantAccount found, or null.
     * @throws PaymentServerAuthorizationException
     * @throws PaymentServerCommunicationException
     */
	public UIMerchantAccount getAccount(Handler handler,
		                                String cassetteName,
		                                String merchantNumber,
		                                String accountNumber)
		throws PaymentServerAuthorizationException,
		       PaymentServerCommunicationException {
		// If all three keys are null, null is returned without the authorization check. A partial
		// set of nulls is still checked by getAccounts.
		if (cassetteName == null && merchantNumber == null &&
			accountNumber == null)
			return null;
		Vector accounts =
			getAccounts(handler, cassetteName, merchantNumber, accountNumber);
		// The first account of whatever getAccounts returns is used. With only a merchant number,
		// that is an arbitrary account of the merchant.
		UIMerchantAccount account =
			(accounts.size() == 0 ?
			 null :
			 (UIMerchantAccount) accounts.firstElement());
		return account;
	}

}
