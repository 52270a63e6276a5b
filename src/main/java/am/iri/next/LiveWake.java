package am.iri.next;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/** Authenticated stage wake connection. */
public final class LiveWake implements AutoCloseable {
  /**
   * Shared by every LiveWake, so all instances reuse one client.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      // The wake token is sent only after the WebSocket 101 response. Following an
      // unexpected redirect could move that token to another HTTP or WebSocket host.
      .followRedirects(false)
      .followSslRedirects(false)
      .pingInterval(25, TimeUnit.SECONDS)
      .build();
  private final Context context;
  private final Runnable wake;
  private final Handler main = new Handler(Looper.getMainLooper());
  private WebSocket socket;
  private boolean closed;
  private int delay = 1000;

  public LiveWake(Context activity, Runnable wake) {
    context = activity.getApplicationContext();
    this.wake = wake;
    connect();
  }

  /**
   * Opens one socket for the token stored now. It sends no token until onOpen, and it never
   * throws: a failed session read only posts a wake.
   */
  private void connect() {
    if (closed) return;
    final String token;
    try {
      token = StageSession.load(context);
    } catch (Exception e) {
      // An unavailable session store is not authority to authenticate or revoke
      // the WebSocket.
      main.post(wake);
      return;
    }
    String origin = StageSession.origin402();
    Request request = new Request.Builder()
        .url(origin.replaceFirst("^http", "ws") + "/api/live")
        .header("Origin", origin)
        .build();
    socket = CLIENT.newWebSocket(request, new WebSocketListener() {
      // True only while the stored session still holds the token this socket was opened with. A
      // failed read counts as stale.
      private boolean current() {
        try { return token.equals(StageSession.load(context)); } catch (Exception e) { return false; }
      }

      @Override public void onOpen(WebSocket webSocket, Response response) {
        try {
          if (!current()) {
            webSocket.cancel();
            return;
          }
          webSocket.send(new JSONObject().put("token", token).toString());
        } catch (Exception e) {
          webSocket.cancel();
        }
      }

      @Override public void onMessage(WebSocket webSocket, String text) {
        // Wake control messages are intentionally tiny and typed. Cancel on a stale
        // token or an oversized frame, and ignore unknown types instead of turning the
        // persistent socket into a general event stream.
        if (!current() || text.length() > 1024) { webSocket.cancel(); return; }
        try {
          String type = new JSONObject(text).optString("type");
          if (type.equals("available") || type.equals("ready")) main.post(() -> {
            // Callbacks run on OkHttp threads. State changes are posted to the main thread, and a
            // socket that has been replaced or closed is ignored.
            if (closed || LiveWake.this.socket != webSocket) return;
            delay = 1000; wake.run();
          });
        } catch (Exception ignored) {}
      }

      @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        // With a stale token, drop the socket and wake the stage without reconnecting.
        if (current()) retry(webSocket); else main.post(() -> {
          if (closed || socket != webSocket) return;
          socket = null;
          wake.run();
        });
      }

      @Override public void onClosed(WebSocket webSocket, int code, String reason) {
        // 1008 is the WebSocket policy-violation close code.
        if (code == 1008 && current()) {
          try {
            if (SessionRevocation.explicit(reason)) StageSession.rejectLinked(context, token);
            else StageSession.api(context, "/api/auth/me", null, token); // generic 1008 is not revocation
          } catch (Exception ignored) {
            // The wake connection is not authoritative.
          }
        }
        if (current()) retry(webSocket); else main.post(() -> {
          if (closed || socket != webSocket) return;
          socket = null;
          wake.run();
        });
      }

      // Answers the server's close so onClosed follows.
      @Override public void onClosing(WebSocket webSocket, int code, String reason) { webSocket.close(code, null); }
    });
  }

  /**
   * Reconnects after delay, then doubles it up to 30000: 1000, 2000, 4000, 8000, 16000, 30000. A
   * wake message resets it to 1000.
   */
  private void retry(WebSocket webSocket) {
    main.post(() -> {
      if (closed || socket != webSocket) return;
      socket = null;
      main.postDelayed(this::connect, delay);
      delay = Math.min(30000, delay * 2);
    });
  }

  @Override public void close() {
    closed = true;
    // Drops pending reconnects and queued wakes.
    main.removeCallbacksAndMessages(null);
    WebSocket current = socket; if (current != null) current.cancel(); socket = null;
  }
}
