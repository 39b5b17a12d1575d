package com.ibm.etill.kitcashcassette.test.wallet;

import com.ibm.etill.kitcashcassette.KitCashMessageWrapper;
import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;
import com.ibm.etill.kitcashcassette.test.card.KitCashTransaction;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * Payment window for one order. Continue first starts the payment thread. Once paymentDone is set,
 * Continue leaves for nextPage and closes the window.
 */
class Wallet extends Frame
    implements ActionListener, Runnable
{
    // used to wait for the runner if the user shuts down the window
    private Thread runner;
    
    // message
    private Label label;

    // balance
    private Label balanceLabel;
    private Label balanceAmount;

    // button to press to continue
    private Button continueButton;

    private final static int WIDTH = 50;
    private boolean paymentDone = false;
    private KitCashDriver driver;
    private int amount;
    private String merchantName;
    private String orderNumber;
    private String host;
    private int port;
    private WalletApplet applet;
    private int nextPage;

    public Wallet(KitCashDriver driver,
                  int amount,
                  String merchantName,
                  String orderNumber,
                  String host,
                  int port,
                  WalletApplet applet)
    {
        this.host = host;
        this.port = port;
        this.amount = amount;
        this.merchantName = merchantName;
        this.orderNumber = orderNumber;
        this.applet = applet;
        this.driver = driver;

        // create user interface
        init();

        // closing the window goes through closeWindow()
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });
        
        // Draws the opening of the text sequence diagram in the applet log. The column offsets
        // (49, 45, 30) line up with the arrows logged later in run().
        log(KitCashDriver.text("t27"));
        log(pad('-',49)+">");
        log(pad(' ',45)+"-----");
        log(pad(' ',30)+"ReceivePayment |");
        log(pad(' ',45)+"---->");
    }

    public void actionPerformed(ActionEvent e) {
        // Before completion, a press starts a new payment thread. The button is disabled so that a
        // second thread cannot start.
        if (!paymentDone) {
            // disable the button until the payment is done
            continueButton.setEnabled(false);
            runner = new Thread(this);
            runner.start();
        } else {
            if (applet!=null) {
                // Only successful or failed completions reach here. The order is recorded so that
                // reloading the applet does not open another wallet for it.
                applet.addToCompletedOrders(orderNumber);
                // move to the next page
                applet.showPage(nextPage);
            } else {
                System.out.println("Moved to "+nextPage+" page!");
            }

            dispose();
        }
    }   

    /* 
     * a WindowEvent from the windows System Menu will be
     * routed to windowClosing(), which in turn calls
     * closeWindow().   The window will be closed
     * and none of the threads it may be running should
     * be left active.
     */
    final void closeWindow() {
        stop();     // call our stop() method

        // if the payment is not done, change the page to "cancel".
        if (!paymentDone) {
            // Closing before any result always means cancel. A finished payment keeps the SUCCESS
            // or FAILURE page that run() set.
            nextPage = WalletApplet.CANCEL;
        } else if (applet!=null) {
            // a finished order is recorded so that reloading does not open another wallet for it
            applet.addToCompletedOrders(orderNumber);
        }

        if (applet!=null) {
            // move to the next page
            applet.showPage(nextPage);
        } else {
            System.out.println("Moved to "+nextPage+" page!");
        }

        dispose();
    }

    private void init() {

        setTitle(KitCashDriver.text("t05",new String[]{pretty(amount)}));
        setLayout(new BorderLayout());
        
        // Display right of center, vertically centered on the screen
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // A 200x123 window placed three quarters of the way across the free width and centred
        // vertically. setBounds runs before pack(), which then resizes the window to its preferred
        // size.
        setBounds(3*(dim.width-200)/4,(dim.height-123)/2,200,123);

        setBackground(new Color(0xc0c0c0));

        
        //  Panel Top North
        // -----------------
        label = new Label(KitCashDriver.text("t06"),Label.CENTER);
        label.setForeground(Color.blue);
        add("North",label);
        
        
        //  Panel Center
        // --------------
        Panel p = new Panel();
        p.setLayout(new GridLayout(1,2));
        balanceLabel = new Label("",Label.RIGHT);
        p.add(balanceLabel);
        balanceAmount = new Label("",Label.LEFT);
        p.add(balanceAmount);
        add("Center",p);
        
        
        //  Panel South
        // -------------
        p = new Panel();
        p.setLayout(new FlowLayout());
        // Continue button
        continueButton = new Button(KitCashDriver.text("t29"));
        continueButton.addActionListener(this);
        p.add(continueButton);
        add("South",p);

        pack();
        setVisible(true);
    }

    private void log(String s) {
        if (applet!=null) {
            applet.log(s);
        } else {
            System.out.println(s);
        }
    }
    

    //  Private Utility:  pad(c,count)
    // ================================
    private String pad(char c,int count) {
        StringBuffer buf = new StringBuffer();

        for (int i=0;i<count;i++) {
            buf.append(c);
        }

        return buf.toString();
    }  

    /**
     * Formats cents as dollars. 5 -> "$0.05", 1234 -> "$12.34", 100 -> "$1.00". Negative amounts
     * are not handled.
     */
    private static String pretty(int amount) {
        String pretty = "$";
        if (amount<100) {
            pretty=pretty+'0'+'.';
        } else {
            pretty=pretty+(amount/100)+'.';
            amount = amount%100;
        }

        if (amount<10) {
            pretty=pretty+'0'+amount;
        } else {
            pretty=pretty+amount;
        }
        
        return pretty;
    }

    //  *****************************
    //   --- Thread code starts here
    //  *****************************

    public void run() {
        // Runs on the payment thread. It drives the card transaction and relays each message
        // through the merchant until the card stops asking for forwarding.
        setMessage(KitCashDriver.text("t09"));
        
        Exception err = null;
        
        try {

            // show the balance
            setBalance(driver.getBalance());
            setMessage(KitCashDriver.text("t10"));

            log("-----");

            log("    | "+KitCashDriver.text("t28")+" "+"init()");
            // init the card
            KitCashTransaction trx = driver.init();

            setMessage(KitCashDriver.text("t11",new String[]{pretty(amount)}));

            log("    | "+KitCashDriver.text("t28")+" "+"pay("+pretty(amount)+")");
            log("<----");
            KitCashMessage msg = trx.pay(amount);

            boolean first = true;
            while ((msg!=null)&&(msg.toBeForwarded())) {
                setMessage(KitCashDriver.text("t12"));

                log(KitCashDriver.text("t28")+" "+msg.toString());

                // forward the message to the merchant
                log(pad('-',49)+">");
                // Blocking network round trip to the merchant cassette at host:port.
                KitCashMessageWrapper reply = (new KitCashMessageWrapper(merchantName,orderNumber,msg)).getResponse(host,port);

                // The merchant-side init/receive lines are drawn only after the first reply, so
                // they appear once.
                if (first) {
                    String header1 = KitCashDriver.text("t28");
                    String header2 = pretty(amount);

                    log(pad(' ',45)+"-----");
                    // Right-aligns the text so that the "|" lands in the same column as the other
                    // merchant-side lines.
                    log(pad(' ',50-header1.length()-13)+header1+" init() |    ");
                    log(pad(' ',50-header1.length()-header2.length()-16)+header1+" receive("+header2+") |    ");
                    log(pad(' ',45)+"---->");
                    
                    first = false;
                }

                // Cleared so that a null reply ends the loop. The check below then treats that as
                // a failed payment.
                msg = null;
                
                if (reply!=null) {
                    setMessage(KitCashDriver.text("t13"));
                    err = reply.getError();
                    if (err!=null) {
                        // An error reported by the merchant aborts the exchange and is handled by
                        // the generic failure path.
                        throw err;
                    }

                    KitCashMessage query = reply.getContents();

                    // Now we loop this over again
                    log(KitCashDriver.text("t28")+" "+query.toString());
                    log("<"+pad('-',49));

                    msg = trx.processMsg(query);
                }
            }

            // The exchange must end with a message that reports completion. Anything else counts
            // as failure.
            if ((msg==null)||(!msg.isComplete())) {
                throw new KitCashException(KitCashDriver.text("e02"));
            }

            setMessage(KitCashDriver.text("t14"));

            // change appearance of button
            paymentDone = true;
            nextPage = WalletApplet.SUCCESS;
            continueButton.setEnabled(true);

            log(pad(' ',45)+"-----");
            log(pad(' ',37)+"Deposit |");
            log(pad(' ',45)+"---->");

            setBalance(driver.getBalance());

        } catch (SecurityException e) {
            // All three handlers do the same thing. Every failure enables Continue with the
            // FAILURE page.
            setMessage(KitCashDriver.text("t15"));
            paymentDone = true;
            nextPage = WalletApplet.FAILURE;
            continueButton.setEnabled(true);
            log(e.getMessage());

        } catch (IOException e) {
            setMessage(KitCashDriver.text("t15"));
            paymentDone = true;
            nextPage = WalletApplet.FAILURE;
            continueButton.setEnabled(true);
            log(e.getMessage());

        } catch (Exception e) {
            setMessage(KitCashDriver.text("t15"));
            paymentDone = true;
            nextPage = WalletApplet.FAILURE;
            continueButton.setEnabled(true);
            log(e.getMessage());
        }

    }

    // note: relies on balance being in format corresponding to 
    // the static function pretty() in this class.
    private void setBalance(int balance) {
        balanceLabel.setText(KitCashDriver.text("t07",null));
        balanceAmount.setText(pretty(balance));
    }
    
    private void setMessage(String m) {
        label.setText(m);
    }

    //  Waits for the payment thread if it is still running.
    // ------------------------------------------------------
    public void stop() {
        // The merchant may already hold the payment, so the exchange is let finish and the card
        // is debited; run() then sets the SUCCESS or FAILURE page.
        if ((runner!=null)&&(runner.isAlive())) {
            setMessage(KitCashDriver.text("t08"));
            try {
                runner.join();
            } catch (InterruptedException e) {
            }
            runner=null;
        }
    }

}
