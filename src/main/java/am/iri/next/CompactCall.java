/*
 * Puts a strip at the top of an ordinary screen while a voice call runs, with a mute button, the
 * call name and status (tapping it reopens the call screen), a hang-up button and a wave that
 * follows audio levels. resume and pause bind it to the visible activity; while bound, refresh
 * re-renders every 500 ms, reading the call singletons afresh each time. Each render may ask
 * WebRTC for stats whose answers, posted back to the main thread, feed the wave; epoch and pending
 * tie those late answers to the banner that asked.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;

final class CompactCall {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private LinearLayout banner;
    private TextView title;
    private ImageButton microphone;
    private Wave wave;
    /**
     * Increases on every detach; a stats reply carrying an older value is ignored.
     */
    private long epoch;
    private boolean group;
    /**
     * Peers with a stats request outstanding, so the 500 ms refresh never stacks requests on a
     * slow peer.
     */
    private final Set<PeerConnection> pending = new HashSet<>();
    private String displayed = "";
    /**
     * Reposts itself only while an activity is bound; pause nulls it, ending the loop.
     */
    private final Runnable refresh = new Runnable() { public void run() { render(); if (activity != null) handler.postDelayed(this, 500); } };

    /**
     * Calling pause first tears the banner out of the previous activity before binding the new
     * one.
     */
    void resume(Activity value) { pause(); activity = value; handler.post(refresh); }
    void pause() { handler.removeCallbacks(refresh); detach(); activity = null; }

    private void detach() {
        if (banner != null && banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
        // Nulling banner forces the next render to rebuild, while the epoch bump and cleared set
        // void stats still in flight.
        banner = null; wave = null; epoch++; pending.clear();
    }

    private int toPixels(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void render() {
        Activity current = activity;
        if (current == null || current.isFinishing() || current instanceof CallActivity || current instanceof GroupCallActivity) { detach(); return; }
        PersonalCalls personal = PersonalCalls.instance;
        GroupCalls groupState = GroupCalls.instance;
        // An incoming personal call counts only once answered, and video calls never get the
        // banner; if a personal and a group call both qualify, the personal one is shown.
        boolean oneToOne = personal != null && personal.active && !personal.video && (!personal.incoming || personal.answered);
        boolean grouped = !oneToOne && groupState != null && groupState.joined && !groupState.video;
        // Kept in a field so the button lambdas read the current kind at click time, not the kind
        // at build time.
        group = grouped;
        if (!oneToOne && !grouped) { detach(); return; }
        ViewGroup content = current.findViewById(android.R.id.content);
        // An empty content view leaves the banner untouched and retries on the next refresh,
        // whereas a root that is not a vertical LinearLayout removes it.
        if (content == null || content.getChildCount() == 0) return;
        View shell = content.getChildAt(0);
        if (!(shell instanceof LinearLayout) || ((LinearLayout) shell).getOrientation() != LinearLayout.VERTICAL) { detach(); return; }
        LinearLayout container = (LinearLayout) shell;
        // The banner is rebuilt whenever the call or its generation changes.
        String key = grouped ? "group:" + groupState.id + ":" + groupState.generation : "personal:" + personal.id + ":" + personal.generation;
        if (banner == null || banner.getParent() != container || !displayed.equals(key)) {
            detach(); displayed = key;
            banner = new LinearLayout(current); banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.setPadding(toPixels(8), 0, toPixels(8), 0); banner.setBackgroundColor(0xFF202522);
            // Rendering right after mute updates the icon at once instead of up to 500 ms later.
            microphone = button("mic", "Выключить микрофон", () -> { if (group) { if (GroupCalls.instance != null) GroupCalls.instance.mute(); } else if (PersonalCalls.instance != null) PersonalCalls.instance.mute(); render(); });
            banner.addView(microphone, new LinearLayout.LayoutParams(toPixels(48), toPixels(48)));
            title = new TextView(current); title.setTextColor(0xFF79D98B); title.setTextSize(14); title.setGravity(Gravity.CENTER);
            title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); title.setContentDescription("Вернуться в звонок");
            title.setOnClickListener(opened -> current.startActivity(new Intent(current, group ? GroupCallActivity.class : CallActivity.class)));
            banner.addView(title, new LinearLayout.LayoutParams(0, toPixels(52), 1));
            ImageButton hangup = button("hangup", "Завершить звонок", () -> { if (group) { if (GroupCalls.instance != null) GroupCalls.instance.leave(false); } else if (PersonalCalls.instance != null) PersonalCalls.instance.end(); render(); });
            hangup.setBackground(CabinetStyle.shape(current, 0xFFEE1745, 24));
            banner.addView(hangup, new LinearLayout.LayoutParams(toPixels(48), toPixels(48)));
            wave = new Wave(current); banner.addView(wave, new LinearLayout.LayoutParams(toPixels(48), toPixels(28)));
            // Index 0 puts the banner above the existing content, full width (-1 is MATCH_PARENT)
            // and 56 dp tall.
            container.addView(banner, 0, new LinearLayout.LayoutParams(-1, toPixels(56)));
        }
        boolean mutedState = group ? groupState.muted : personal.muted;
        microphone.setImageDrawable(new LineIcon(mutedState ? "micOff" : "mic", 0xFFFFFFFF));
        microphone.setContentDescription(mutedState ? "Включить микрофон" : "Выключить микрофон");
        // For a personal call connectedAt > 0 switches from the status text to elapsed
        // milliseconds, clamped to int range before formatting.
        String status = group ? groupState.status : personal.connectedAt > 0 ? VoicePlayback.time((int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - personal.connectedAt)) : personal.status;
        title.setText((group ? groupState.name : personal.name) + " · " + status);
        if (group) {
            // Iterates over a copy of the links and samples only connected ones; each reply pulses
            // the wave on its own, and pulse keeps the louder value.
            for (GroupCalls.Link link : new ArrayList<>(groupState.links.values())) if (link.connected) sample(link.peer, groupState.muted);
        } else {
            sample(personal.peer, personal.muted);
        }
    }

    private void sample(PeerConnection peer, boolean muted) {
        // add returns false while a request for this peer is still outstanding.
        if (peer == null || !pending.add(peer)) return;
        long generation = epoch;
        try {
            peer.getStats(report -> handler.post(() -> {
                // Stats that arrive after the banner was torn down are dropped.
                if (generation != epoch) return;
                pending.remove(peer);
                if (wave == null) return;
                float amplitude = 0;
                for (RTCStats stat : report.getStatsMap().values()) {
                    Map<String, Object> fields = stat.getMembers();
                    // Reads "kind", falling back to "mediaType" when a stat has no "kind".
                    Object kind = fields.containsKey("kind") ? fields.get("kind") : fields.get("mediaType");
                    Object level = fields.get("audioLevel");
                    // inbound-rtp is received audio; media-source is the local microphone, counted
                    // only when unmuted. With inbound 0.05 and an unmuted source at 0.12,
                    // amplitude is 0.12, which pulse turns into 0.6.
                    if ("audio".equals(kind) && level instanceof Number && (stat.getType().equals("inbound-rtp") || !muted && stat.getType().equals("media-source"))) amplitude = Math.max(amplitude, ((Number) level).floatValue());
                }
                wave.pulse(amplitude);
            }));
        } catch (IllegalStateException ignored) { pending.remove(peer); }
    }

    private ImageButton button(String icon, String label, Runnable action) {
        ImageButton button = new ImageButton(activity); button.setImageDrawable(new LineIcon(icon, 0xFFFFFFFF));
        button.setPadding(toPixels(12), toPixels(12), toPixels(12), toPixels(12)); button.setBackgroundColor(0x00000000);
        button.setContentDescription(label); button.setOnClickListener(view -> action.run());
        return button;
    }

    private static final class Wave extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float amplitude; long last;
        Wave(Context context) {
            super(context); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(0xFF62D7BD); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }
        void pulse(float level) {
            if (!Float.isFinite(level)) return;
            // The level is scaled by 5 and clamped to 0..1, so 0.1 gives 0.5 and 0.3 or more gives
            // 1. The stored amplitude first decays to now, as onDraw does, then takes the louder.
            long now = SystemClock.uptimeMillis();
            amplitude = Math.max(amplitude * (float) Math.exp(-Math.max(0, now - last) / 300f), Math.min(1, Math.max(0, level) * 5));
            last = now;
            invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            // The amplitude decays with a 300 ms time constant (1 falls to about 0.37 after 300
            // ms), and the peak swing is 40% of the view height.
            float height = amplitude * (float) Math.exp(-Math.max(0, now - last) / 300f) * getHeight() * 0.4f;
            Path curve = new Path();
            for (int x = 0; x <= getWidth(); x += 2) {
                // About 12 radians span the width while the phase drifts 0.008 rad per ms; the
                // sin(πx/width) envelope pins both ends to the middle line, and Math.max guards a
                // zero width.
                float y = getHeight() / 2f + (float) Math.sin(x * 12f / Math.max(1, getWidth()) - now * 0.008) * height * (float) Math.sin(Math.PI * x / Math.max(1, getWidth()));
                if (x == 0) curve.moveTo(x, y); else curve.lineTo(x, y);
            }
            canvas.drawPath(curve, paint);
            // Redraws at 40 ms until the swing falls to 0.2 px: a 56 px view at amplitude 1 peaks
            // at 22.4 px and stops about 1 415 ms after the last pulse.
            if (height > 0.2f && isAttachedToWindow()) postInvalidateDelayed(40);
        }
    }
}
