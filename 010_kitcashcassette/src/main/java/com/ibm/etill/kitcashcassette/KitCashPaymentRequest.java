/*
 * Turns a payment arriving on a framework connection into a ProtocolRequest. The constructor reads
 * one KitCashMessageWrapper from the connection. The getters map the wrapper's fields to payment
 * terms: receiver as merchant number, senderID as order number, contents as message. If the read
 * fails, the error is logged and wrapper stays null, so the null-guarded getters return null.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.cassette.ProtocolRequest;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;

import java.io.IOException;

public class KitCashPaymentRequest extends ProtocolRequest {

/**
 * Null if the read in the constructor failed. getAmount dereferences it without a check, so it
 * needs a successful read first.
 */
KitCashMessageWrapper wrapper;

public KitCashPaymentRequest(ETillConnection connection)
{
	super(1, connection, Admin.getCassetteAdminObject(

KitCashCassette.TRACEID).getCassette());
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPaymentRequest.KitCashPaymentRequest");
	try {
		// The cast expects connection.read to return a KitCashMessageWrapper; any other object
		// causes a ClassCastException.
		wrapper = (KitCashMessageWrapper) connection.read();
		if (Trace.isAnyoneTracing())
			Trace.traceDebug(KitCashCassette.TRACEID, "createProtocolRequest() = "+wrapper);
	} catch (IOException ioe) {
		// The IOException is only logged, so construction still completes with a null wrapper.
		ErrorLog.logError(KitCashCassette.TRACEID, "0051", ioe);
	}
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPaymentRequest.KitCashPaymentRequest");
}

public int getAmount() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPaymentRequest.getAmount");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPaymentRequest.getAmount");
	return wrapper.getAmount();
}

public java.lang.String getMerchantNumber() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPaymentRequest.getMerchantNumber");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPaymentRequest.getMerchantNumber");
	if (wrapper == null)
		return null;
	return wrapper.getReceiver();
}

public KitCashMessage getMessage() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPaymentRequest.getMessage");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPaymentRequest.getMessage");
	if (wrapper == null) {
			return null;
	}
	return wrapper.getContents();
}

public java.lang.String getOrderNumber() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPaymentRequest.getOrderNumber");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPaymentRequest.getOrderNumber");
	if (wrapper == null)
		return null;
	return wrapper.getSenderID();
}

public String toString() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPaymentRequest.toString");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPaymentRequest.toString");
	// Built from the guarded getters, so a failed read yields "KitCashRequest[null/null/null]".
	String toStringStr = "KitCashRequest[" + getMerchantNumber() + "/" + getOrderNumber() + "/" + getMessage() + "]";
	return toStringStr;
}
}
