package com.ibm.commerce.litecontainer;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class will poll to see if the local HTTP server is running and exit
 * when it is.
 * 
 */
public final class LiteWaitForServerInit {

    // A copyright field.
    private static final String COPYRIGHT = "(c) Copyright Example Company 1996,2005";

    /**
     * Polls http://localhost every five seconds and exits once the server
     * answers. A FileNotFoundException also means the server has answered.
     * @param args Not used.
     */
    public static void main(String[] args) {
        // The first check only happens after a five-second sleep.
        while (true) {
            try {
                Thread.sleep(5000);
            }
            catch (Exception e) {
                // An interrupted sleep ends the process with status 1, not 0.
                System.exit(1);
            }
            try {
                URL url = new URL("http://localhost");
                HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
                System.out.println("connection.getResponseCode()="
                        + connection.getResponseCode());
                System.exit(0);
            }
            catch (FileNotFoundException fnfe) {
                System.exit(0);
            }
            catch (Exception e) {
                // The server is not up yet; keep polling.
            } 
        }
    }
}
