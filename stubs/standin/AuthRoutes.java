package standin;

/** Sign-in and session routes of the stand-in server (being written). */
final class AuthRoutes {
    AuthRoutes(MessengerServer server) { }
}
