/*
 * Caps bitrate and frame rate on each video sender of a peer connection. Limits depend on whether
 * the call is a group call and whether a screen is being shared, and senders whose track is not
 * video are skipped.
 */
package am.iri.next;

import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.VideoTrack;

final class CallVideoQuality {
    static final int CAMERA_FPS = 30;
    static final int SCREEN_FPS = 15;
    static void configure(PeerConnection connection, boolean group) {
        configure(connection, group, ScreenShareService.active());
    }
    static void configure(PeerConnection connection,
            boolean group, boolean screenShare) {
        for (RtpSender sender : connection.getSenders()) {
            if (!(sender.track() instanceof VideoTrack)) continue;
            RtpParameters parameters = sender.getParameters();
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // For example, a one-to-one camera call gets 4_500_000 bps at 30 fps, and a group
                // screen share gets 1_800_000 bps at 15 fps.
                encoding.maxBitrateBps = screenShare ? group ? 1_800_000
                : 2_500_000 : group ? 1_500_000 : 4_500_000;
                encoding.maxFramerate = screenShare ? SCREEN_FPS
                        : CAMERA_FPS;
            }
            sender.setParameters(parameters);
        }
    }
}
