/*
 * Tracks one press-and-hold voice recording gesture. down() starts a fresh press, begin() records
 * whether recording really started, move() turns slides into cancel or lock, and up() or cancel()
 * ends the press. Each call returns an Outcome for the caller to act on. Once a press is cancelled
 * or locked, later calls return NONE until the next down().
 */
package am.iri.next;

final class VoiceGestureState {
    enum Outcome { NONE, START, SEND, CANCEL, LOCK, TAP }

    private float x;
    private float y;
    private boolean pressed;
    private boolean recording;
    private boolean locked;
    private boolean cancelled;

    void down(float downX, float downY) {
        x = downX;
        y = downY;
        pressed = true;
        recording = false;
        locked = false;
        cancelled = false;
    }

    boolean mayStart() {
        return pressed && !recording && !locked && !cancelled;
    }

    Outcome begin(boolean started) {
        if (!pressed || cancelled || locked) return Outcome.NONE;
        recording = started;
        return started ? Outcome.START : Outcome.NONE;
    }

    // Sliding left by the slop cancels; sliding up while recording locks.
    Outcome move(float currentX, float currentY, float slop) {
        if (!pressed || locked || cancelled) return Outcome.NONE;
        // The left check comes first, so a diagonal slide cancels. With slop 24, down at x 300 and
        // current x 270, 30 ≥ 24 gives CANCEL.
        if (x - currentX >= slop) {
            cancelled = true;
            recording = false;
            return Outcome.CANCEL;
        }
        if (recording && y - currentY >= slop) {
            locked = true;
            return Outcome.LOCK;
        }
        return Outcome.NONE;
    }

    Outcome up() {
        if (!pressed) return Outcome.NONE;
        pressed = false;
        if (cancelled || locked) return Outcome.NONE;
        if (recording) {
            recording = false;
            return Outcome.SEND;
        }
        // A press released without recording ever starting counts as a tap.
        return Outcome.TAP;
    }

    Outcome cancel() {
        boolean wasRecording = pressed && recording && !locked;
        pressed = false;
        recording = false;
        cancelled = true;
        return wasRecording ? Outcome.CANCEL : Outcome.NONE;
    }
}
