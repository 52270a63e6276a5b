package am.iri.next;

import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Recovers the connection of an answered one-to-one call after ICE drops. The caller restarts ICE
 * with a new offer, and the callee asks the caller for one. The signals travel like the other
 * media signals: sealed {call, action:"media", recovery:{kind, ...}} through /api/calls/event, with
 * the fresh candidates on the usual candidates path. Without a connection after 30 s the call
 * ends. Runs on the main thread; every callback checks the generation it started in.
 */
final class CallRecovery {
    final PersonalCalls calls;
    boolean running, offering;
    int attempt, generation;
    /** Repeats the restart (or the request) every 10 s while recovery runs. */
    Runnable retry;
    /** Ends the call 30 s after recovery began. */
    Runnable giveUp;

    CallRecovery(PersonalCalls calls) {
        // Only the reference is kept: PersonalCalls is still being constructed here.
        this.calls = calls;
    }

    void begin() {
        if (running || !calls.active || !calls.answered || calls.closing || calls.peer == null) return;
        running = true;
        attempt = 0;
        generation = calls.generation;
        calls.status = "Восстанавливаем связь…";
        int current = generation;
        giveUp = () -> {
            if (running && current == calls.generation) calls.finish("Связь потеряна");
        };
        calls.main.postDelayed(giveUp, 30_000);
        retry = new Runnable() { @Override public void run() {
            if (!running || current != calls.generation) return;
            ask();
            calls.main.postDelayed(this, 10_000);
        } };
        calls.main.post(retry);
        calls.render();
    }

    /** The caller restarts ICE; the callee asks the caller to. */
    void ask() {
        if (!calls.incoming) { restart(); return; }
        try { send(new JSONObject().put("kind", "request")); } catch (Exception ignored) {}
    }

    void restart() {
        if (offering || calls.peer == null) return;
        offering = true;
        attempt++;
        int current = calls.generation, number = attempt;
        calls.peer.restartIce();
        calls.peer.createOffer(observer(current, created -> calls.peer.setLocalDescription(
                observer(current, done -> {
                    offering = false;
                    send(new JSONObject().put("kind", "offer").put("sdp", created.description)
                            .put("attempt", number));
                }), created)), calls.constraints());
    }

    /** Handles an opened "media" signal that carries "recovery". */
    void receive(JSONObject message) {
        JSONObject recovery = message.optJSONObject("recovery");
        if (recovery == null || calls.peer == null || !calls.answered || calls.closing) return;
        int current = calls.generation;
        switch (recovery.optString("kind")) {
            case "request" -> {
                // Only the caller makes offers. A request while recovery is idle starts it.
                if (calls.incoming) return;
                if (!running) begin();
                else restart();
            }
            case "offer" -> {
                if (!calls.incoming) return;
                calls.peer.setRemoteDescription(observer(current, applied -> calls.peer.createAnswer(
                        observer(current, created -> calls.peer.setLocalDescription(observer(current, done -> {
                            send(new JSONObject().put("kind", "answer").put("sdp", created.description));
                            settled();
                        }), created)), calls.constraints())),
                        new SessionDescription(SessionDescription.Type.OFFER, recovery.optString("sdp")));
            }
            case "answer" -> {
                if (calls.incoming) return;
                calls.peer.setRemoteDescription(observer(current, applied -> settled()),
                        new SessionDescription(SessionDescription.Type.ANSWER, recovery.optString("sdp")));
            }
            default -> { }
        }
    }

    /**
     * After a restart completes the ICE state may have stayed connected, in which case no new
     * state change arrives; the recovery ends here then.
     */
    void settled() {
        PeerConnection.IceConnectionState state = calls.peer == null ? null : calls.peer.iceConnectionState();
        if (!running || (state != PeerConnection.IceConnectionState.CONNECTED
                && state != PeerConnection.IceConnectionState.COMPLETED)) return;
        connected();
        calls.status = calls.held402 ? "Звонок на удержании" : "В разговоре";
        calls.render();
    }

    void connected() {
        stop();
    }

    void reset() {
        stop();
    }

    void stop() {
        running = false;
        offering = false;
        attempt = 0;
        if (retry != null) calls.main.removeCallbacks(retry);
        if (giveUp != null) calls.main.removeCallbacks(giveUp);
        retry = giveUp = null;
    }

    /** Seals {call, action:"media", recovery} for the remote and posts it, two attempts. */
    void send(JSONObject recovery) {
        int current = calls.generation;
        String room = calls.id, target = calls.remote;
        calls.io.execute(() -> {
            try {
                if (current != calls.generation) return;
                if (calls.transport == null) calls.transport = new SignalTransport(calls.context, true);
                JSONObject packet = calls.transport.callSeal(target, UUID.randomUUID().toString(),
                        new JSONObject().put("call", room).put("action", "media").put("recovery", recovery));
                for (int attempt = 0; attempt < 2 && current == calls.generation; attempt++) {
                    try {
                        StageSession.api(calls.context, "/api/calls/event", new JSONObject()
                                .put("call", room).put("action", "media").put("packet", packet));
                        return;
                    } catch (Exception e) {
                        if (attempt == 0) Thread.sleep(500);
                    }
                }
            } catch (Exception ignored) {
            }
            // A lost signal is repeated by the retry timer.
            calls.main.post(() -> { if (current == calls.generation) offering = false; });
        });
    }

    interface Step { void run(SessionDescription description) throws Exception; }

    /** Results come back on main within the same call; a failure leaves the rest to the retry. */
    SdpObserver observer(int current, Step step) {
        return new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { next(description); }
            @Override public void onSetSuccess() { next(null); }
            @Override public void onCreateFailure(String reason) { failed(); }
            @Override public void onSetFailure(String reason) { failed(); }
            void next(SessionDescription description) {
                calls.main.post(() -> {
                    if (current != calls.generation || calls.peer == null) return;
                    try { step.run(description); } catch (Exception e) { offering = false; }
                });
            }
            void failed() {
                calls.main.post(() -> { if (current == calls.generation) offering = false; });
            }
        };
    }
}
