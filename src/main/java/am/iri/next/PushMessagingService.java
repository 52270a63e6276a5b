package am.iri.next;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The service the host hands pushes to (com.google.firebase.MESSAGING_EVENT). Each push's
 * arrival is confirmed before it is shown.
 */
public final class PushMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        // A phone signed out of its account neither confirms nor shows the account's pushes.
        if (!StageSession.present(this)) return;
        Map<String, String> data = message.getData();
        PushNotifications.confirmArrival(data);
        if ("true".equals(data.get("iri_business"))) PushNotifications.business(this, data);
        else PushNotifications.show(this, data);
    }

    /**
     * A new token is kept where register reads it, and the registration job is scheduled again.
     */
    @Override public void onNewToken(String token) {
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
        PushNotifications.schedule(this);
    }
}
