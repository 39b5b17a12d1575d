package netverify.remote.client;

import java.rmi.Naming;

import netverify.remote.util.ICVException;
import netverify.remote.util.RemoteEngine;

/**
 * Stand-in for the card engine client's DriverManager: looks the engine up at its RMI URL
 * (rmi://host:port/name, served by netverify.remote.server.CardEngine) and logs the user on.
 */
public class DriverManager {

    public static Connection getConnection(String url, String user, String password) throws ICVException {
        RemoteEngine engine;
        String session;
        try {
            engine = (RemoteEngine) Naming.lookup(url);
            session = engine.logon(user, password);
        } catch (Exception e) {
            throw new ICVException("The card engine at " + url + " cannot be reached", e);
        }
        if (session == null) {
            throw new ICVException("The card engine at " + url + " refused the logon of user " + user);
        }
        return new Connection(engine, session);
    }
}
