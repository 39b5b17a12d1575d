package netverify.remote.server;

import java.math.BigDecimal;
import java.net.URI;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import netverify.remote.util.RemoteEngine;

/**
 * Stand-in for the card-processing engine that netverify.remote.client reaches: a small engine
 * served over Java RMI at rmi://host:port/name. It keeps, per clerk (the merchant's engine id), the
 * transactions it is given, keyed by their comment (order and transaction number), and answers
 * from them: Book (authorize; a card failing the Luhn or expiry check, or over the card limit, is
 * declined), Ship (capture of a booking), Void, Credit (up to what was shipped on the order),
 * CreditVoid and Settle.
 * Run: java netverify.remote.server.CardEngine rmi://localhost:1099/CardEngine 5000.00 user:password ...
 */
public class CardEngine implements RemoteEngine {

    private static final String APPROVED = "Approved";
    private static final String DECLINED = "Declined";

    /** One transaction held by the engine. */
    private static final class Held {
        String type, account, approval, order;
        BigDecimal amount, shipped;
        boolean voided, settled;
    }

    private final Hashtable users;
    private final BigDecimal cardLimit;
    private final Hashtable sessions = new Hashtable();
    private final Hashtable clerks = new Hashtable();   // clerk -> (comment -> Held)
    private int sequence = 0;
    private Registry registry;

    public CardEngine(Hashtable users, BigDecimal cardLimit) {
        this.users = users;
        this.cardLimit = cardLimit;
    }

    /** Starts an engine serving the given RMI URL on this machine. */
    public static CardEngine start(String url, BigDecimal cardLimit, Hashtable users) throws Exception {
        URI uri = new URI(url);
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", uri.getHost());
        }
        CardEngine engine = new CardEngine(users, cardLimit);
        engine.registry = LocateRegistry.createRegistry(uri.getPort());
        engine.registry.rebind(uri.getPath().substring(1), UnicastRemoteObject.exportObject(engine, 0));
        return engine;
    }

    /** Stops serving; clients then get RemoteExceptions. */
    public void stop() throws Exception {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: CardEngine <rmi://host:port/name> <card limit> <user:password>...");
            System.exit(1);
        }
        Hashtable users = new Hashtable();
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        start(args[0], new BigDecimal(args[1]), users);
        System.out.println("CardEngine serving " + args[0]);
        // serve until the process is stopped
        Thread.sleep(Long.MAX_VALUE);
    }

    public synchronized String logon(String user, String password) {
        if (user == null || password == null || !password.equals(users.get(user))) {
            return null;
        }
        String session = user + "#" + (++sequence);
        sessions.put(session, user);
        return session;
    }

    public synchronized Hashtable execute(String session, Hashtable request) throws RemoteException {
        if (session == null || !sessions.containsKey(session)) {
            throw new RemoteException("Session " + session + " is not logged on");
        }
        String type = (String) request.get("TransactionType");
        String clerk = (String) request.get("Clerk");
        if (type == null || clerk == null) {
            return declined("Missing transaction type or clerk");
        }
        Hashtable held = (Hashtable) clerks.get(clerk);
        if (held == null) {
            held = new Hashtable();
            clerks.put(clerk, held);
        }
        if (type.equals("Settle")) {
            return settle(held);
        }
        String comment = (String) request.get("Comment");
        String account = (String) request.get("Account");
        BigDecimal amount = parseAmount((String) request.get("Amount"));
        if (comment == null || account == null || amount == null || amount.signum() <= 0) {
            return declined("Missing or invalid comment, account or amount");
        }
        // payments and credits are held apart: payment 1 and credit 1 of an order share a comment
        boolean onCredit = type.startsWith("Credit");
        String key = (onCredit ? "C" : "P") + comment;
        Held h = (Held) held.get(key);
        if (type.equals("Book") || type.equals("Credit")) {
            String reason = checkCard(account, (String) request.get("Expiry"));
            if (reason != null) {
                return declined(reason);
            }
            if (h != null && !h.voided && h.approval != null) {
                return declined("Duplicate transaction " + comment);
            }
            if (type.equals("Book") && booked(account).add(amount).compareTo(cardLimit) > 0) {
                return declined("Over limit");
            }
            String order = comment.indexOf(':') > 0 ? comment.substring(0, comment.lastIndexOf(':')) : comment;
            if (type.equals("Credit") && sumOf(held, order, account, "Credit").add(amount)
                    .compareTo(sumOf(held, order, account, "Book")) > 0) {
                return declined("Credit exceeds the amount shipped on the order");
            }
            h = new Held();
            h.type = type;
            h.account = account;
            h.amount = amount;
            h.order = order;
            h.approval = String.valueOf(100000 + (++sequence));
            held.put(key, h);
            return approved(h.approval);
        }
        if (!type.equals("Ship") && !type.equals("Void") && !type.equals("CreditVoid")) {
            return declined("Unknown transaction type " + type);
        }
        if (h == null || h.voided || !h.account.equals(account)) {
            return declined("No approved transaction " + comment + " for this card");
        }
        if (!h.approval.equals(request.get("ApprovalCode"))) {
            return declined("Approval code does not match");
        }
        if (h.settled) {
            return declined("Transaction " + comment + " is already settled");
        }
        if (type.equals("Ship")) {
            if (h.shipped != null) {
                return declined("Transaction " + comment + " is already shipped");
            }
            if (amount.compareTo(h.amount) > 0) {
                return declined("Amount exceeds the approved amount");
            }
            h.shipped = amount;
        } else {
            h.voided = true;
        }
        return approved(h.approval);
    }

    /** Marks the clerk's shipped payments and credits settled. */
    private Hashtable settle(Hashtable held) {
        int count = 0;
        for (Enumeration e = held.elements(); e.hasMoreElements();) {
            Held h = (Held) e.nextElement();
            if (!h.voided && !h.settled && (h.shipped != null || h.type.equals("Credit"))) {
                h.settled = true;
                count++;
            }
        }
        Hashtable answer = approved(String.valueOf(100000 + (++sequence)));
        answer.put("Count", String.valueOf(count));
        return answer;
    }

    /** Amount held on a card by its bookings not voided, over all clerks. */
    private BigDecimal booked(String account) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Enumeration c = clerks.elements(); c.hasMoreElements();) {
            for (Enumeration e = ((Hashtable) c.nextElement()).elements(); e.hasMoreElements();) {
                Held h = (Held) e.nextElement();
                if (h.type.equals("Book") && !h.voided && h.account.equals(account)) {
                    sum = sum.add(h.shipped != null ? h.shipped : h.amount);
                }
            }
        }
        return sum;
    }

    /** Sum, for an order and card, of the credits (type Credit) or of the shipped bookings (type Book). */
    private static BigDecimal sumOf(Hashtable held, String order, String account, String type) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Enumeration e = held.elements(); e.hasMoreElements();) {
            Held h = (Held) e.nextElement();
            if (h.type.equals(type) && !h.voided && h.order.equals(order) && h.account.equals(account)) {
                sum = sum.add(type.equals("Credit") ? h.amount : (h.shipped != null ? h.shipped : BigDecimal.ZERO));
            }
        }
        return sum;
    }

    /** Null if the card number passes the Luhn check and the expiry (YYMM) is valid and not past. */
    static String checkCard(String account, String expiry) {
        if (!account.matches("\\d{12,19}")) {
            return "Invalid card number";
        }
        int sum = 0;
        for (int i = account.length() - 1, twice = 0; i >= 0; i--, twice ^= 1) {
            int d = (account.charAt(i) - '0') << twice;
            sum += d > 9 ? d - 9 : d;
        }
        if (sum % 10 != 0) {
            return "Invalid card number";
        }
        if (expiry == null || !expiry.matches("\\d\\d(0[1-9]|1[0-2])")) {
            return "Invalid expiry date";
        }
        Calendar now = Calendar.getInstance();
        int today = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
        return Integer.parseInt(expiry) < today ? "Card expired" : null;
    }

    /** Reads a formatted amount ("1,234.56", "1.234,56", "100"); null if it is not one. */
    static BigDecimal parseAmount(String text) {
        if (text == null) {
            return null;
        }
        String s = text.replace(" ", "").replace("\u00a0", "").replace("'", "");
        int last = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
        boolean decimal = last >= 0 && (s.length() - last - 1 != 3 || (s.indexOf('.') >= 0 && s.indexOf(',') >= 0));
        String digits = decimal ? s.substring(0, last).replace(".", "").replace(",", "") + "." + s.substring(last + 1)
                                : s.replace(".", "").replace(",", "");
        try {
            return new BigDecimal(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Hashtable approved(String approval) {
        Hashtable answer = new Hashtable();
        answer.put("TransactionStatus", APPROVED);
        answer.put("ApprovalCode", approval);
        return answer;
    }

    private static Hashtable declined(String reason) {
        Hashtable answer = new Hashtable();
        answer.put("TransactionStatus", DECLINED);
        answer.put("DeclineReason", reason);
        return answer;
    }
}
