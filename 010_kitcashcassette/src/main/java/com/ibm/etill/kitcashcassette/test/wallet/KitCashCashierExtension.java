package com.ibm.etill.kitcashcassette.test.wallet;

import com.ibm.etill.cashier.CashierExtension;
import com.ibm.etill.cashier.CashierTrace;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Locale;

public class KitCashCashierExtension implements CashierExtension
{
    private static final String SUCCESSURL_KEYWORD="$SUCCESSURL";
    private static final String CANCELURL_KEYWORD="$CANCELURL";
    private static final String FAILUREURL_KEYWORD="$FAILUREURL";
    
    public String getValue(String key,
                           Hashtable requestParameters,
                           Hashtable settings,
                           Connection connection,
                           CashierTrace trace,
                           Locale locale)
    {
        // Stays null for unknown keys, so the caller gets null back.
        String value=null;

        // All three keywords map to the same URL. A null key throws NullPointerException here.
        if ((key.equalsIgnoreCase(SUCCESSURL_KEYWORD))||
            (key.equalsIgnoreCase(CANCELURL_KEYWORD))||
            (key.equalsIgnoreCase(FAILUREURL_KEYWORD))) {

            // Get the hostname of the host
            String hostname;
            // If host lookup fails, "localhost" is used, so a URL is still returned.
            try {
                hostname=InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostname="localhost";
                trace.trace("KitCashCashierExtension","getValue","Can't get hostname, using localhost");
            }

            // if not set, port will be set to 80
            byte[] portChars=(byte[])settings.get("$PORT");
            String portStr;
            if (portChars==null) {
                portStr="80";
            } else {
                // The setting is held as bytes and decoded with the platform default charset.
                portStr=new String(portChars);
            }
            
            value="http://"+hostname+":"+portStr+"/webapp/SampleCheckout";

        } else {
            trace.trace("KitCashCashierExtension","getValue","Uknown keyword:  "+key);
        }
        
        return value;
    }

}
