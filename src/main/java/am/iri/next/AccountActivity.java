package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Without extras: this account's settings, the "Настройки" tab. With "peerId" (a device id): the
 * profile of that contact, where it is written to, called, and blocked or unblocked.
 */
public final class AccountActivity extends Activity {
    /** One worker runs the network calls in order, so a reload queued after a block sees it. */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    String peer;
    LinearLayout body;
    TextView status;
    /** The account (merged /api/auth/me and /api/profile) or the contact shown; empty until loaded. */
    JSONObject shown = new JSONObject();
    boolean staff, busy;

    int dp(int value) { return DirectoryStyle.dp(this, value); }

    /** Results that arrive after the screen closed are dropped. */
    void ui(Runnable task) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) task.run(); }); }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        peer = getIntent().getStringExtra("peerId");
    }

    /**
     * Rebuilt and reloaded on every return, so a phone confirmed, the app lock switched or a block
     * changed in another screen shows here at once.
     */
    @Override protected void onResume() { super.onResume(); render(); load(); }

    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    void render() {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(CabinetStyle.background(this));
        page.addView(DirectoryStyle.header(this, peer == null ? "Настройки" : "Контакт", this::finish));
        status = DirectoryStyle.text(this, "", 13, DirectoryStyle.muted(this)); status.setPadding(dp(20), 0, dp(20), 0); page.addView(status);
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, 0, 0, dp(24)); scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (peer == null) {
            settings();
            // Another tab goes back to MainActivity, which reads the "tab" extra in onNewIntent.
            page.addView(BottomNavigation.create(this, "Настройки", null, selected -> {
                startActivity(new Intent(this, MainActivity.class).putExtra("tab", selected).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }));
        } else contact();
        page.setOnApplyWindowInsetsListener((view, insets) -> { Rect r = SafeInsets.read(insets, true); view.setPadding(r.left, r.top, r.right, r.bottom); return insets; });
        setContentView(page);
        page.requestApplyInsets();
    }

    void settings() {
        String name = shown.optString("name"), nick = shown.optString("username"), phone = shown.optString("phone"), email = shown.optString("email");
        body.addView(card(name.isEmpty() ? "Мой аккаунт" : name, lines(nick.isEmpty() ? "" : "@" + nick, phone, email), shown.optString("avatar")));
        DirectoryStyle.section(body, "Аккаунт");
        body.addView(DirectoryStyle.option(this, "phone", "Номер телефона", phone.isEmpty() ? "Не подтверждён" : phone,
                () -> startActivity(new Intent(this, LoginActivity.class).putExtra("linkPhone", true))));
        body.addView(DirectoryStyle.option(this, "desktop", "Связанные устройства", "", () -> startActivity(new Intent(this, LinkedComputersActivity399.class))));
        body.addView(DirectoryStyle.option(this, "close", "Выйти", "", () -> new AlertDialog.Builder(this).setTitle("Выйти из аккаунта?")
                .setMessage("Переписка и файлы этого аккаунта будут удалены с телефона.").setNegativeButton("Отмена", null).setPositiveButton("Выйти", (dialog, which) -> signOut()).show()));
        DirectoryStyle.section(body, "Безопасность и данные");
        body.addView(DirectoryStyle.option(this, "lock", "Блокировка ИРИ", AppPrivacy.enabled(this) ? "Включена" : "Выключена", () -> AppPrivacy.settings(this)));
        body.addView(DirectoryStyle.option(this, "folder", "Кэш и хранилище", "", () -> startActivity(new Intent(this, StorageActivity.class))));
        DirectoryStyle.section(body, "Вкладки");
        boolean cabinet = BottomNavigation.enabled338(this);
        body.addView(DirectoryStyle.option(this, "briefcase", "Вкладка «Кабинет»", cabinet ? "Показана" : "Скрыта", () -> {
            getSharedPreferences("navigation338", MODE_PRIVATE).edit().putBoolean("cabinet", !cabinet).apply();
            render();
        }));
        DirectoryStyle.section(body, "Помощь");
        body.addView(DirectoryStyle.option(this, "info", "Поддержка", "", () -> startActivity(new Intent(this, SupportActivity.class))));
        // Only staff accounts see the admin console.
        if (staff) body.addView(DirectoryStyle.option(this, "settings", "Консоль администратора", "", () -> startActivity(new Intent(this, AdminActivity.class))));
    }

    void contact() {
        String name = shown.optString("name"), nick = shown.optString("username"), phone = shown.optString("phone"), email = shown.optString("email");
        boolean blocked = shown.optBoolean("blocked");
        body.addView(card(name.isEmpty() ? "Контакт" : name, lines(nick.isEmpty() ? "" : "@" + nick, phone, email, blocked ? "Контакт заблокирован" : ""), shown.optString("avatar")));
        LinearLayout actions = new LinearLayout(this); actions.setPadding(dp(12), dp(4), dp(12), dp(8));
        actions.addView(cell(DirectoryStyle.action(this, "chat", "Написать сообщение", () -> startActivity(new Intent(this, NetworkChatActivity.class).putExtra("peerId", peer))), "Сообщение"), new LinearLayout.LayoutParams(0, -2, 1));
        // A blocked contact cannot be called, as in the chat.
        for (boolean video : new boolean[]{false, true}) {
            TextView call = DirectoryStyle.action(this, video ? "video" : "phone", video ? "Видеозвонок" : "Аудиозвонок", () -> {
                if (!shown.optBoolean("blocked")) startActivity(new Intent(this, CallActivity.class).putExtra("remote", peer).putExtra("name", name).putExtra("video", video));
            });
            call.setEnabled(!blocked); call.setAlpha(blocked ? .4f : 1f);
            actions.addView(cell(call, video ? "Видео" : "Звонок"), new LinearLayout.LayoutParams(0, -2, 1));
        }
        body.addView(actions);
        DirectoryStyle.section(body, "Переписка");
        body.addView(DirectoryStyle.option(this, "folder", "Медиа, ссылки и документы", "", () -> startActivity(new Intent(this, StorageActivity.class)
                .putExtra("peerId", peer).putExtra("name", name).putExtra("group", false))));
        body.addView(DirectoryStyle.option(this, "trash", "Управление хранилищем", "", () -> startActivity(new Intent(this, StorageActivity.class)
                .putExtra("peerId", peer).putExtra("name", name).putExtra("group", false).putExtra("storage", true))));
        DirectoryStyle.section(body, "Безопасность");
        body.addView(DirectoryStyle.option(this, "lock", blocked ? "Разблокировать" : "Заблокировать", "", () -> {
            if (blocked) block(false);
            else new AlertDialog.Builder(this).setTitle("Заблокировать контакт?").setMessage("Переписка и звонки с ним будут недоступны, пока вы его не разблокируете.")
                    .setNegativeButton("Отмена", null).setPositiveButton("Заблокировать", (dialog, which) -> block(true)).show();
        }));
    }

    /** A round action over its short label. */
    View cell(TextView action, String label) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.addView(action, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView caption = DirectoryStyle.text(this, label, 12, DirectoryStyle.muted(this)); caption.setGravity(Gravity.CENTER); caption.setPadding(0, dp(4), 0, 0);
        cell.addView(caption);
        return cell;
    }

    /** Joins the non-empty values, one to a line. */
    static String lines(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) if (!value.isEmpty()) out.append(out.length() == 0 ? "" : "\n").append(value);
        return out.toString();
    }

    /** The photo over the first letter, the name and the detail lines, centred. */
    View card(String title, String details, String photo) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER_HORIZONTAL); card.setPadding(dp(20), dp(12), dp(20), dp(12));
        FrameLayout avatar = new FrameLayout(this); avatar.setBackground(DirectoryStyle.shape(this, DirectoryStyle.dark(this) ? 0xff264a3e : 0xffdef1e7, 48)); avatar.setClipToOutline(true);
        TextView letter = DirectoryStyle.text(this, title.substring(0, 1).toUpperCase(), 40, AppAppearance.accent(this)); letter.setGravity(Gravity.CENTER);
        avatar.addView(letter, new FrameLayout.LayoutParams(-1, -1));
        // An undecodable photo leaves the letter.
        if (!photo.isEmpty()) try { byte[] raw = Base64.decode(photo, Base64.NO_WRAP); Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length); if (bitmap != null) { ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setImageBitmap(bitmap); image.setContentDescription("Фото профиля"); avatar.addView(image, new FrameLayout.LayoutParams(-1, -1)); } } catch (Exception ignored) {}
        card.addView(avatar, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView name = DirectoryStyle.text(this, title, 22, DirectoryStyle.ink(this)); name.setTypeface(null, Typeface.BOLD); name.setGravity(Gravity.CENTER); name.setPadding(0, dp(12), 0, dp(4));
        card.addView(name);
        if (!details.isEmpty()) { TextView more = DirectoryStyle.text(this, details, 15, DirectoryStyle.muted(this)); more.setGravity(Gravity.CENTER); card.addView(more); }
        return card;
    }

    void load() {
        if (peer == null) io.execute(() -> {
            try {
                // /api/auth/me names the account (phone, e-mail); /api/profile adds the nick and photo.
                JSONObject me = StageSession.api(this, "/api/auth/me", null), account = new JSONObject();
                JSONObject identity = me.optJSONObject("user"), profile = StageSession.api(this, "/api/profile", null).optJSONObject("user");
                for (JSONObject part : new JSONObject[]{identity, profile}) if (part != null) for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) { String key = keys.next(); account.put(key, part.get(key)); }
                // A refusal here only hides the console.
                boolean access; try { access = StageSession.api(this, "/api/staff/access", null).optBoolean("staff"); } catch (Exception refused) { access = false; }
                boolean allowed = access;
                ui(() -> { shown = account; staff = allowed; render(); });
            } catch (Exception failure) {
                String message = StageSession.friendly(failure);
                ui(() -> status.setText(message));
            }
        });
        else io.execute(() -> {
            // The stored contact shows at once; the server's copy replaces it.
            try (SignalTransport transport = new SignalTransport(this, true)) {
                JSONObject stored = transport.contact(peer, false);
                ui(() -> { shown = stored; render(); });
                JSONObject fresh = transport.contact(peer, true);
                ui(() -> { shown = fresh; render(); });
            } catch (Exception failure) { ui(() -> status.setText("Не удалось обновить данные контакта")); }
        });
    }

    /**
     * Queues this account's data for deletion (the next start or sign-in removes it), withdraws this
     * device's push registration, clears the stored session as rejectLinked does and opens the sign-in screen in a new task.
     */
    void signOut() {
        if (busy) return;
        busy = true;
        io.execute(() -> {
            try {
                // The account as the transport learns it; finishDeletions also reaches a linked phone's "account-link" folders from it.
                String account = StageSession.savedAccount(this);
                if (account == null) account = StageSession.api(this, "/api/auth/me", null).getString("userId");
                StageSession.queueDeletion(this, account);
                // This device stops receiving pushes; an unreachable server does not stop the sign-out.
                try { StageSession.api(this, "/api/push/register", new JSONObject().put("enabled", false)); } catch (Exception unreachable) { }
                if (!getSharedPreferences("next-signal-session", MODE_PRIVATE).edit().clear().commit()) throw new java.io.IOException("Session persistence failed");
                getSharedPreferences("push", MODE_PRIVATE).edit().remove("contacts").commit();
                // The call engines drop the transport they keep for this account.
                ui(() -> { PersonalCalls.get(this).resetSession(); GroupCalls.get(this).resetSession(); startActivity(new Intent(this, RegistrationActivity332.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); });
            } catch (Exception failure) {
                ui(() -> { busy = false; toast("Не удалось выйти. Повторите попытку."); });
            }
        });
    }

    /**
     * Sends the block to the server, then refreshes the stored contact, whose "blocked" the chat
     * reads before it sends or calls.
     */
    void block(boolean blocked) {
        if (busy) return;
        busy = true;
        io.execute(() -> {
            try (SignalTransport transport = new SignalTransport(this, true)) {
                transport.sessionRequest("/api/blocks", new JSONObject().put("peer", peer).put("blocked", blocked));
                JSONObject fresh = transport.contact(peer, true);
                ui(() -> { busy = false; shown = fresh; render(); toast(blocked ? "Контакт заблокирован" : "Контакт разблокирован"); });
            } catch (Exception failure) {
                ui(() -> { busy = false; toast("Не удалось сохранить. Повторите попытку."); });
            }
        });
    }
}
