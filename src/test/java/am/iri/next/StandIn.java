package am.iri.next;

import standin.AndroidKeyStoreStandIn;
import standin.MessengerServer;

/** The stand-ins of stubs/ for the tests: one server for the JVM, the keystore provider installed. */
final class StandIn {
    private static MessengerServer server;

    static synchronized MessengerServer server() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (server == null) server = MessengerServer.start(0);
        return server;
    }
}
