/*
 * Builds and posts push notifications for chats and for a business area, registers the device's
 * messaging token with the server, and turns notification taps back into the right screen.
 * activate creates the channel, asks once for notification permission, saves the token in the
 * "push" preferences and schedules PushRegistrationJob, which calls register to send it. show and
 * business post notifications whose tap intents carry iri_* extras; route reads those extras later
 * and may resolve the chat through a background SignalTransport lookup. The "push" preferences are
 * the shared state: the token, the contact cache written by cache, and the unread and dedupe
 * markers read by show.
 */
package am.iri.next;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushNotifications {
    static final String CHANNEL = "messages";
    /**
     * Serves both as the JobScheduler job id and as the permission request code in activate;
     * scheduling again with this id replaces the pending job rather than adding a second one.
     */
    static final int JOB = 2101;
    /**
     * A single worker thread, so register calls from PushRegistrationJob run one after another and
     * never overlap.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Creating a channel whose id already exists only updates its name and description, so this
     * can run before every post.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel messages = new NotificationChannel(CHANNEL,
                "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        messages.setShowBadge(true);
        messages.setDescription("Новые сообщения в личных переписках и группах");
        // Private lock-screen visibility; show supplies the public placeholder displayed in its
        // place.
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(messages);
    }

    static void activate(Activity activity) {
        channels(activity);
        // Asks only on Android 13 and later, only if not yet granted, and only once: the "asked"
        // flag is written before the request, so a dismissed prompt is not shown again on later
        // launches.
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !activity.getSharedPreferences("push", Context.MODE_PRIVATE)
                .getBoolean("asked", false)) {
            activity.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .edit().putBoolean("asked", true).apply();
            activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, JOB);
        }
        // The token arrives asynchronously, so the job is scheduled now and again once the token
        // is stored, because register returns false while no token is saved.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            activity.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .edit().putString("token", token).apply();
            schedule(activity);
        });
        schedule(activity);
    }

    static void schedule(Context context) {
        // Without a session there is nothing to register, so no job is queued.
        if (!StageSession.present(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo job = new JobInfo.Builder(JOB,
                new ComponentName(context, PushRegistrationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    static boolean register(Context context) {
        try {
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // When notifications are disabled the server gets enabled false instead of the token.
            boolean granted = notifications.areNotificationsEnabled();
            String token = context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .getString("token", "");
            // False here makes PushRegistrationJob ask for a reschedule, so registration keeps
            // retrying until a token has been saved.
            if (token.isEmpty()) return false;
            JSONObject receipt = StageSession.api(context, "/api/push/register",
                    granted ? new JSONObject().put("provider", "fcm")
                            .put("environment", "production")
                            .put("token", token)
                            : new JSONObject().put("enabled", false));
            // Fields missing from the reply are stored as false.
            context.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                    .putBoolean("registered", receipt.optBoolean("registered"))
                    .putBoolean("providerReady", receipt.optBoolean("providerConfigured"))
                    .apply();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Finds where a notification sequence leads. A direct "notification-route:" record wins;
     * otherwise each "inbox:" record is scanned for a matching notificationSequence. For a group
     * message, chat and wireChat are the group id and message is the group root; for a direct one,
     * chat is the sender, message its id and wireChat is wireSender, falling back to sender.
     * Returns null when nothing matches. sequence must be numeric, or parseLong throws.
     */
    static JSONObject notificationRoute(SignalTransport transport, String sequence)
            throws Exception {
        JSONObject exact = transport.read("notification-route:" + sequence);
        if (exact != null) return exact;
        long number = Long.parseLong(sequence);
        for (String key : transport.keys()) {
            if (!key.startsWith("inbox:")) continue;
            JSONObject stored = transport.read(key);
            if (stored != null && stored.optLong("notificationSequence") == number) {
                JSONObject group = stored.optJSONObject("group");
                return new JSONObject()
                        .put("chat", group == null ? stored.optString("sender") : group.optString("id"))
                        .put("message", group == null ? stored.optString("id") : group.optString("root"))
                        .put("group", group != null)
                        .put("wireChat", group == null ? stored.optString("wireSender",
                                stored.optString("sender")) : group.optString("id"));
            }
        }
        return null;
    }

    /**
     * Handles a tap intent; returns false when it carries no valid chat, and true once a screen
     * launch has been started or queued.
     */
    static boolean route(Activity activity, Intent intent) {
        if ("true".equals(intent.getStringExtra("iri_business"))) {
            String chat = intent.getStringExtra("iri_chat");
            // The extras are removed so the same intent, delivered again, is not routed a second
            // time.
            intent.removeExtra("iri_business");
            intent.removeExtra("iri_chat");
            // Only lowercase hyphenated ids pass; anything else is refused before any activity
            // starts.
            if (chat == null
                    || !chat.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"))
                return false;
            activity.startActivity(new Intent(activity, BusinessActivity.class)
                    .putExtra("mode", "notices").putExtra("profile", chat));
            return true;
        }
        String chat = intent.getStringExtra("iri_chat");
        boolean group = "true".equals(intent.getStringExtra("iri_group"));
        if (chat == null
                || !chat.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
            return false;
        String chosen = chat;
        String source = intent.getStringExtra("iri_message");
        String routeSequence = intent.getStringExtra("iri_event");
        // Only iri_chat is removed here, and it alone decides whether a later call routes again.
        intent.removeExtra("iri_chat");
        // The store lookup runs off the UI thread; the method returns true at once and the screen
        // opens afterwards.
        new Thread(() -> {
            String resolvedChat = chosen;
            String message = source;
            try {
                // With no saved account, or on any error, the chat and message from the intent are
                // used unchanged.
                if (StageSession.savedAccount(activity) != null) try (SignalTransport transport
                             = new SignalTransport(activity, true)) {
                    // At most 18 digits keeps the value within long range, so parseLong in
                    // notificationRoute cannot overflow.
                    if (routeSequence != null && routeSequence.matches("[0-9]{1,18}")) {
                        JSONObject route = notificationRoute(transport, routeSequence);
                        if (route != null) {
                            // A non-null result replaces the intent's chat, and the message then
                            // comes from the route.
                            String linked = LinkedOwnCopy.notificationChat(route, chosen, group);
                            if (linked != null) {
                                resolvedChat = linked;
                                message = route.optString("message");
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            String destination = resolvedChat;
            String origin = message;
            // The activity may have been destroyed while the lookup ran; in that case nothing is
            // started.
            activity.runOnUiThread(() -> {
                if (!activity.isDestroyed()) activity.startActivity(
                        destination151(activity, group, destination, origin));
            });
        }, "iri-notification-open").start();
        return true;
    }

    /**
     * Groups open GroupActivity with groupId, other chats NetworkChatActivity with peerId;
     * sourceMessage is added only when message has the lowercase UUID shape, so null or malformed
     * ids are left out.
     */
    static Intent destination151(Context context, boolean group, String conversation,
                                 String message) {
        Intent next = new Intent(context, group ? GroupActivity.class : NetworkChatActivity.class)
                .putExtra(group ? "groupId" : "peerId", conversation);
        if (message != null && message.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
            next.putExtra("sourceMessage", message);
        return next;
    }

    /**
     * Handles a message received while the app is not in view: control messages and accounting
     * payloads are skipped, and the rest become the same iri_* map a push carries and go to show.
     * No iri_event is set, so show's dedupe check does not apply.
     */
    static void received(Context context, JSONObject message) {
        if (appOpen(context) || message.optBoolean("control") || message.has("accountingShare")
                || message.has("accounting")) return;
        JSONObject group = message.optJSONObject("group");
        if (group != null && group.optBoolean("control")) return;
        Map<String, String> data = new HashMap<>();
        // For groups the chat is the group id and the message the group root, matching
        // notificationRoute.
        data.put("iri_chat", group == null ? message.optString("sender") : group.optString("id"));
        data.put("iri_group", String.valueOf(group != null));
        data.put("iri_sender", message.optString("sender"));
        data.put("iri_message", group == null ? message.optString("id") : group.optString("root"));
        show(context, data);
    }

    /**
     * Stores id to name and avatar for at most the first 500 contacts, skipping blocked ones, so
     * show can title notifications without opening the store. A contact without an id throws,
     * which drops the whole update and keeps the previous cache.
     */
    static void cache(Context context, JSONArray contacts) {
        try {
            JSONObject summary = new JSONObject();
            for (int index = 0; index < Math.min(contacts.length(), 500); index++) {
                JSONObject contact = contacts.getJSONObject(index);
                if (contact.optBoolean("blocked")) continue;
                summary.put(contact.getString("id"), new JSONObject()
                        .put("name", contact.optString("name"))
                        .put("avatar", contact.optString("avatar")));
            }
            context.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                    .putString("contacts", summary.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Syncs posted notifications with unread counts keyed by chat id. Only notifications whose
     * iri_chat extra appears in chats are touched: zero removes it, an equal count leaves it, any
     * other count rebuilds it. For example, chats {"X": 3} and a posted count of 1 rebuild it with
     * number 3.
     */
    static void updateUnread(Context context, JSONObject chats) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            Notification source = notification.getNotification();
            // Notices are posted without this extra, so they read as an empty id and are normally
            // skipped.
            String chat = source.extras.getString("iri_chat", "");
            if (!chats.has(chat)) continue;
            int unread = chats.optInt(chat);
            if (unread == 0) {
                manager.cancel(notification.getTag(), notification.getId());
                continue;
            }
            if (source.number == unread) continue;
            Notification.Builder rebuilt = Notification.Builder.recoverBuilder(context, source)
                    .setNumber(unread)
                    .setOnlyAlertOnce(true);
            manager.notify(notification.getTag(), notification.getId(), rebuilt.build());
        }
    }

    /**
     * Gives each conversation a fixed 32-character hex tag from the first 16 bytes of its SHA-256,
     * so a newer notification for the same chat replaces the older one. If the digest is
     * unavailable, the raw id is used.
     */
    static String tag(String conversation) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(conversation.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (int index = 0; index < 16; index++)
                result.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
            return result.toString();
        } catch (Exception ignored) {
            return conversation;
        }
    }

    /**
     * Reports to the server that a push arrived, sending the receipt device and proof from the
     * payload. Nothing is sent unless device has the lowercase UUID shape and proof is present and
     * at most 4096 characters long. Runs synchronously with 1.5-second timeouts, and every error
     * is swallowed.
     */
    static void confirmArrival(Map<String, String> data) {
        String device = data.get("iri_receipt_device");
        String proof = data.get("iri_receipt_proof");
        boolean valid = device != null
                && device.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                && proof != null && proof.length() <= 4096;
        if (!valid) return;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(StageSession.origin402() + "/api/push/received")
                    .openConnection();
            // Redirects are not followed, so the body goes only to the configured origin.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", StageSession.origin402());
            connection.setDoOutput(true);
            byte[] body = new JSONObject().put("device", device).put("proof", proof)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length so the body is streamed without chunking.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Reading the status completes the exchange; the value itself is not used.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * True only when an activity is resumed, the screen is on and the device is unlocked; if any
     * of these fails, notifications are shown.
     */
    static boolean appOpen(Context context) {
        return NextApplication.resumed > 0
                && context.getSystemService(PowerManager.class).isInteractive()
                && !context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * True only if the app is open and the visible screen is the chat or group with this id; show
     * then stays silent for that conversation.
     */
    static boolean conversationOpen(Context context, String conversation) {
        if (!appOpen(context) || conversation == null || conversation.isEmpty()) return false;
        Activity visible = NextApplication.visibleActivity.get();
        return (visible instanceof NetworkChatActivity
                && conversation.equals(((NetworkChatActivity) visible).remote))
                || (visible instanceof GroupActivity
                && conversation.equals(((GroupActivity) visible).gid));
    }

    /**
     * Posts one notification per chat. Business payloads, chats already on screen and ids not in
     * lowercase UUID form are dropped. The title is the cached sender name, then the cached chat
     * name, then the app name.
     */
    static void show(Context context, Map<String, String> data) {
        if (conversationOpen(context, data.get("iri_chat"))
                && !"true".equals(data.get("iri_business"))) return;
        if ("true".equals(data.get("iri_business"))) return;
        String chat = data.get("iri_chat");
        if (chat == null || !chat.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) return;
        // Skip events already stored and read for the same account, unless it is a notice.
        try {
            // A missing event reads as 0, and a non-numeric one throws into the empty catch;
            // either way the check is skipped. For example, event 42 with unread-through 50, the
            // same owner and "42" in stored-packets263 is dropped.
            long sequence = Long.parseLong(data.getOrDefault("iri_event", "0"));
            if (sequence > 0 && sequence <= context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .getLong("unread-through", 0)
                    && Objects.equals(StageSession.savedAccount(context),
                    context.getSharedPreferences("push", Context.MODE_PRIVATE)
                            .getString("stored-owner263", ""))
                    && context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .getStringSet("stored-packets263", Collections.emptySet())
                    .contains(Long.toString(sequence))
                    && !"true".equals(data.get("iri_notice"))) return;
        } catch (Exception ignored) {
        }
        channels(context);
        Intent open = new Intent(context, MainActivity.class)
                .setData(Uri.parse("iri://chat/" + chat))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("iri_chat", chat)
                .putExtra("iri_group", data.get("iri_group"))
                .putExtra("iri_event", data.get("iri_event"))
                .putExtra("iri_message", data.get("iri_message"));
        // Using the chat's hash as the request code keeps one pending intent per chat, and
        // update-current refreshes its extras to the newest event.
        PendingIntent activity = PendingIntent.getActivity(context, chat.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean group = "true".equals(data.get("iri_group"));
        // The default applies only when iri_sender is absent: a group then has no sender, and a
        // direct chat uses the chat id.
        String sender = data.getOrDefault("iri_sender", group ? "" : chat);
        JSONObject summary = new JSONObject();
        JSONObject person = null;
        try {
            JSONObject contacts = new JSONObject(context.getSharedPreferences("push", Context.MODE_PRIVATE)
                    .getString("contacts", "{}"));
            person = contacts.optJSONObject(sender);
            // Either lookup may return null; the title and conversation-title code below checks
            // for that.
            summary = contacts.optJSONObject(chat);
        } catch (Exception ignored) {
        }
        boolean notice = "true".equals(data.get("iri_notice"));
        String senderName = person == null ? "" : person.optString("name");
        String text = notice ? "Изменился состав администраторов группы с геопозицией"
                : "Новое сообщение";
        // Shown on a locked screen in place of the real notification, so the sender and text stay
        // hidden there.
        Notification placeholder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.push_message)
                .setContentTitle("ИРИ").setContentText("Новое уведомление").build();
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.push_message)
                .setContentTitle(senderName.isEmpty() ? (summary == null ? "ИРИ"
                        : summary.optString("name", "ИРИ")) : senderName)
                .setContentText(text)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(placeholder)
                .setContentIntent(activity);
        // Conversation style and avatar are used only for regular messages whose sender name is
        // cached.
        if (!notice && !senderName.isEmpty()) {
            Person.Builder sourcePerson = new Person.Builder().setName(senderName).setKey(sender);
            try {
                // A bad or missing avatar leaves the notification without a picture; decode errors
                // are ignored.
                byte[] avatar = Base64.decode(person.optString("avatar"), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                    sourcePerson.setIcon(Icon.createWithBitmap(bitmap));
                }
            } catch (Exception ignored) {
            }
            Notification.MessagingStyle style = new Notification.MessagingStyle(
                    new Person.Builder().setName("Вы").build())
                    .setGroupConversation(group)
                    .addMessage(text, System.currentTimeMillis(), sourcePerson.build());
            if (group) style.setConversationTitle(summary == null ? "Группа"
                    : summary.optString("name", "Группа"));
            builder.setStyle(style);
        }
        int unread;
        try {
            // Counts below 1 become 1 and unparsable ones fall back to 1; for example, "0" gives 1
            // and "7" gives 7.
            unread = Math.max(1, Integer.parseInt(data.getOrDefault("iri_chat_unread", "1")));
        } catch (Exception ignored) {
            unread = 1;
        }
        Bundle route = new Bundle();
        route.putString("iri_chat", chat);
        // updateUnread later matches on this iri_chat extra; notices get neither a number nor the
        // extra.
        if (!notice) builder.setNumber(unread).setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .addExtras(route);
        Notification notification = builder.build();
        try {
            // Id 0 with the chat's tag gives one slot per chat; a SecurityException when posting
            // is ignored.
            context.getSystemService(NotificationManager.class)
                    .notify(tag(chat), 0, notification);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Posts a notification for a business profile; its tap intent sets iri_business, so route
     * opens BusinessActivity in notices mode. The "business:" tag keeps it apart from chat
     * notifications with the same id, and a newer event replaces the older one.
     */
    static void business(Context context, Map<String, String> data) {
        String profile = data.get("iri_chat");
        if (profile == null || !profile.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"))
            return;
        channels(context);
        Intent open = new Intent(context, MainActivity.class)
                .setData(Uri.parse("iri://business/" + profile))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("iri_business", "true")
                .putExtra("iri_chat", profile);
        PendingIntent activity = PendingIntent.getActivity(context, profile.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.push_message)
                .setContentTitle("ИРИ · Деловой кабинет")
                .setContentText("Новое событие в деловом кабинете")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(activity)
                .build();
        try {
            context.getSystemService(NotificationManager.class)
                    .notify("business:" + profile, 0, notification);
        } catch (SecurityException ignored) {
        }
    }
}
