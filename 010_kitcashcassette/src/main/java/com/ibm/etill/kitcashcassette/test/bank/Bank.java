/*
 * Runs a simulated bank in a window that listens on a TCP port and takes in a transfer over
 * several connections, each carrying one wrapped KitCashMessage. The constructor builds the window
 * and then starts a thread on run(), which opens a ServerSocket and loops forever. The first
 * message of a transfer starts a new KitCashTransaction on the bank card, and later messages go to
 * that same transaction. Each reply is written back before the connection is closed. currentState
 * and transaction carry the transfer from one connection to the next.
 */
package com.ibm.etill.kitcashcassette.test.bank;

import com.ibm.etill.kitcashcassette.KitCashMessageWrapper;
import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;
import com.ibm.etill.kitcashcassette.test.card.KitCashTransaction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Bank extends Frame implements Runnable {
	
	/**
	 * The values of currentState: START_RECEIVE means the next connection opens a new transfer,
	 * and RECEIVE_IN_PROGRESS means it continues the one held in transaction.
	 */
	private static final int START_RECEIVE = 0;
	private static final int RECEIVE_IN_PROGRESS = 1;

	private int currentState = START_RECEIVE;

	private Label l;
	private Label labelBalance;
	private Label balance;
	private TextArea ta;
	private KitCashDriver bankCard;
	/**
	 * Holds the transaction of the current transfer across connections; it is replaced only when a
	 * new transfer starts.
	 */
	private KitCashTransaction transaction;
	private boolean done = false;
	private int bankPort;
	private ServerSocket socket = null;
	private Thread runner = null;

	/**
	 * The window is built and shown before the listener thread starts, so setMessage and
	 * setBalance find their labels already in place.
	 */
	public Bank(KitCashDriver bankCard, int bankPort) {
		super("KitCash Bank (port "+bankPort+")");
		this.bankPort = bankPort;
		this.bankCard = bankCard;
		init();
		runner = new Thread(this);
		runner.start();
	}

	private void init() {
		BorderLayout layout = new BorderLayout();
		setLayout(layout);
		Dimension screendim =
			Toolkit.getDefaultToolkit().getScreenSize();
		// Centres a 200x123 frame on the screen; the later pack() resizes the frame to its
		// preferred size and keeps this location.
		int f_width = 200, f_height = 123;
		int xpos = (screendim.width - f_width) / 2;
		int ypos = (screendim.height - f_height) / 2;
		setBounds(xpos, ypos, f_width, f_height);
		setBackground(new Color(0xC0C0C0));
		Panel p = new Panel();
		p.setLayout(new BorderLayout());
		l = new Label("", Label.CENTER);
		l.setForeground(Color.blue);
		p.add("North", l);
		Panel p2 = new Panel();
		p2.setLayout(new GridLayout(1, 2));
		labelBalance = new Label("", Label.RIGHT);
		p2.add(labelBalance);
		balance = new Label("", Label.LEFT);
		p2.add(balance);
		p.add("South", p2);
		add("North", p);
		ta = new TextArea();
		add("Center", ta);
		setMessage("Waiting for incoming payment...");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				System.exit(0);
			}
		});
		pack();
		setVisible(true);
	}

	public static void main(String[] args) {
		// The port comes from the first argument when one is given, otherwise 47820. The bank card
		// starts with 500000, which pretty shows as $5000.00.
		int defaultPort = 47820;
		if(args.length>0) {
			defaultPort = Integer.parseInt(args[0]);
		}
		KitCashDriver bankCard = new KitCashDriver(500000);
		Bank bank = new Bank(bankCard, defaultPort);
		System.out.println("KitCash bank started successfully.");
	}

	/**
	 * Formats cents as dollars. 12345 gives "$123." and then 45, so "$123.45"; 5 gives "$0." and
	 * then "05", so "$0.05"; 100 gives "$1." and then "00".
	 */
	private static String pretty(int amout) {
		String ok = "$";
		if (amout < 100) {
			ok = ok + "0.";
		} else {
			ok = ok + (amout / 100) + ".";
			amout = (amout % 100);
		}
		if (amout < 10) {
			ok = ok + "0" + amout;
		} else {
			ok = ok + amout;
		}
		return ok;
	}

	public void run() {
		try {
			// If the port cannot be bound, the whole program ends with status 1.
			socket = new ServerSocket(this.bankPort);
		} catch (IOException e) {
			System.out.println("Couldn't open server socket");
			System.exit(1);
		}
		while (true) {
			Socket cSocket = null;
			try {
				// The balance is refreshed before each accept, so the window shows it while idle.
				setBalance(bankCard.getBalance());
				cSocket = socket.accept();
				DataInputStream dataIn =
					new DataInputStream(cSocket.getInputStream());
				DataOutputStream dataOut =
					new DataOutputStream(cSocket.getOutputStream());
				KitCashMessage resp = null;
				KitCashMessage msg = null;
				// For a new transfer, receive sets the transaction to expect AUTH_REQ for the
				// wrapper's amount. Its own STOP message is discarded, and the incoming message
				// then goes through processMsg.
				if (currentState == START_RECEIVE) {
					KitCashMessageWrapper wrapper =
						(KitCashMessageWrapper) KitCashMessageWrapper
							.readMessage(dataIn);
					msg = wrapper.getContents();
					setMessage("Instructing wallet to receive " + pretty(wrapper.getAmount()) + " for account " + wrapper.getSenderID());
					setMessage("Processing request [" + msg + "]");
					transaction = bankCard.init();
					transaction.receive(wrapper.getAmount());
					resp = transaction.processMsg(msg);
				} else {
					KitCashMessageWrapper wrapper =
						(KitCashMessageWrapper) KitCashMessageWrapper
							.readMessage(dataIn);
					msg = wrapper.getContents();
					setMessage("Processing request [" + msg + "]");
					resp = transaction.processMsg(msg);
				}
				setMessage("Sending response [" + resp + "]");
				(new KitCashMessageWrapper("Wallet", null, resp)).writeMessage(dataOut);
				// A STOP reply ends the transfer and shows the new balance; a CONTINUE reply keeps
				// the transaction for the next connection.
				if ((resp != null) && (resp.isComplete())) {
					setBalance(bankCard.getBalance());
					setMessage("Transfer complete!\n");
					setMessage("Waiting for incoming payment...");
					currentState = START_RECEIVE;
				} else if ((resp != null) && (resp.toBeForwarded())) {
					currentState = RECEIVE_IN_PROGRESS;
				} else {
					// Any other reply is turned into an exception, so the catch below resets the
					// state and reports the error.
					throw new KitCashException();
				}
			} catch (Exception e) {
				setMessage("Payment error!");
				currentState = START_RECEIVE;
				e.printStackTrace();
			} finally {
				// Each connection carries exactly one message, so the client socket is closed
				// whatever happened, and errors on close are ignored.
				try {
					if (cSocket != null) {
						cSocket.close();
					}
				} catch (IOException closeException) {
				}
			}
		}
	}

	private void setBalance(int i) {
		labelBalance.setText("Balance: ");
		balance.setText(pretty(i));
	}

	/**
	 * Shows msg in the top label and also appends it to the log area.
	 */
	private void setMessage(String msg) {
		l.setText(msg);
		ta.append(msg + "\n");
	}

}
