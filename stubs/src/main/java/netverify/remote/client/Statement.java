package netverify.remote.client;

import java.rmi.RemoteException;
import java.util.Hashtable;

import netverify.remote.util.ICVException;

/**
 * Stand-in for the card engine client's Statement: collects the fields of one transaction
 * (set), sends them to the engine (execute) and gives the fields of its answer (get).
 */
public class Statement {

    private final Connection connection;
    private final Hashtable request = new Hashtable();
    private Hashtable answer;

    Statement(Connection connection) {
        this.connection = connection;
    }

    public void set(String key, String value) {
        if (value == null) {
            request.remove(key);
        } else {
            request.put(key, value);
        }
    }

    public void execute() throws ICVException {
        try {
            answer = connection.engine.execute(connection.session, request);
        } catch (RemoteException e) {
            throw new ICVException("The card engine failed or cannot be reached", e);
        }
    }

    public String get(String key) {
        return answer == null ? null : (String) answer.get(key);
    }

    public void disconnect() {
        request.clear();
        answer = null;
    }
}
