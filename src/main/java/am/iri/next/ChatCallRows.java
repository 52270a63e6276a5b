/*
 * Builds chat timeline rows that mix a conversation's messages with its call history, and renders
 * and redials call rows. merge turns each matching call into a message-like row with state "call"
 * and the raw call under "_call", sorted by creation time. collapse folds runs of similar calls
 * into one row with a count and a summed duration. card draws such a row, and repeat starts a new
 * call from it, refreshing group calls through SignalTransport.callHistory first.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Слияние сообщений чата с историей звонков этого собеседника. */
final class ChatCallRows {
    static JSONArray merge(JSONArray messages, JSONArray calls,
            String peer, boolean group) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            items.add(messages.getJSONObject(i));
        }
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (!call.optString("peer").equals(peer)
                    || call.optBoolean("group") != group) continue;
            items.add(new JSONObject()
                    .put("id", "call:" + call.optString("id"))
                    .put("text", "")
                    .put("created", call.optLong("created"))
                    .put("outgoing", call.optString("direction")
                            .equals("outgoing"))
                    .put("state", "call")
                    .put("_call", call));
        }
        // Ties on created time are broken by the id string, so a call and a message from the same
        // millisecond keep a stable order between merges.
        items.sort((a, b) -> {
            int compare = Long.compare(a.optLong("created"),
                    b.optLong("created"));
            return compare == 0 ? a.optString("id").compareTo(
                    b.optString("id")) : compare;
        });
        return new JSONArray(items);
    }

    /** Объединяет подряд идущие однотипные звонки одного дня в одну строку. */
    static JSONArray collapse(JSONArray rows) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // The format uses the device's default time zone, so two calls share a day exactly when
        // their local dates match.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject call = row.optJSONObject("_call");
            // Only the last row already output is compared. A message row has no "_call", so
            // previous is null after it, and calls separated by a message never merge.
            JSONObject previousRow = out.isEmpty() ? null
                    : out.get(out.size() - 1);
            JSONObject previous = previousRow == null ? null
                    : previousRow.optJSONObject("_call");
            if (call != null && previous != null
                    && call.optString("peer").equals(
                    previous.optString("peer"))
                    && call.optString("direction").equals(
                    previous.optString("direction"))
                    && call.optInt("video") == previous.optInt("video")
                    && call.optBoolean("missed") == previous.optBoolean(
                    "missed")
                    && call.optBoolean("group") == previous.optBoolean(
                    "group")
                    && day.format(new Date(call.optLong("created")))
                    .equals(day.format(new Date(previous.optLong("created"))))) {
                // The merged call takes the newer call's fields, and an unmerged call counts as 1.
                // Folding a third call into a row of two gives _count 3, and durations of 60 and
                // 45 seconds give 105.
                JSONObject merged = new JSONObject(call.toString())
                        .put("_count", previous.optInt("_count", 1)
                                + call.optInt("_count", 1))
                        .put("durationSeconds", previous.optInt(
                                "durationSeconds") + call.optInt(
                                "durationSeconds"));
                // The previous row is copied rather than edited, so the input objects stay
                // unchanged. The row keeps the id and created time of the first call in the run.
                out.set(out.size() - 1, new JSONObject(previousRow.toString())
                        .put("_call", merged));
            } else out.add(row);
        }
        return new JSONArray(out);
    }
    /**
     * Draws the call as a wrap-content bubble, aligned right for outgoing calls and left
     * otherwise, with padding, radius and margins scaled from 12 dp. Tapping it calls repeat with
     * peer as the fallback name.
     */
    static View card(Activity a, JSONObject call, String peer) {
        float density = a.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        boolean outgoing = call.optString("direction").equals("outgoing");
        boolean video = call.optInt("video") == 1;
        LinearLayout row = new LinearLayout(a);
        row.setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
        TextView view = new TextView(a);
        // A duration of 125 seconds reads "2:05", and a zero or missing duration shows the call
        // prompt instead. A _count of 3 adds " (3)" to the title.
        int seconds = call.optInt("durationSeconds");
        view.setText((video ? "▣  " : "☎  ")
                + (call.optBoolean("missed") ? "Пропущенный " : "")
                + (video ? "видеозвонок" : "аудиозвонок")
                + (call.optInt("_count", 1) > 1
                ? " (" + call.optInt("_count") + ")" : "") + "\n"
                + (seconds > 0 ? String.format(Locale.ROOT, "%d:%02d",
                seconds / 60, seconds % 60) : "Нажмите, чтобы позвонить")
                + "    " + new SimpleDateFormat("HH:mm",
                Locale.getDefault()).format(new Date(
                call.optLong("created"))));
        view.setTextSize(14); view.setTextColor(call.optBoolean("missed")
                ? 0xffb3261e : 0xff16221c); view.setPadding(pad, pad, pad, pad);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(outgoing ? 0xffd6f5d0 : 0xfff0f1f1);
        shape.setCornerRadius(pad * 1.5f); view.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, pad / 3, 0, pad / 3); row.addView(view, params);
        view.setOnClickListener(t -> repeat(a, call, peer)); return row;
    }
    /**
     * Nothing starts while PersonalCalls or GroupCalls reports an active call. One-to-one calls go
     * straight to CallActivity, while group calls fetch history on a worker thread first.
     */
    static void repeat(Activity a, JSONObject item, String fallbackName) {
        if (PersonalCalls.get(a).active || GroupCalls.get(a).active) {
            Toast.makeText(a, "Сначала завершите звонок",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean video = item.optInt("video") == 1;
        if (!item.optBoolean("group")) {
            a.startActivity(new Intent(a, CallActivity.class)
                    .putExtra("remote", item.optString("peer"))
                    .putExtra("name", fallbackName).putExtra("video", video));
            return;
        }
        new Thread(() -> {
            try (SignalTransport transport = new SignalTransport(a, true)) {
                // The entry from the fetched history with the same id replaces the passed item. If
                // no entry matches, the item itself is used.
                JSONArray history = transport.callHistory(true);
                JSONObject fresh = item;
                for (int i = 0; i < history.length(); i++) {
                    if (item.optString("id").equals(
                            history.getJSONObject(i).optString("id"))) {
                        fresh = history.getJSONObject(i);
                    }
                }
                JSONObject call = fresh;
                a.runOnUiThread(() -> {
                    // The screen may have closed while the history loaded, and in that case
                    // nothing is started.
                    if (a.isFinishing()) return;
                    // A call flagged canRejoin is reopened by its room id instead of being started
                    // anew.
                    if (call.optBoolean("canRejoin")) {
                        a.startActivity(new Intent(a, GroupCallActivity.class)
                                .putExtra("rejoinRoom", call.optString("id")));
                        return;
                    }
                    JSONArray participants = call.optJSONArray("participants");
                    JSONArray ids = new JSONArray();
                    if (participants != null) {
                        for (int i = 0; i < participants.length(); i++) {
                            if (!participants.optJSONObject(i).optBoolean(
                                    "self")) {
                                ids.put(participants.optJSONObject(i)
                                        .optString("id"));
                            }
                        }
                    }
                    // A call is redialled only with one to three participants not marked self; an
                    // empty or larger list shows a toast instead.
                    if (ids.length() == 0 || ids.length() > 3) {
                        Toast.makeText(a, "Состав звонка недоступен",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    a.startActivity(new Intent(a, GroupCallActivity.class)
                            .putExtra("groupId", call.optString("peer"))
                            .putExtra("name", fallbackName)
                            .putExtra("video", video)
                            .putExtra("members", ids.toString())
                            .putExtra("previousRoom", call.optString("id")));
                });
            } catch (Exception e) { a.runOnUiThread(() -> Toast.makeText(a,
                    "Не удалось проверить звонок. Проверьте связь.",
                    Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
