/*
 * Its balance changes after construction only through the synchronized credit and debit that
 * KitCashTransaction calls. Its static text helpers give localized strings from the KitCashCard
 * resource bundle to the message and exception classes.
 */
package com.ibm.etill.kitcashcassette.test.card;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;

/**
 *  This is not a real smart card, but a driver simulator holding a
 *  random card number and a balance.
 */
public class KitCashDriver {

	private byte[] cardNumber;
	private int balance = 0;
	private static ResourceBundle resources;

	public KitCashDriver() {
		this(0);
	}

	public KitCashDriver(int balance) {
		this.balance = balance;
		// The random value lies in [100, 1000), so its string form starts with three digits. For
		// example, 537.2… gives '5', '3' and '7' as bytes 0–2, the bytes the transaction sends.
		double random =
			100 + 900
				* (new Random(System.currentTimeMillis())).nextDouble();
		this.cardNumber = String.valueOf(random).getBytes();
	}

	synchronized void credit(int amount) {
		this.balance += amount;
	}

	synchronized void debit(int amount) {
		this.balance -= amount;
	}

	public synchronized int getBalance() {
		return balance;
	}

	public byte getCardNumber(int i) {
		return cardNumber[i];
	}

	private static ResourceBundle getResources() {
		String bundleName =
			"com.ibm.etill.kitcashcassette.test.card.KitCashCard";
		// The bundle is loaded once and cached; if it is missing, that surfaces as an unchecked
		// RuntimeException.
		if (resources == null) {
			try {
				resources =
					ResourceBundle.getBundle(
						bundleName);
			} catch (MissingResourceException ex) {
				throw new RuntimeException(ex.getMessage());
			}
		}
		return resources;
	}

	public KitCashTransaction init() {
		return new KitCashTransaction(this);
	}

	public static String text(String id) {
		return text(id, null);
	}

	public static String text(String id, String[] args) {
		return MessageFormat.format(
			getResources().getString(id),
			args);
	}

}
