/*
 * A 401 always counts as rejected, but a 403 counts only with one of the listed reasons.
 * clearCurrent clears storage only when it is linked and holds exactly the given token.
 */
package am.iri.next;

import java.util.Arrays;
import java.util.List;

/** Reason contract and single-token destructive cleanup. */
final class SessionRevocation {
    interface Port {
        String token() throws Exception;
        boolean linked();
        void clear() throws Exception;
    }
    static boolean explicit(String reason) {
        List<String> known = Arrays.asList("sign_in", "computer_revoked",
                "account_blocked", "account_suspended", "session_revoked", "session_expired");
        return known.contains(reason);
    }
    static boolean rejected(int status, String reason) {
        return status == 401 || (status == 403 && explicit(reason));
    }
    static boolean clearCurrent(String current, Port storage) throws Exception {
        // A null token returns false without touching storage, and token() is read only when
        // storage is linked.
        if (current == null || !storage.linked() || !current.equals(storage.token())) return false;
        storage.clear();
        return true;
    }
}
