/*
 * Implements ComputerLink.Port by forwarding each call to a SignalTransport, tying every
 * history-job call to the one computer given at construction. request sends only six fixed
 * computer API paths through the session. After a revoke, it also calls the transport's
 * revokeHistoryJob for that computer. account and source validate the session before reading from
 * it.
 */
package am.iri.next;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapts the session transport to ComputerLink for one computer.
 */
final class ComputerLinkPort implements ComputerLink.Port {
    private final SignalTransport transport;
    private final String computer;
    ComputerLinkPort(SignalTransport transport, String computer) { this.transport = transport; this.computer = computer; }
    @Override public JSONObject request(String path, JSONObject body) throws Exception {
        // Any path outside this fixed list is refused with IllegalArgumentException before the
        // transport is touched.
        List<String> allowed = java.util.Arrays.asList("/api/computers/inspect", "/api/computers/approve", "/api/computers/list", "/api/computers/revoke", "/api/computers/history/start", "/api/computers/history/upload");
        if (!allowed.contains(path)) throw new IllegalArgumentException();
        JSONObject response = transport.sessionRequest(path, body);
        // The revoke follow-up runs only after sessionRequest returns; if sessionRequest throws,
        // revokeHistoryJob is skipped.
        if (path.equals("/api/computers/revoke")) transport.revokeHistoryJob(computer);
        return response;
    }
    @Override public String account() throws Exception { transport.validateSession(); return transport.account(false).getString("id"); }
    @Override public String source() throws Exception { transport.validateSession(); return transport.deviceId; }
    /**
     * load, save and clear differ only in the job and flag passed to historyJob, and all are keyed
     * by this port's computer.
     */
    @Override public JSONObject load() throws Exception { return transport.historyJob(computer, null, false); }
    @Override public void save(JSONObject job) throws Exception { transport.historyJob(computer, job, false); }
    @Override public void clear() throws Exception { transport.historyJob(computer, null, true); }
    @Override public byte[] attachment(JSONObject descriptor) throws Exception { return transport.historyAttachment(descriptor); }
    @Override public java.io.File historySpoolRoot() throws Exception { return transport.historySpoolRoot401(); }
    @Override public String accountingSnapshot(String path) throws Exception { return DesktopAccountingSync.snapshot(transport, computer, path); }
    @Override public JSONObject snapshot() throws Exception { return transport.prepareHistorySnapshot(); }
    @Override public boolean supportsAccounting() { return true; }
}
