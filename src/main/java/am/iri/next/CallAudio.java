package am.iri.next;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

final class CallAudio {
    /**
     * Whether audio is currently routed to the loudspeaker.
     */
    static boolean isSpeaker(AudioManager sound) {
        // From Android S the route is read from the communication device. No device set counts as
        // not the speaker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = sound.getCommunicationDevice();
            return device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return sound.isSpeakerphoneOn();
    }

    /**
     * Routes call audio to the loudspeaker (speakerOn) or to the earpiece
     * (otherwise). Returns false, and tells the user, when the requested route
     * is not available on this device.
     */
    static boolean route(Context context, AudioManager sound, boolean speakerOn) {
        boolean applied;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int kind = speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                // The first available device of the wanted type that accepts the switch is used.
                // If none does, the result is false.
                applied = false;
                for (AudioDeviceInfo device : sound.getAvailableCommunicationDevices()) {
                    if (device.getType() == kind && sound.setCommunicationDevice(device)) {
                        applied = true;
                        break;
                    }
                }
            } else {
                sound.setSpeakerphoneOn(speakerOn);
                applied = true;
            }
        } catch (SecurityException ignored) {
            applied = false;
        }
        if (!applied) {
            // The toast is posted to the main looper, so route() may be called from any thread.
            new Handler(Looper.getMainLooper())
                    .post(() -> Toast.makeText(context, "Этот источник звука недоступен",
                    Toast.LENGTH_SHORT).show());
        }
        return applied;
    }
}
