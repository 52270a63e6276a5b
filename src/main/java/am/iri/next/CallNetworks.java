package am.iri.next;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the default network. When it changes or is lost, an answered one-to-one call starts its
 * recovery, a joined group call reconnects, and both poll at once instead of waiting for their
 * next round.
 */
final class CallNetworks {
    static void watch(NextApplication app) {
        try {
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                Network current;
                boolean known;

                // The first report is the network present at registration, not a change.
                @Override public void onAvailable(Network network) {
                    boolean changed = known && !network.equals(current);
                    current = network;
                    known = true;
                    if (changed) changed();
                }

                @Override public void onLost(Network network) {
                    if (!network.equals(current)) return;
                    current = null;
                    changed();
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException ignored) {
            // Without the callback calls still recover through their own ICE and poll timers.
        }
    }

    /** Runs on the main thread, where the call state lives. */
    static void changed() {
        PersonalCalls personal = PersonalCalls.instance;
        if (personal != null) {
            if (personal.active && personal.answered) personal.recovery.begin();
            personal.foreground();
        }
        GroupCalls group = GroupCalls.instance;
        if (group != null) {
            if (group.joined) group.recover();
            group.foreground();
        }
    }
}
