/*
 * Runs the second-phone linking flow and then the history receive loop, reporting phases to an
 * Observer. start() either resumes a linked session from StageSession and the saved identity, or
 * creates or reuses a pending identity and ticket and emits a QR string. tick() is called
 * repeatedly: before the link is ready it polls "claim" until the computer answers, then saves the
 * session and identity under the link id and connects. Once ready, each tick asks SignalTransport
 * to receive history and persists completion per link id. stop() and close() cancel work, and
 * friendly() turns failures into user messages.
 */
package am.iri.next;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneLinkCoordinator implements AutoCloseable {
    /**
     * Every event emitted here carries a "phase" field.
     */
    interface Observer { void update(JSONObject event); }

    private final Context context;
    private final Observer observer;
    private final PhoneLinkHttp http = new PhoneLinkHttp();
    private PhoneLinkIdentity identity;
    private PhoneLink link;
    private SignalTransport transport;
    /**
     * Stays null until start() resumes a linked session or a claim succeeds.
     */
    private String linkId;
    private String sessionToken;
    private String qr = "";
    /**
     * Set only on the pairing path; a resumed session sets ready in connect(), so tick() never
     * reads it.
     */
    private long expires;
    private volatile boolean ready;
    private boolean complete;
    private volatile boolean stopped;
    /**
     * stop() takes this lock to set stopped, so it cannot slip in between the active() check and
     * the saves in tick(); it waits for an in-progress save instead.
     */
    private final Object commitLock = new Object();

    PhoneLinkCoordinator(Context context, Observer observer) {
        this.context = context.getApplicationContext();
        this.observer = observer;
    }

    /**
     * CancellationException is unchecked, so stop and interruption propagate out of every caller
     * without being declared.
     */
    private void active() {
        if (stopped || Thread.currentThread().isInterrupted()) throw new CancellationException();
    }

    private void emit(String phase) throws Exception {
        emit(new JSONObject().put("phase", phase));
    }

    /**
     * Checking active() first means a stopped coordinator throws instead of notifying the
     * observer.
     */
    private void emit(JSONObject event) throws Exception {
        active();
        if (observer != null) observer.update(event);
    }

    void start() throws Exception {
        active();
        // Any existing session must be a linked one; a normal account session is refused with
        // existing_account.
        if (StageSession.present(context)) {
            JSONObject linked = StageSession.linked(context);
            if (linked == null) throw new SecurityException("existing_account");
            linkId = linked.getString("linkId");
            PhoneLinkIdentity.Saved saved = PhoneLinkIdentity.load(context, linkId);
            if (saved == null) throw new SecurityException("phone_link_key_unavailable");
            identity = saved.identity;
            sessionToken = StageSession.load(context);
            // The resume path never creates a PhoneLink; connect() sets ready, so tick() skips the
            // claim branch that uses link.
            connect();
            return;
        }
        emit("creating");
        JSONObject features = http.features();
        active();
        // The server must advertise both phone linking and history, or pairing does not start.
        if (!features.optBoolean("phones") || !features.optBoolean("history"))
            throw new SecurityException("phone_link_unavailable");
        PhoneLinkIdentity.Saved saved = PhoneLinkIdentity.load(context, "pending");
        // The saved ticket is reused only if more than 5000 ms remain before it expires; with 4000
        // ms left, a fresh identity and ticket replace it.
        if (saved == null || saved.ticket == null
                || saved.ticket.optLong("expires") <= System.currentTimeMillis() + 5000) {
            identity = PhoneLinkIdentity.create();
            // The new identity is saved without a ticket first, then saved again with the server
            // response once acceptTicket has validated it.
            PhoneLinkIdentity.save(context, "pending", identity, null);
            link = new PhoneLink(identity, () -> System.currentTimeMillis());
            // Device name without control characters, at most 64 chars.
            String model = Build.MODEL == null ? "Android"
                    : Build.MODEL.replaceAll("[\\x00-\\x1f\\x7f]", "");
            // Truncating to 64 characters keeps the label under the 80-character limit that
            // PhoneLink.request enforces.
            if (model.length() > 64) model = model.substring(0, 64);
            JSONObject response = http.post("request", link.request(model, "android"));
            active();
            qr = link.acceptTicket(response);
            expires = response.getLong("expires");
            PhoneLinkIdentity.save(context, "pending", identity, response);
        } else {
            identity = saved.identity;
            link = new PhoneLink(identity, () -> System.currentTimeMillis());
            qr = link.acceptTicket(saved.ticket);
            expires = saved.ticket.getLong("expires");
        }
        emit(new JSONObject().put("phase", "waiting").put("qr", qr).put("expires", expires));
    }

    /**
     * Fails if the stored token or link id changed since this coordinator saved them, for example
     * after a logout or a relink between ticks.
     */
    private void guardSession() throws Exception {
        active();
        if (sessionToken == null || !sessionToken.equals(StageSession.load(context)))
            throw new SecurityException("phone_link_session_changed");
        JSONObject linked = StageSession.linked(context);
        if (linked == null || !linkId.equals(linked.getString("linkId")))
            throw new SecurityException("phone_link_session_changed");
    }

    private void connect() throws Exception {
        emit("connecting");
        guardSession();
        // The session is checked before and after the transport is built, so a change during
        // construction is caught.
        transport = new SignalTransport(context);
        guardSession();
        transport.validateSession();
        ready = true;
        // Completion is kept per link id in a private preferences file, so a resumed link reports
        // "complete" without receiving again.
        complete = context.getSharedPreferences("phone-link-progress402", Context.MODE_PRIVATE)
                .getBoolean(linkId, false);
        emit(complete ? "complete" : "waitingHistory");
    }

    void tick() throws Exception {
        active();
        if (!ready) {
            // After the ticket expires, every tick emits "expired" and no longer calls claim.
            if (System.currentTimeMillis() >= expires) { emit("expired"); return; }
            JSONObject response;
            try {
                response = http.post("claim", link.claimRequest());
            } catch (PhoneLinkHttp.Failure failure) {
                // A 409 with pairing_pending means the computer has not answered yet; returning
                // lets the next tick try again.
                if (failure.status == 409 && failure.code.equals("pairing_pending")) return;
                throw failure;
            }
            active();
            JSONObject opened = link.openResult(response);
            linkId = opened.getString("linkId");
            synchronized (commitLock) {
                active();
                // If a session appeared meanwhile, it is not overwritten.
                if (StageSession.present(context)) throw new SecurityException("existing_account");
                // The identity is saved under the link id before the pending copy is removed, so a
                // failure part-way still leaves a saved identity.
                PhoneLinkIdentity.save(context, linkId, identity, null);
                StageSession.saveLinked(context, opened);
                sessionToken = opened.getString("token");
                PhoneLinkIdentity.remove(context, "pending");
            }
            // connect() sets ready, and this same tick goes on to receive history.
            connect();
        }
        guardSession();
        // Each progress callback rechecks the session before it emits; a result marked complete is
        // shown as "finishing".
        JSONObject result = transport.receiveLinkedHistory(identity, progress -> {
            guardSession();
            emit(new JSONObject(progress.toString())
                    .put("phase", progress.optBoolean("complete") ? "finishing" : "transferring"));
        });
        guardSession();
        JSONArray transfers = result.getJSONArray("transfers");
        // An empty list does not count as complete, and any transfer in another state clears the
        // flag; for example, states complete and waiting give false.
        boolean everyReceiptComplete = transfers.length() > 0;
        for (int index = 0; index < transfers.length(); index += 1)
            everyReceiptComplete &= "complete".equals(transfers.getJSONObject(index).optString("state"));
        if (everyReceiptComplete) {
            // commit() writes synchronously and returns false on failure, so the completion flag
            // is never assumed saved.
            if (!context.getSharedPreferences("phone-link-progress402", Context.MODE_PRIVATE)
                    .edit().putBoolean(linkId, true).commit())
                throw new IOException("phone_link_save_failed");
            complete = true;
            emit("complete");
        } else if (transfers.length() == 0) {
            emit(complete ? "complete" : "waitingHistory");
        }
    }

    boolean ready() { return ready; }

    void stop() {
        synchronized (commitLock) {
            stopped = true;
        }
        // Cancelling HTTP and stopping the link happen outside the lock, so a blocked request does
        // not hold up stop().
        http.cancel();
        if (link != null) link.stop();
    }

    @Override
    public void close() {
        stop();
        // The transport is closed only here, and clearing the field prevents closing it twice.
        if (transport != null) { transport.close(); transport = null; }
    }

    /**
     * Checks run in order, so a SecurityException whose message is phone_link_unavailable gets its
     * specific message before the general SecurityException case.
     */
    static String friendly(Throwable error) {
        if (error instanceof NoSuchAlgorithmException
                || "unsupported_phone_crypto".equals(error.getMessage()))
            return "На этом Android пока недоступна защищённая привязка. Войдите по телефону или почте.";
        if (error instanceof PhoneLinkHttp.Failure f) {
            if (f.status == 404) return "Привязка по QR пока не включена на сервере или срок кода истёк.";
            if (f.status == 429) return "Слишком много попыток. Подождите немного.";
            if (f.code.equals("computer_limit")) return "Удалите ненужное устройство на основном телефоне и повторите.";
        }
        if (error instanceof StageSession.AuthFailure f && (f.status == 401 || f.status == 403))
            return "Доступ к этому телефону отозван или истёк. Подключите его заново.";
        if ("phone_link_unavailable".equals(error.getMessage()))
            return "Привязка второго телефона пока не включена. Войдите по телефону или почте.";
        if (error instanceof SecurityException)
            return "Не удалось подтвердить защищённую привязку. Повторите подключение через основной телефон.";
        return "Не удалось завершить подключение. Проверьте интернет и повторите — сохранённая история останется.";
    }
}
