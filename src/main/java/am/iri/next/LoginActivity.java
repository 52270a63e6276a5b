/*
 * Runs the phone-number step of sign-in for this app, and only when the launching intent carries
 * the linkPhone extra; otherwise it forwards to RegistrationActivity332 and finishes. The screen
 * is built in code into root, and refresh() derives which fields and buttons show from challenge,
 * pending, done and busy. perform() checks input, then sends a request, verify or claim call on
 * the single io thread and applies the JSON reply back on the main thread. While the activity is
 * resumed, tick runs every five seconds to update the retry countdown and to claim a waiting
 * application.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LoginActivity extends Activity {
	/**
	 * One background thread, so network calls run off the main thread in the order submitted;
	 * onDestroy shuts it down.
	 */
	final ExecutorService io = Executors.newSingleThreadExecutor();
	final Handler timer = new Handler(Looper.getMainLooper());
	/**
	 * challenge holds the challengeId from the last code request, and empty means no code is
	 * awaited; pending holds an application token, and empty means no application is waiting.
	 */
	String challenge = "", pending = "", installation;
	EditText phone, code;
	Button verify, request, change, email;
    TextView status;
    LinearLayout root;
	/**
	 * Uptime in milliseconds before which a new code may not be requested; it starts at zero, so
	 * the first request is allowed.
	 */
	long retryAt;
    int ink;
    /**
     * busy marks a call in flight, done marks a finished verification, and active is true only
     * between onResume and onPause so tick stops polling.
     */
    boolean busy, active, done, dark, linking;

	@Override
    public void onCreate(Bundle sav) {
        super.onCreate(sav);
        // When forwarding, nothing below runs and root stays null, which onResume checks.
        if (!getIntent().getBooleanExtra("linkPhone", false)) {
            startActivity(new Intent(this, RegistrationActivity332.class));
            finish();
            return;
        }
        linking = getIntent().getBooleanExtra("linkPhone", false);
		dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		ink = dark ? 0xFFE9EDEF : 0xFF111B21;
        SharedPreferences prefs = getSharedPreferences("phone-auth", MODE_PRIVATE);
        // The installation id is made once and persisted, so every later code request from this
        // install sends the same value.
        installation = prefs.getString("installation", "");
        if (installation.isEmpty()) {
            installation = UUID.randomUUID().toString();
            prefs.edit().putString("installation", installation).apply();
        }
        if (!linking) try { pending = PhonePending.load(this); } catch (Exception ignored) { }
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20));
		root.setBackgroundColor(dark ? 0xFF111B21 : 0xFFF5F8F7);
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setBackgroundColor(dark ? 0xFF111B21 : 0xFFF5F8F7);
		getWindow().getDecorView().setBackgroundColor(dark ? 0xFF111B21 : 0xFFF5F8F7);
		getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		scroll.addView(root);
		setContentView(scroll);
		// Pads the scroll view by the safe insets so content clears the system bars;
		// requestApplyInsets triggers the first pass.
		scroll.setOnApplyWindowInsetsListener((v, insets) -> {
			Rect safe = SafeInsets.read(insets, true);
			v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
			return insets;
		});
		scroll.requestApplyInsets();
        TextView title = new TextView(this);
        title.setText(linking ? "Подтвердить телефон" : "Вход в ИРИ");
        title.setTextSize(26);
		title.setTextColor(ink);
        root.addView(title);
		status = new TextView(this);
		status.setTextColor(ink);
		status.setPadding(0, dp(20), 0, dp(20));
		root.addView(status);
        status.setText(pending.isEmpty() ? "Введите номер с кодом страны. Новые аккаунты получают доступ после одобрения." : "Заявка ожидает одобрения администратора.");
        phone = field("+7 или +374", InputType.TYPE_CLASS_PHONE);
        code = field("Код из СМС", InputType.TYPE_CLASS_NUMBER);
        // Caps input at six characters, matching the six-digit check in perform.
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		verify = button("Подтвердить", () -> perform("verify"));
        request = button("Получить код", () -> perform("request"));
        // Drops the awaited code and the waiting application, including the saved token, which
        // returns the screen to phone entry.
        change = button("Изменить номер", () -> {
            challenge = "";
            pending = "";
            try { PhonePending.save(this, ""); } catch (Exception ignored) { }
            code.setText("");
            refresh();
        });
		email = button("Войти по почте", () -> startActivity(new Intent(this, EmailLoginActivity.class)));
		refresh();
    }
	/**
	 * Each call appends the button to root, so the call order in onCreate fixes the on-screen
	 * order; the two primary labels get a filled green background.
	 */
	Button button(String label, Runnable action) {
		Button b = new Button(this);
		b.setText(label);
		b.setAllCaps(false);
		boolean primary = label.equals("Получить код") || label.equals("Подтвердить");
		b.setTextColor(primary ? 0xFFFFFFFF : dark ? 0xFF50C9A8 : 0xFF008069);
		b.setMinHeight(dp(52));
		b.setElevation(0);
		b.setStateListAnimator(null);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dp(12));
		background.setColor(primary ? 0xFF008069 : 0x00000000);
		b.setBackground(background);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = dp(12);
		root.addView(b, lp);
		b.setOnClickListener(v -> action.run());
		return b;
	}
    /**
     * Converts dp to pixels with rounding, e.g. at density 2.625 dp(20) is round(52.5) = 53.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    EditText field(String hint, int type) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(type);
		edit.setTextColor(ink);
		edit.setHintTextColor(dark ? 0xFFAEBAC1 : 0xFF667781);
        edit.setSingleLine(true);
		// Text is not restored by the system, so a recreated screen starts empty.
		edit.setSaveEnabled(false);
		edit.setMinHeight(dp(54));
		edit.setPadding(dp(14), dp(12), dp(14), dp(12));
		GradientDrawable background = new GradientDrawable();
		background.setColor(dark ? 0xFF202C33 : 0xFFFFFFFF);
		background.setCornerRadius(dp(12));
		background.setStroke(dp(1), dark ? 0xFF3C4B52 : 0xFFDCE5E1);
		edit.setBackground(background);
        root.addView(edit);
        return edit;
    }
    /**
     * Example: pending empty, challenge set, not done shows code, verify, request and change, and
     * hides phone and email.
     */
    void refresh() {
        boolean registering = pending.isEmpty(), awaitingCode = !challenge.isEmpty();
        phone.setVisibility(registering && !awaitingCode && !done ? View.VISIBLE : View.GONE);
		code.setVisibility(registering && awaitingCode && !done ? View.VISIBLE : View.GONE);
		verify.setVisibility(code.getVisibility());
        request.setVisibility(registering && !done ? View.VISIBLE : View.GONE);
		change.setVisibility(!done && (awaitingCode || !registering) ? View.VISIBLE : View.GONE);
		email.setVisibility(!linking && registering && !done ? View.VISIBLE : View.GONE);
        // Rounds the remaining wait up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 =
        // 2; once retryAt has passed the max clamps it to 0.
        long seconds = Math.max(0, (retryAt - SystemClock.elapsedRealtime() + 999) / 1000);
        request.setText(seconds > 0 ? "Повторить через " + seconds + " с" : awaitingCode ? "Отправить код ещё раз" : "Получить код");
        request.setEnabled(!busy && seconds == 0);
        request.setAlpha(request.isEnabled() ? 1 : .5f);
        verify.setEnabled(!busy);
		change.setEnabled(!busy);
		phone.setEnabled(!busy);
		code.setEnabled(!busy);
		email.setEnabled(!busy);
    }
	void perform(String action) {
        if (busy || done) return;
        // Spaces, parentheses, dots and hyphens are stripped, so "+7 (912) 345-67-89" becomes
        // "+79123456789", which passes: a plus, a non-zero digit, then 7 to 14 more digits.
        String normalized = phone.getText().toString().replaceAll("[ ().-]", ""), entered = code.getText().toString();
        if (action.equals("request") && (!normalized.matches("\\+[1-9][0-9]{7,14}") || SystemClock.elapsedRealtime() < retryAt)) {
			status.setText("Проверьте номер с кодом страны или дождитесь повторной отправки.");
            return;
        }
		if (action.equals("verify") && !entered.matches("[0-9]{6}")) { status.setText("Введите шесть цифр из СМС"); return; }
        // Setting busy and refreshing before the call disables the controls, and the guard above
        // drops any further tap until the reply arrives.
        busy = true;
        refresh();
        // Snapshots taken now, so the background task uses the tokens as they were at submission
        // even if change clears them meanwhile.
        String credential = pending, session = challenge;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                if (action.equals("request")) body.put("phone", normalized).put("installation", installation);
                if (action.equals("verify")) body.put("challengeId", session).put("code", entered);
                // The linking path calls the account endpoint; otherwise the auth endpoint is
                // used, and the pending token is sent only for the claim action.
                JSONObject response = linking ? StageSession.api(this, "/api/account/phone/" + action, body) : StageSession.phonePost("/api/auth/phone/" + action, body, action.equals("claim") ? credential : null);
                // A token completes sign-in and clears any saved application; an applicationToken
                // alone is persisted so the application survives restarts.
                if (response.has("token")) { StageSession.save(this, response.getString("token")); PhonePending.save(this, ""); }
                else if (response.has("applicationToken")) PhonePending.save(this, response.getString("applicationToken"));
                runOnUiThread(() -> {
                    // The reply can arrive after the activity is gone, so UI updates are skipped
                    // then.
                    if (isDestroyed()) return;
                    busy = false;
					if (action.equals("request")) {
						challenge = response.optString("challengeId");
						// retryAfter is in seconds with a default of 60; a reply with retryAfter
						// 30 blocks new requests for 30000 ms.
						retryAt = SystemClock.elapsedRealtime() + response.optInt("retryAfter", 60) * 1000L;
						code.setText("");
						status.setText("Код отправлен на " + normalized + ". Действует " + response.optInt("expiresIn", 300) + " сек.");
                    } else if (!response.optBoolean("pending")) {
                        done = true;
                        code.setText("");
						status.setText("Номер подтверждён");
                        if (!linking) {
                            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("showChats", true));
                            finish();
                        }
                    } else {
                        if (response.has("applicationToken")) pending = response.optString("applicationToken");
                        challenge = "";
                        code.setText("");
						status.setText(response.optString("applicationStatus").equals("rejected") ? "Заявка отклонена. Обратитесь к администратору." : "Заявка ожидает одобрения администратора.");
                    }
                    refresh();
                });
            } catch (Exception e) {
                String message = StageSession.friendly(e);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    status.setText(message);
                    // Only this expiry message also discards the waiting application, so the next
                    // attempt starts from phone entry.
                    if (message.equals("Срок ожидания истёк. Получите новый код.")) { pending = ""; try { PhonePending.save(this, ""); } catch (Exception ignored) { } }
                    refresh();
                });
            }
        });
	}
	/**
	 * Reposts itself every 5000 ms while active; the refresh keeps the countdown label current,
	 * and a claim is sent only when an application waits and no call is in flight.
	 */
	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!active) return;
			refresh();
			if (!pending.isEmpty() && !busy) perform("claim");
			timer.postDelayed(this, 5_000);
		}
	};
	@Override
	protected void onDestroy() { active = false; timer.removeCallbacks(tick); io.shutdown(); super.onDestroy(); }
	@Override
	protected void onPause() { active = false; timer.removeCallbacks(tick); super.onPause(); }
	@Override
	protected void onResume() {
		super.onResume();
		// root is null only when onCreate forwarded away, in which case polling is not started.
		if (root == null) return;
		active = true;
		timer.post(tick);
	}
}
