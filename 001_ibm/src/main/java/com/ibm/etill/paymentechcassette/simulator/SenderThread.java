/*
 * Delivers delayed simulator responses from a Vector shared with whatever code queues ResponseInfo
 * entries. The run loop blocks on that vector until it holds an entry, finds the entry with the
 * earliest service time, and waits on the vector's monitor until that time arrives. The chosen
 * entry is then sent or its socket closed outside the lock, and removed from the vector. Producers
 * must call notify on the same vector after adding, or the empty-vector wait never ends.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/*
 * Waits on vector for labeled instances and its send time.
 * Delay response in case there is a need.
 *
 */
public class SenderThread extends Thread {

	private Vector vResponseInfo;

	/*
	*	Constructor storing reference to the shared response info vector
	*/
	public SenderThread(ThreadGroup threadGroup, String threadName, Vector v) {
		super(threadGroup, threadName);
		vResponseInfo = v;
	}

	public void run() {
		System.out.println(Thread.currentThread().getName() +
				": Sender thread starting");

		// Loops forever; nothing ends this thread.
		while(true) {
			ResponseInfo soonestElement = null;
			long soonestTime = Long.MAX_VALUE;
			boolean sendResponse = false;

			debugOutput("Synchronizing ready to wait on response info elements");
			synchronized (vResponseInfo) {
				debugOutput("Waiting for responses to show up in vector");
				// Rechecked in a loop because an interrupt or spurious wakeup can return from wait
				// while the vector is still empty.
				while (vResponseInfo.size() == 0) {
					try {
						vResponseInfo.wait();
					} catch (InterruptedException e) {
						debugOutput("Waiting has been interrupted: " + e);
					}
				}
				debugOutput("Sender thread awake w/ " + vResponseInfo.size() +
						" responses in vector");

				Enumeration enumVector = vResponseInfo.elements();
				while (enumVector.hasMoreElements()) {
					ResponseInfo ri = (ResponseInfo) enumVector.nextElement();
					// Strict comparison means that among equal timestamps the first one enumerated
					// wins.
					if (soonestTime > ri.getTimestampToService()) {
						soonestElement = ri;
						soonestTime = ri.getTimestampToService();
					}
				}
				debugOutput("Soonest element is " + soonestTime +
						".  Now is " + System.currentTimeMillis());
				long timeNow = System.currentTimeMillis();
				if (timeNow < soonestTime) {
					try {
						// A timed wait releases the lock, so a producer's notify can end it early;
						// e.g. soonest is 5000 ms away and a notify comes at 1000 ms, nothing is
						// sent and the vector is rescanned, letting a newer, sooner entry win.
						vResponseInfo.wait((soonestTime - timeNow));
					} catch (InterruptedException e) {
						debugOutput("Waiting has been interrupted: " + e);
					}
					if (System.currentTimeMillis() >= soonestTime) {
						sendResponse = true;
					}
				} else {
					sendResponse = true;
				}
			}

			// Send the soonest response.
			if (sendResponse)
				sendResponse(soonestElement);

			debugOutput("bottom of do forever loop");
		}

	}

	private void sendResponse(ResponseInfo ri) {
		TypicalClientSocket tsocket = ri.getResponseSocket();
		// A dropped connection writes nothing; the socket is only closed.
		if ( ri.shouldWeDropConnectionAtServiceTime() ) {
			output("Closing socket connection per simulator settings.");
			// A dropped connection is removed from the vector here as well.
			tsocket.close();
			vResponseInfo.removeElement(ri);
		} else {
			try {
				byte[] ba = ri.getResponseBytes();
				// Strip the parity bit for debug display.
				byte[] baWithoutParity = new byte[ba.length];
				// Clearing the high bit, e.g. 0x8D becomes 0x0D, affects only the debug copy; ba
				// is written unchanged.
				for (int i = 0 ; i < ba.length ; i++) {
					baWithoutParity[i] = (byte)(ba[i] & 0x7F);
				}
				if (ri.isAuth()) {
					output("<-- Auth response");
				} else {
					output("<-- RFR response");
				}
				debugOutput("Sending " + (ri.isAuth() ? "auth" : "rfr") +
						" response bytes: ");
				if (PaymentechSimulator.debug()) {
					debugOutput(new ByteArray(baWithoutParity).toString());
				}
				tsocket.write(ba);
				tsocket.flush();
				debugOutput("Sent response");
			} catch (IOException e) {
				output("Caught exception sending response: " + e);
			}
			// Removed even after an IOException, so a failed send is not retried.
			vResponseInfo.removeElement(ri);
			debugOutput("done removing element");
		}	
	}

	private void output(String string) {
		if (!PaymentechSimulator.quiet()) {
			System.out.println(Thread.currentThread().getName() + ": " + string);
		}
	}

	/**
	 * Debug text also passes through output, so quiet mode suppresses it too.
	 */
	private void debugOutput(String string) {
		if (PaymentechSimulator.debug()) {
			output(string);
		}
	}

}
