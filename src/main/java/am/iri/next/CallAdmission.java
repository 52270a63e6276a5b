package am.iri.next;

final class CallAdmission {
    // Whether a call may begin: no call is in progress and admission is not blocked.
    static boolean canBegin(String call, boolean blocked) { return call.isEmpty() && !blocked; }

    // Whether a frame may bind the allocation: the ids match, the generation is
    // current, and the call is neither blocked, failed nor ended.
    static boolean canAllocate(
            String eventId, String id, int generation, int current, boolean blocked, boolean failed, boolean ended) {
        // An empty event id is rejected first, so it never matches even when the current id is
        // also empty.
        return !eventId.isEmpty() && eventId.equals(id) && generation == current && !blocked && !failed && !ended;
    }
}
