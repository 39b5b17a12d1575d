/*
 * Reads one batch-total element into integer and string properties and keys it by currency
 * together with amountExp10. A batch can therefore hold separate totals for the same currency at
 * different scales. The amount getters return the raw Integer as parsed, and callers apply the
 * exponent themselves.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Hashtable;

/**
 * The totals of a batch for one currency: number and amount of the payments and of the credits.
 * Amounts are scaled by the power of ten in amountExp10.
 */
public class PSBatchTotal extends PSObject {

	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSBatchTotal(Element xmlBatchTotal) {
		objectName = "PSBatchTotal";
		setProperty(xmlBatchTotal, "amountExp10", TYPE_INTEGER);
		setProperty(xmlBatchTotal, "currency");
		setProperty(xmlBatchTotal, "numberOfPayments", TYPE_INTEGER);
		setProperty(xmlBatchTotal, "paymentAmount", TYPE_INTEGER);
		setProperty(xmlBatchTotal, "numberOfCredits", TYPE_INTEGER);
		setProperty(xmlBatchTotal, "creditAmount", TYPE_INTEGER);

		// A missing amountExp10 yields a null key part instead of a NullPointerException from
		// toString.
		Integer amountExp10 = getAmountExp10();
		objectKey = new PSObjectKey(getCurrency(), amountExp10 == null ? null : amountExp10.toString());
	}

	protected static Hashtable processCollection(Element element) {
		return PSObject.processCollection(element, "PSBatchTotal");
	}

	public String getCurrency() {
		return (String)getPropertyValue("currency");
	}

	public Integer getAmountExp10() {
		return (Integer)getPropertyValue("amountExp10");
	}

	public Integer getNumberOfPayments() {
		return (Integer)getPropertyValue("numberOfPayments");
	}

	/**
	 * Returns the paymentAmount property unchanged, not rescaled by amountExp10.
	 */
	public Integer getTotalPaymentAmount() {
		return (Integer)getPropertyValue("paymentAmount");
	}

	public Integer getNumberOfCredits() {
		return (Integer)getPropertyValue("numberOfCredits");
	}

	public Integer getTotalCreditAmount() {
		return (Integer)getPropertyValue("creditAmount");
	}
}
