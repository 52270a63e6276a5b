/*
 * Runs sign-in and onboarding as a small state machine over the string step, which moves between
 * identity entry, code verification, waiting for approval and profile setup. draw() rebuilds the
 * whole screen from the fields. refresh() only updates enabled state, the spinner, the error text
 * and the resend countdown. Network and storage work runs on one background executor. Its results
 * come back through ui(), which drops them once the activity is finishing or destroyed. perform()
 * sends one request per action and picks the next step from the reply: a token, a pending
 * application or a new challenge. enter() hands off to MainActivity.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RegistrationActivity332 extends Activity {
  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to tell the photo
   * picker apart from the account-link screen.
   */
  private static final int SELECT_PHOTO = 332;
  private static final int PHONE_LINK_FEATURES = 402;
  /**
   * Upper bound in bytes on the JPEG avatar before Base64 encoding; the quality loop in
   * onActivityResult stops at the first encoding that fits.
   */
  private static final int MAX_AVATAR = 9000;
  /**
   * Key in the registration332 preferences; true means a session exists but the profile form must
   * still be completed.
   */
  private static final String PROFILE_REQUIRED = "profileRequired";
  /**
   * Compared for equality with the text StageSession.friendly returns; a match resets a pending
   * application and goes back to identity entry.
   */
  private static final String EXPIRED = "Срок ожидания истёк. Получите новый код.";
  /**
   * A single thread, so background tasks run one at a time in the order they were submitted.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  final Handler handler = new Handler(Looper.getMainLooper());
  LinearLayout root;
  EditText input;
  EditText name;
  EditText nick;
  Button requestButton;
  Button phoneLinkButton;
  ProgressBar progress;
  TextView error;
  /**
   * Holds identity, code, pending or profile; draw() shows the profile screen for any value other
   * than the first three.
   */
  String step = "identity";
  String method = "phone";
  String identity = "";
  String challenge = "";
  /**
   * Application token of a request awaiting approval; it is read from PhonePending and sent only
   * with the claim action.
   */
  String pending = "";
  String avatar = "";
  String nickname = "";
  String displayName = "";
  String problem = "";
  /**
   * SystemClock.elapsedRealtime deadline before which new code requests are refused; zero means no
   * wait.
   */
  long retryAt;
  /**
   * While true, button clicks and perform() do nothing, and refresh() disables inputs and shows
   * the spinner.
   */
  boolean busy;
  boolean dark;
  /**
   * Set between onResume and onPause; the countdown runnable stops rescheduling itself when it is
   * false.
   */
  boolean active;
  boolean rejected;
  boolean phoneLinkAvailable;
  int accent;
  int ink;
  int muted;
  int paper;
  SharedPreferences prefs() { return getSharedPreferences("registration332", MODE_PRIVATE); }
  /**
   * Static so that code without an instance can check the flag through any Context.
   */
  static boolean needsProfile(Context context) {
    return context.getSharedPreferences("registration332", MODE_PRIVATE).getBoolean(PROFILE_REQUIRED, false);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    ink = dark ? 0xffeeeeee : 0xff171719; muted = dark ? 0xffa4a4ac : 0xff7d7d84;
    paper = dark ? 0xff232326 : 0xffffffff; accent = AppAppearance.accent(this);
    // With a session, either show the profile form (busy until loadProfile answers, keeping a name
    // typed before recreation) or go straight to the main screen. Without a session, restore a
    // stored application or a saved code step.
    if (StageSession.present(this)) { if (needsProfile(this)) { step = "profile"; busy = true; if (state != null) displayName = state.getString("displayName", ""); } else { enter(); return; } }
    else { try {
      pending = PhonePending.load(this);
      // method and identity were written to preferences together with the application token, so
      // the waiting screen can show them after a restart.
      if (!pending.isEmpty()) { method = prefs().getString("method", "phone"); identity = prefs().getString("identity", ""); step = "pending"; }
      else if (state != null) {
        method = state.getString("method", method); identity = state.getString("identity", identity); challenge = state.getString("challenge", challenge);
        // Only the code step is restored from the bundle; other steps fall back to identity, and a
        // pending application comes from PhonePending instead.
        retryAt = state.getLong("retryAt", 0); if ("code".equals(state.getString("step"))) step = "code";
      }
    } catch (Exception e) { problem = "Не удалось прочитать заявку. Подтвердите вход ещё раз."; } }
    draw(); if (step.equals("profile")) loadProfile(); else if (step.equals("identity")) loadPhoneLinkFeatures();
  }
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
  TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
  void add(View view) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(20); root.addView(view, params); }
  Button button(String value, boolean primary, Runnable action) {
    Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(16);
    button.setTypeface(null, Typeface.BOLD); button.setTextColor(primary ? 0xffffffff : accent);
    button.setBackground(bg(primary ? accent : paper, 24)); button.setMinHeight(dp(52)); button.setElevation(0);
    // The busy check here is a second guard on top of refresh() disabling buttons, covering clicks
    // that arrive before refresh runs.
    button.setStateListAnimator(null); button.setOnClickListener(view -> { if (!busy) action.run(); }); return button;
  }
  EditText field(String hint, String value, int type) {
    EditText view = new EditText(this); view.setSingleLine(); view.setInputType(type); view.setTextSize(17); view.setTextColor(ink);
    // Automatic state saving is off because draw() creates new views; typed values survive through
    // remember() and the fields instead.
    view.setHintTextColor(muted); view.setHint(hint); view.setText(value); view.setSaveEnabled(false); view.setPadding(0, dp(10), 0, dp(10));
    view.setBackgroundColor(0); view.setEnabled(!busy);
    return view;
  }
  LinearLayout card() {
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(20), dp(14), dp(20), dp(14));
    layout.setBackground(bg(paper, 24)); return layout;
  }
  void heading(String title, String detail) { TextView value = text(title, 28, ink); value.setTypeface(null, Typeface.BOLD); add(value); add(text(detail, 15, muted)); }
  /**
   * Copies text into fields before a redraw discards the views, but only from the views that
   * belong to the current step.
   */
  void remember() {
    if (input != null && step.equals("identity")) identity = input.getText().toString();
    if (name != null && step.equals("profile")) { displayName = name.getText().toString(); nickname = nick.getText().toString(); }
  }

  void draw() {
    // Clearing the view references keeps remember() and refresh() from touching views of the
    // previous screen; the pending and profile screens never set requestButton, so the countdown
    // leaves them alone.
    input = null; name = null; nick = null; requestButton = null; root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(24), dp(24), dp(32)); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    scroll.setBackgroundColor(dark ? 0xff000000 : 0xfff0eff4); scroll.addView(root); setContentView(scroll);
    getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      Rect safe = SafeInsets.read(insets, true); view.setPadding(safe.left, safe.top, safe.right, safe.bottom); return insets; });
    scroll.requestApplyInsets();
    TextView logo = text("iRi", 30, accent); logo.setGravity(Gravity.CENTER); logo.setTypeface(null, Typeface.BOLD); add(logo);
    if (step.equals("identity")) {
      heading("Вход в ИРИ", "Выберите способ входа");
      LinearLayout segment = new LinearLayout(this); segment.setPadding(dp(3), dp(3), dp(3), dp(3)); segment.setBackground(bg(dark ? 0xff343438 : 0xffe3e2e8, 12));
      for (String value : new String[]{"phone", "email"}) {
        // Switching between phone and email clears the typed identity and any error, then redraws.
        Button item = button(value.equals("phone") ? "Телефон" : "Почта", false, () -> { method = value; identity = ""; problem = ""; draw(); });
        // The selected option gets the card colour; the others get colour 0, which is fully
        // transparent.
        item.setTextColor(ink); item.setBackground(bg(method.equals(value) ? paper : 0, 10)); item.setMinHeight(dp(38)); segment.addView(item, new LinearLayout.LayoutParams(0, dp(40), 1));
      }
      add(segment);
      LinearLayout panel = card(); panel.addView(text(method.equals("phone") ? "Номер телефона" : "Электронная почта", 12, muted));
      input = field(method.equals("phone") ? "+7 или +374" : "name@example.com", identity, method.equals("phone") ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); panel.addView(input); add(panel);
      requestButton = button("Получить код", true, () -> { remember(); perform("request"); }); add(requestButton);
      TextView hint = text(method.equals("phone") ? "Отправим код в СМС" : "Отправим код на вашу почту", 13, muted); hint.setGravity(Gravity.CENTER); add(hint);
      // A RESULT_OK from this screen leads to enter() only if a session now exists.
      phoneLinkButton = button("У меня уже есть аккаунт", false, () -> startActivityForResult(new Intent(this, PhoneLinkActivity402.class), PHONE_LINK_FEATURES));
      // Hidden until loadPhoneLinkFeatures reports support; the field keeps that answer across
      // redraws.
      phoneLinkButton.setVisibility(phoneLinkAvailable ? View.VISIBLE : View.GONE); add(phoneLinkButton);
    } else if (step.equals("code")) {
      add(button("‹ Назад", false, () -> { step = "identity"; problem = ""; draw(); }));
      heading("Подтвердите вход", (method.equals("phone") ? "Код из СМС для " : "Код из письма для ") + identity);
      // The filter caps input at six characters, and perform("verify") also requires exactly six
      // digits.
      LinearLayout panel = card(); input = field("••••••", "", InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
      input.setTextSize(30); input.setGravity(Gravity.CENTER); panel.addView(input); add(panel); add(button("Подтвердить", true, () -> perform("verify")));
      // Assigned to requestButton so that refresh() applies the resend countdown to it.
      requestButton = button("Отправить код ещё раз", false, () -> perform("request")); add(requestButton);
    } else if (step.equals("pending")) {
      add(text(rejected ? "!" : "◷", 38, accent));
      heading(rejected ? "Заявка отклонена" : "Ожидаем одобрения", rejected ? "Обратитесь к администрации ИРИ." : "Ваша заявка отправлена администрации ИРИ.");
      LinearLayout panel = card(); panel.addView(text(method.equals("phone") ? "Телефон подтверждён" : "Почта подтверждена", 12, muted)); panel.addView(text(identity, 17, ink)); add(panel);
      add(text("Можно закрыть приложение. После одобрения при следующем открытии вы продолжите регистрацию.", 16, muted));
      // The recheck button appears only after a claim attempt has left an error.
      if (!problem.isEmpty()) add(button("Проверить снова", false, () -> perform("claim")));
    } else {
      heading("Как вас представить?", "Добавьте имя и, если хотите, фотографию.");
      LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
      ImageView image = new ImageView(this); image.setBackground(bg(dark ? 0xff244c40 : 0xffdcefe5, 38)); image.setClipToOutline(true);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription("Фото профиля");
      // avatar holds Base64 JPEG bytes, either encoded in onActivityResult or received from the
      // profile API.
      if (!avatar.isEmpty()) { byte[] data = Base64.decode(avatar, Base64.NO_WRAP); image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length)); }
      header.addView(image, new LinearLayout.LayoutParams(dp(76), dp(76)));
      // remember() runs before the picker opens so the typed name and nickname survive the redraw
      // that follows a chosen photo.
      header.addView(button(avatar.isEmpty() ? "Добавить фото" : "Изменить фото", false, () -> { remember(); try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), SELECT_PHOTO); } catch (Exception e) { problem = "Не удалось открыть выбор фото."; draw(); } }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); add(header);
      LinearLayout panel = card(); panel.addView(text("Ваше имя", 12, muted)); name = field("Как вас будут видеть", displayName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); panel.addView(name);
      View separator = new View(this); separator.setBackgroundColor(dark ? 0xff444448 : 0xffe2e2e4); panel.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
      panel.addView(text("Ник · создан автоматически", 12, muted)); panel.addView(nick = field("Ник", nickname, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)); add(panel);
      add(button("Сохранить и продолжить", true, () -> { remember(); if (displayName.trim().isEmpty()) { problem = "Введите имя."; refresh(); } else perform("profile"); }));
      // Shown when loading the profile failed, which leaves an error and no nickname; it retries
      // the fetch.
      if (!problem.isEmpty() && nickname.isEmpty()) add(button("Повторить", false, () -> { busy = true; refresh(); loadProfile(); }));
    }
    // The spinner and error line close every screen; refresh() sets their visibility and text.
    progress = new ProgressBar(this); LinearLayout.LayoutParams centered = new LinearLayout.LayoutParams(dp(28), dp(28)); centered.gravity = Gravity.CENTER; root.addView(progress, centered);
    error = text(problem, 13, 0xffd94c56); add(error); refresh();
  }
  void loadPhoneLinkFeatures() {
    io.execute(() -> {
      try {
        JSONObject data = new PhoneLinkHttp().features();
        // Both flags must be true; optBoolean counts missing keys as false, and any failure leaves
        // the button hidden.
        boolean enabled = data.optBoolean("phones") && data.optBoolean("history");
        ui(() -> {
          phoneLinkAvailable = enabled;
          if (phoneLinkButton != null) phoneLinkButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        });
      } catch (Exception ignored) { }
    });
  }
  void refresh() {
    if (root == null) return; enable(root, !busy); if (progress != null) progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    if (error != null) error.setText(problem); if (requestButton != null) {
      // Remaining seconds round up. For example, 1500 ms left gives (1500+999)/1000 = 2, 1 ms left
      // gives 1, and a past deadline gives a negative value clamped to 0. The button is enabled
      // only at 0 and when not busy.
      long seconds = Math.max(0, (retryAt - SystemClock.elapsedRealtime() + 999) / 1000); requestButton.setText(seconds > 0 ? "Повторить через " + seconds + " с" : step.equals("code") ? "Отправить код ещё раз" : "Получить код"); requestButton.setEnabled(!busy && seconds == 0); requestButton.setAlpha(requestButton.isEnabled() ? 1 : 0.45f);
    }
  }
  /**
   * Walks the view tree recursively and toggles every Button and EditText, leaving labels
   * untouched.
   */
  void enable(View view, boolean value) { if (view instanceof Button || view instanceof EditText) view.setEnabled(value); if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) enable(((ViewGroup) view).getChildAt(index), value); }

  void perform(String action) {
    // The field text is used only for verify; on the identity screen the same field holds the
    // phone or email.
    if (busy) return; String code = input == null ? "" : input.getText().toString();
    if (action.equals("request")) {
      // A request during the countdown is dropped silently.
      if (SystemClock.elapsedRealtime() < retryAt) return; identity = identity.trim();
      // For phone, spaces, parentheses, dots and dashes are removed, so "+7 (912) 345-67-89"
      // becomes "+79123456789"; email is lowercased.
      identity = method.equals("phone") ? identity.replaceAll("[ ().-]", "") : identity.toLowerCase(Locale.ROOT);
      // A phone must be "+", a non-zero digit, then 7 to 14 more digits, for 8 to 15 digits in
      // all; "+79123456789" has 11 and passes.
      if (method.equals("phone") ? !identity.matches("\\+[1-9][0-9]{7,14}") : !Patterns.EMAIL_ADDRESS.matcher(identity).matches()) {
        problem = "Проверьте " + (method.equals("phone") ? "номер с кодом страны." : "адрес электронной почты."); refresh(); return;
      }
    }
    if (action.equals("verify") && !code.matches("[0-9]{6}")) { problem = "Введите шесть цифр кода."; refresh(); return; }
    // busy is set before the task is queued, so a second tap cannot queue another request.
    busy = true; problem = ""; refresh();
    final String finalCode = code; io.execute(() -> { try {
      JSONObject body = new JSONObject(); String path; JSONObject result;
      if (action.equals("profile")) {
        body.put("name", displayName.trim()).put("username", nickname.trim()).put("avatar", avatar);
        StageSession.api(this, "/api/profile", body);
        // commit() writes synchronously and reports failure, which is turned into an exception so
        // the error path shows a message.
        if (!prefs().edit().putBoolean(PROFILE_REQUIRED, false).commit()) throw new IOException(); ui(this::enter); return;
      }
      if (method.equals("phone")) {
        // For phone, the action name is the last path segment, so request, verify and claim each
        // reach their own endpoint.
        path = "/api/auth/phone/" + action;
        if (action.equals("request")) {
          SharedPreferences devices = getSharedPreferences("phone-auth", MODE_PRIVATE);
          String installation = devices.getString("installation", "");
          // The installation id is generated once and stored; every later phone request reuses it.
          if (installation.isEmpty()) { installation = UUID.randomUUID().toString(); if (!devices.edit().putString("installation", installation).commit()) throw new IOException(); }
          body.put("phone", identity).put("installation", installation);
        }
        if (action.equals("verify")) body.put("challengeId", challenge).put("code", finalCode).put("onboarding", true);
      } else {
        path = action.equals("claim") ? "/api/auth/application/claim" : action.equals("request") ? "/api/auth/request-code" : "/api/auth/verify-code";
        if (!action.equals("claim")) { body.put("email", identity).put("onboarding", true).put("client", "android"); if (action.equals("verify")) body.put("code", finalCode); }
      }
      // The application token goes along only with claim; other actions pass null.
      result = StageSession.phonePost(path, body, action.equals("claim") ? pending : null);
      // A reply asking for a name counts as a failure and ends on the error path.
      if (result.optBoolean("needsName")) throw new IOException("server not updated");
      if (result.has("token")) {
        boolean previous = needsProfile(this);
        // The profile flag is stored before the session token. If saving the token fails, the
        // previous flag is put back so the flag and the session stay consistent.
        if (!prefs().edit().putBoolean(PROFILE_REQUIRED, result.optBoolean("profileRequired")).commit()) throw new IOException();
        try { StageSession.save(this, result.getString("token")); }
        catch (Exception error) { prefs().edit().putBoolean(PROFILE_REQUIRED, previous).commit(); throw error; }
        PhonePending.save(this, "");
        JSONObject held = result;
        // When a profile is required, the screen stays busy on the profile step until loadProfile
        // answers.
        ui(() -> { pending = ""; busy = false; if (held.optBoolean("profileRequired")) { step = "profile"; busy = true; draw(); loadProfile(); } else enter(); }); return;
      }
      if (result.optBoolean("pending")) {
        if (result.has("applicationToken")) {
          // Method and identity are persisted only when a new application token arrives, together
          // with that token.
          if (!prefs().edit().putString("method", method).putString("identity", identity).commit()) throw new IOException();
          PhonePending.save(this, result.getString("applicationToken"));
        }
        JSONObject held = result;
        // rejected is recomputed on every pending reply from applicationStatus, so a later
        // approval clears it.
        ui(() -> { if (held.has("applicationToken")) pending = held.optString("applicationToken"); rejected = held.optString("applicationStatus").equals("rejected");
          step = "pending"; busy = false; draw(); }); return;
      }
      // Any other reply starts code entry. retryAfter is in seconds and defaults to 60, so 30
      // gives a deadline 30000 ms from now.
      JSONObject held = result; ui(() -> { challenge = held.optString("challengeId"); retryAt = SystemClock.elapsedRealtime() + held.optInt("retryAfter", 60) * 1000L; step = "code"; busy = false; draw(); });
    } catch (Exception error) {
      String message = StageSession.friendly(error);
      // An expired application also clears the stored token so the next launch starts from
      // identity entry.
      ui(() -> { busy = false; problem = message; if (message.equals(EXPIRED)) { pending = ""; step = "identity"; try { PhonePending.save(this, ""); } catch (Exception ignored) { } }
        // Both rate-limit messages impose a 10-minute cooldown (600000 ms). The pending and
        // identity screens are redrawn, while other screens only refresh so typed input is kept.
        if (message.equals("Слишком много запросов. Подождите 10 минут и попробуйте ещё раз.") || message.equals(NativeAuthProtocol.PHONE.get("sms_try_later"))) retryAt = SystemClock.elapsedRealtime() + 10 * 60_000L; if (step.equals("pending") || step.equals("identity")) draw(); else refresh(); });
    } }); }

  /**
   * If the server says the profile is no longer required, the local flag is cleared and the flow
   * continues to the main screen. Otherwise the generated nickname and any avatar fill the form.
   */
  void loadProfile() { io.execute(() -> { try { JSONObject user = StageSession.api(this, "/api/profile", null).getJSONObject("user"); ui(() -> {
      busy = false; if (!user.optBoolean("profileRequired")) { prefs().edit().putBoolean(PROFILE_REQUIRED, false).commit(); enter(); return; }
      nickname = user.optString("username"); avatar = user.optString("avatar"); problem = ""; draw(); }); }
    catch (Exception error) { ui(() -> { busy = false; problem = "Не удалось загрузить профиль. Повторите попытку."; draw(); }); } }); }
  /**
   * Posts to the main thread and skips the action if the activity is finishing or destroyed,
   * because background results can outlive it.
   */
  void ui(Runnable action) { runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) action.run(); }); }
  /**
   * Reuses an existing MainActivity through CLEAR_TOP and SINGLE_TOP, asks it to show chats, and
   * closes this screen.
   */
  void enter() { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("showChats", true)); finish(); }

  @Override public void onBackPressed() {
    // Back is ignored while a request runs; from code entry it returns to identity entry instead
    // of leaving.
    if (busy) return;
    if (step.equals("code")) { step = "identity"; problem = ""; draw(); return; }
    super.onBackPressed();
  }
  /**
   * Restarts the per-second countdown, and on the waiting screen checks the application again on
   * every resume.
   */
  @Override protected void onResume() { super.onResume(); active = true; handler.post(countdown); if (step.equals("pending")) perform("claim"); }
  @Override protected void onPause() { active = false; handler.removeCallbacks(countdown); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle out) {
    // remember() runs first so the bundle gets the latest typed identity and name.
    super.onSaveInstanceState(out); remember();
    out.putString("step", step); out.putString("method", method); out.putString("identity", identity); out.putString("challenge", challenge);
    out.putLong("retryAt", retryAt); out.putString("displayName", displayName);
  }
  /**
   * Ticks once per second and stops when active is false; onResume posts it again.
   */
  final Runnable countdown = new Runnable() { @Override public void run() { if (!active) return; refresh(); handler.postDelayed(this, 1000); } };
  /**
   * Drops queued main-thread callbacks and stops the executor from accepting new tasks.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PHONE_LINK_FEATURES) {
      if (result == RESULT_OK && StageSession.present(this)) enter();
      return;
    }
    if (request != SELECT_PHOTO || result != RESULT_OK || data == null || data.getData() == null) return;
    busy = true; refresh();
    io.execute(() -> { try {
      Bitmap source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), data.getData()), (decoder, info, imageSource) -> {
        // Software allocation keeps the pixels in ordinary memory for the crop, scale and compress
        // steps that follow.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); int width = info.getSize().getWidth(), height = info.getSize().getHeight();
        // Decodes with the longer side capped at 512; a 4000x3000 image gives scale 0.128 and
        // 512x384, while smaller images keep scale 1.
        float scale = Math.min(1, 512f / Math.max(width, height)); decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale))); });
      int side = Math.min(source.getWidth(), source.getHeight());
      // Centre square crop: 512x384 gives side 384 with offsets 64 and 0.
      Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
      Bitmap small = Bitmap.createScaledBitmap(square, 128, 128, true); byte[] encoded = null;
      // Tries qualities 85, 75, 65, 55, 45, 35 and 25, stopping at the first result within
      // MAX_AVATAR.
      for (int quality = 85; quality >= 25; quality -= 10) { ByteArrayOutputStream buffer = new ByteArrayOutputStream(); small.compress(Bitmap.CompressFormat.JPEG, quality, buffer); encoded = buffer.toByteArray(); if (encoded.length <= MAX_AVATAR) break; }
      // If even quality 25 is too large, the exception leads to the "choose another photo"
      // message.
      if (encoded == null || encoded.length > MAX_AVATAR) throw new IOException(); byte[] finalData = encoded; String value = Base64.encodeToString(finalData, Base64.NO_WRAP);
      ui(() -> { avatar = value; busy = false; problem = ""; draw(); });
    } catch (Exception error) { ui(() -> { busy = false; problem = "Не удалось открыть фото. Выберите другое."; refresh(); }); } });
  }
}
