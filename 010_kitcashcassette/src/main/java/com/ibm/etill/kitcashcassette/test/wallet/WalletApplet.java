/*
 * Applet that hosts the payment wallet. It reads the payment parameters, builds a log area and
 * opens a Wallet window for the order, unless that order is already recorded as completed. The
 * Wallet calls back log, addToCompletedOrders and showPage. showPage sends the browser to the
 * success, cancel or failure URL.
 */
package com.ibm.etill.kitcashcassette.test.wallet;

import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.net.URL;
import java.util.Vector;

public class WalletApplet extends Applet
{
    /**
     * These codes also serve as indexes into url, which init fills.
     */
    public static final int SUCCESS=0;
    public static final int CANCEL=1;
    public static final int FAILURE=2;

    /**
     * Static, so the record outlives one applet instance in the same class loader, such as after a
     * page reload.
     */
    private static Vector completedOrders=new Vector();    // list of already done orders
    private Wallet wallet; // the main window with all that
    private static KitCashDriver driver;
    private TextArea logarea;
    private String[] url;

    public WalletApplet()
    {
        // The card driver is also static and is created only by the first instance. Its balance
        // therefore carries over to later instances.
        if (driver==null) {
            // card with $10.00
            driver = new KitCashDriver(1000);
        }
    } 

    void addToCompletedOrders(String orderNumber) {
        completedOrders.addElement(orderNumber);
    }

    public String getAppletInfo()
    {
        return KitCashDriver.text("t01",null);
    }
    
    public String[][] getParameterInfo()
    {
        String [][] info =  
            {
                { "amount",  "int", "amount of money to pay"},
                { "merchant",  "String", "name of merchant to pay"},
                { "ordernumber",  "String", "unique number assigned by merchant"},
                { "merchantport",  "int", "port number of merchant's payment cassette"},
                { "merchanthost",  "hostname", "host name of merchant's payment cassette"},
                { "successurl", "URL", "URL of the web page to move to if the payment is successful"},
                { "cancelurl", "URL", "URL of the web page to move to if the payment is cancelled"},
                { "failureurl", "URL", "URL of the web page to move to if the payment fails"},
            };
        return info;
    }               
    
    public void init()
    {

        setLayout(new BorderLayout());
        setBackground(Color.white);

        Panel p = new Panel();
        p.setLayout(new GridLayout(1,2));

        Label l = new Label(KitCashDriver.text("t25"),Label.LEFT);
        l.setFont(new Font("Helvetica", Font.BOLD, 12));
        p.add(l);

        l = new Label(KitCashDriver.text("t26"),Label.RIGHT);
        l.setFont(new Font("Helvetica", Font.BOLD, 12));
        p.add(l);

        add("North",p);

        logarea = new TextArea("",20,80);
        logarea.setFont(new Font("Courier", Font.PLAIN, 10));

        add("Center",logarea);

        String orderNumber;
        int amount;
        String merchant;
        int port;
        String host;

        // parseInt throws NumberFormatException if the parameter is missing or not a number, and
        // init ends before any wallet opens. The amount is in cents: Wallet shows 1250 as $12.50.
        amount = Integer.parseInt(getParameter("amount"));
        merchant = getParameter("merchant");
        orderNumber = getParameter("ordernumber");

        port = Integer.parseInt(getParameter("merchantport"));
        host = getParameter("merchanthost");

        url = new String[3];
        url[SUCCESS] = getParameter("successurl");
        url[CANCEL] = getParameter("cancelurl");
        url[FAILURE] = getParameter("failureurl");

        // Vector.contains compares with equals, so an order number already recorded opens no new
        // wallet window.
        if (!completedOrders.contains(orderNumber)) {
            wallet = new Wallet(driver,amount,merchant,orderNumber,host,port,this);
        }
    }

    public void log(String s) {
        // logarea is created in init, so log works only after init has run.
        logarea.append("  "+s+"\n");
    }

    // code must be either SUCCESS, CANCEL or FAILURE
    public void showPage(int code) {
        // A missing or malformed URL throws here; the error is logged with e01 and the page stays.
        try {
            URL u = new URL(url[code]);
            // "_self" replaces the page that holds the applet.
            getAppletContext().showDocument(u,"_self");
        } catch (Exception e) {
            log(KitCashDriver.text("e01",new String[]{url[code]}));
        }
    }
}
