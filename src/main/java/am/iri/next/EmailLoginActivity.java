/*
 * Builds an email-code sign-in screen in code and drives a two-step flow against the server:
 * request a code, then verify it. Every network call runs on one background executor, and results
 * return through runOnUiThread, where the busy flag is cleared. Verification is allowed only for
 * the email whose code request last succeeded. A pending account receives an application token
 * that reveals a separate status check. A successful verification saves the session token and
 * opens the chat screen.
 */
package am.iri.next;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class EmailLoginActivity extends Activity {
  /**
   * With a single thread, queued calls run one at a time in submission order; onDestroy shuts it
   * down.
   */
  ExecutorService network = Executors.newSingleThreadExecutor();
  EditText email, name, code;
  Button request, verify, check;
  TextView status;
  /**
   * requestedEmail is set only after a request-code reply that is neither needsName nor pending.
   * applicationToken is written on the executor thread in perform and read on the UI thread.
   */
  String requestedEmail = "", applicationToken = "";
  boolean busy, dark;
  int ink;
  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    // Compares only the night bits of uiMode, so any other mode value counts as light.
    dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    ink = dark ? 0xffe9edef : 0xff111b21;
    var root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(dark ? 0xff111b21 : 0xfff5f8f7); var pad = Math.round(getResources().getDisplayMetrics().density * 20); root.setPadding(pad,pad,pad,pad);
    var scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(dark ? 0xff111b21 : 0xfff5f8f7); scroll.addView(root); setContentView(scroll);
    // SafeInsets supplies the padding so content clears system bars; the insets are returned
    // unchanged rather than consumed.
    scroll.setOnApplyWindowInsetsListener((v, insets) -> {
      var r = SafeInsets.read(insets, true);
      v.setPadding(r.left, r.top, r.right, r.bottom);
      return insets;
    });
    scroll.requestApplyInsets();
    var title = new TextView(this); title.setText("Вход в ИРИ"); title.setTextSize(26); title.setTextColor(ink); title.setTypeface(null, Typeface.BOLD); title.setPadding(0, dp(16), 0, dp(12)); root.addView(title);
    status = new TextView(this); status.setText("Подтвердите почту кодом. Новые аккаунты получают доступ после одобрения администратора."); status.setTextColor(dark ? 0xffaebac1 : 0xff667781); status.setTextSize(15); status.setPadding(0, 0, 0, dp(24)); root.addView(status);
    email = field(root, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    name = field(root, "Имя для нового аккаунта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    // The six-character limit matches the [0-9]{6} check in perform, though the filter alone does
    // not reject a shorter code.
    code = field(root, "Код из письма", InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    request = new Button(this); request.setText("Получить код"); root.addView(request); request.setOnClickListener(v -> perform(false));
    // Stays disabled until a code request succeeds, because perform enables it only once
    // requestedEmail is non-empty.
    verify = new Button(this); verify.setText("Войти"); root.addView(verify); verify.setEnabled(false); verify.setOnClickListener(v -> perform(true));
    check = new Button(this); check.setText("Проверить заявку"); check.setVisibility(View.GONE); root.addView(check); check.setOnClickListener(v -> {
      // Ignores taps while busy or before any token exists. Status "approved" or "rejected" gets
      // its own message, any other value reads as pending, and any exception asks the user to
      // retry.
      if(busy || applicationToken.isEmpty()) return; busy = true; network.execute(() -> { String message; try { var status = StageSession.application(applicationToken).optString("status"); message = status.equals("approved") ? "Заявка одобрена. Получите новый код для входа." : status.equals("rejected") ? "Заявка отклонена администратором." : "Заявка ожидает решения администратора."; } catch(Exception error) { message = "Не удалось проверить заявку. Повторите попытку."; } var visibleMessage = message; runOnUiThread(() -> { busy = false; status.setText(visibleMessage); }); });
    });
    var back = new Button(this); back.setText("Назад"); root.addView(back); back.setOnClickListener(v -> finish());
    styleButton(request, true); styleButton(verify, true); styleButton(check, false); styleButton(back, false);
    // Both action buttons start disabled when a session is already stored.
    if(StageSession.present(this)) { status.setText("Вход сохранён. Вернитесь в чаты, чтобы начать переписку."); request.setEnabled(false); verify.setEnabled(false); }
  }
  /**
   * Saving and autofill are turned off, so the framework neither restores nor suggests entries;
   * each field fills the width with a 12dp gap below.
   */
  EditText field(LinearLayout root, String hint, int type) { var input = new EditText(this); input.setHint(hint); input.setTextSize(16); input.setTextColor(ink); input.setHintTextColor(dark ? 0xffaebac1 : 0xff667781); input.setPadding(dp(14), dp(12), dp(14), dp(12)); var drawable=new GradientDrawable(); drawable.setColor(dark?0xff202c33:0xffffffff); drawable.setCornerRadius(dp(12)); drawable.setStroke(dp(1), dark?0xff3c4b52:0xffdce5e1); input.setBackground(drawable); input.setInputType(type); input.setSingleLine(true); input.setSaveEnabled(false); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); var layout = new LinearLayout.LayoutParams(-1, -2); layout.bottomMargin = dp(12); input.setMinHeight(dp(52)); root.addView(input, layout); return input; }
  /**
   * Converts dp to pixels and rounds; for example, 20 at density 2.75 gives 55.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * The disabled entry comes first because a ColorStateList uses the first matching state set, and
   * the empty set matches everything. Only primary buttons get the tint.
   */
  void styleButton(Button b, boolean primary){ b.setAllCaps(false); b.setTextSize(16); b.setMinHeight(dp(52)); b.setElevation(0); b.setStateListAnimator(null); var bg=new GradientDrawable(); bg.setColor(primary?0xff008069:Color.TRANSPARENT); bg.setCornerRadius(dp(12)); b.setBackground(bg); if(primary) b.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{dark?0xff34474a:0xffdce5e1,0xff008069})); b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{dark?0xff91a19f:0xff75857f,primary?0xffffffff:(dark?0xff50c9a8:0xff008069)})); var layout=new LinearLayout.LayoutParams(-1,-2); layout.topMargin=dp(8); b.setLayoutParams(layout); }
  /**
   * codeStep false requests a code; true verifies the entered code.
   */
  void perform(boolean codeStep) {
    if (busy) return;
    var address = email.getText().toString().trim(); var displayName = name.getText().toString().trim(); var value = code.getText().toString();
    if(!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { status.setText("Укажите правильный email"); return; }
    if(codeStep && (!address.equals(requestedEmail) || !value.matches("[0-9]{6}"))) { status.setText("Запросите код для этого email и введите шесть цифр"); return; }
    // Inputs stay locked until the UI callback runs, so the request cannot change while it is in
    // flight.
    busy = true; request.setEnabled(false); verify.setEnabled(false); email.setEnabled(false); name.setEnabled(false); code.setEnabled(false); status.setText("Подождите…");
    network.execute(() -> {
      boolean ok = false; boolean complete = false; String message;
      try {
        // Verification sends only email, client and code; the request step adds the display name
        // and language instead.
        var body = new JSONObject().put("email", address).put("client", "android"); if(codeStep) body.put("code", value); else body.put("displayName", displayName).put("language", "ru");
        var payload = StageSession.post(codeStep ? "/api/auth/verify-code" : "/api/auth/request-code", body);
        // needsName is checked first and pending second, so either outcome blocks a sign-in even
        // on the code step.
        if(payload.optBoolean("needsName")) message = "Укажите имя для нового аккаунта";
        else if(payload.optBoolean("pending")) { applicationToken = payload.optString("applicationToken"); message = payload.optString("applicationStatus").equals("rejected") ? "Заявка отклонена администратором." : "Заявка отправлена. Доступ появится после одобрения администратора."; }
        else if(codeStep) { complete = true; message = "Вход выполнен."; StageSession.save(getApplicationContext(), payload.getString("token")); }
        else { message = "Код отправлен на почту"; ok = true; NativeAuthProtocol.codeState(payload, false); }
      } catch(Exception error) { complete = false; message = StageSession.friendly(error); }
      // Copies into effectively final locals so the UI lambda can capture them.
      var result=ok; var finished=complete; var resultMessage=message;
      // Returns early if the activity is gone. On failure, request is re-enabled and verify only
      // once some email has succeeded. On success, CLEAR_TOP with SINGLE_TOP reuses an existing
      // MainActivity and asks it to show chats.
      runOnUiThread(() -> { if(isDestroyed() || isFinishing()) return; busy=false; if(result) requestedEmail=address; status.setText(resultMessage); check.setVisibility(applicationToken.isEmpty()?View.GONE:View.VISIBLE); email.setEnabled(true); name.setEnabled(true); code.setEnabled(true); if(finished) { code.setText(""); startActivity(new android.content.Intent(this, MainActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("showChats", true)); finish(); } else { request.setEnabled(!finished); verify.setEnabled(!finished && !requestedEmail.isEmpty()); } });
    });
  }
  /**
   * shutdown stops new submissions, but queued tasks still run; perform's callback then returns
   * early because the activity is destroyed or finishing.
   */
  @Override protected void onDestroy() { network.shutdown(); super.onDestroy(); }
}
