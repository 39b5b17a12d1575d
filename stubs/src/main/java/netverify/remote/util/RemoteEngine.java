package netverify.remote.util;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Part of the stand-in for the card engine reached through netverify.remote.client: the remote
 * interface (Java RMI) that the client classes call and netverify.remote.server.CardEngine serves.
 */
public interface RemoteEngine extends Remote {

    /** Logs a user on; returns a session id, or null when the user or password is refused. */
    String logon(String user, String password) throws RemoteException;

    /** Runs one transaction (field name to value) for a session; returns the answer fields. */
    Hashtable execute(String session, Hashtable request) throws RemoteException;
}
