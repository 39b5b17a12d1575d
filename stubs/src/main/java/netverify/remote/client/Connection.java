package netverify.remote.client;

import netverify.remote.util.RemoteEngine;

/**
 * Stand-in for the card engine client's Connection: a logged-on session with the engine that
 * hands out transaction statements.
 */
public class Connection {

    final RemoteEngine engine;
    final String session;

    Connection(RemoteEngine engine, String session) {
        this.engine = engine;
        this.session = session;
    }

    public Statement createTransactionStatement() {
        return new Statement(this);
    }
}
