package am.iri.next;

/** Publishes only tokens that are not older than the latest published one. */
final class BadgePublication {
  private static long issued;
  private static long latest;

  static synchronized long begin() { return ++issued; }

  static synchronized boolean publish(long token, Publication publication) throws Exception {
    // Older tokens are dropped; an equal token passes and may publish again.
    if (token < latest) return false;
    latest = token;
    publication.run();
    return true;
  }

  interface Publication { void run() throws Exception; }
}
