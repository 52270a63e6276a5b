/*
 * Shows this phone's own card, the account's other linked sessions with their history-transfer
 * progress, and pairs new devices from a scanned or pasted link. All server work goes through
 * execute, which runs one task at a time on a single background thread and posts the result back
 * to the main thread, guarded by the busy and linked flags. On start the screen checks
 * eligibility, then refresh loads the session list; a scan result or pasted link goes to inspect,
 * then to a confirmation dialog, then to approve, which starts a transfer and reloads the list.
 * Progress from the application-wide transfers object is drawn into per-row views kept in
 * visibleTransfers, driven by an observer and a five-second poll while the screen is visible. A
 * phone that is itself linked sees only its own card and the history button.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lists the account's linked devices and pairs new ones by QR code. */
public final class LinkedComputersActivity399 extends Activity {
    /**
     * Unit of background work; its JSON is handed by execute to a Result on the main thread.
     */
    private interface Task { JSONObject run() throws Exception; }
    /**
     * Main-thread continuation; anything it throws is routed to failure instead of crashing.
     */
    private interface Result { void done(JSONObject result) throws Exception; }
    /**
     * One thread, so submitted tasks never overlap; busy also stops a second submit while one is
     * in flight.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean authenticated;
    /**
     * Set only by refreshEligibility from the server's answer; it gates controls, refresh,
     * inspect, the paste menu item and the poll.
     */
    private boolean eligible;
    /**
     * True from submit until the result is posted back; execute, menu, refresh and controls all
     * check it.
     */
    private boolean busy;
    /**
     * Last submitted task, cancelled with interruption in onDestroy.
     */
    private Future<?> pending;
    /**
     * Last "computers" array from the server, redrawn by showDevices.
     */
    private JSONArray rows = new JSONArray();
    private LinearLayout devices, manual;
    private EditText qr;
    private Button check, scan;
    private TextView status;
    /**
     * True between onStart and onStop; refresh, the poll and the confirmation dialog do nothing
     * while it is false.
     */
    private boolean visible;
    /**
     * When set, every pairing action is blocked and the overflow menu and scan button are never
     * shown.
     */
    private boolean linked;
    /**
     * True while the QR scanner is open so refresh does not reload the list under it; cleared by
     * any result for request 399.
     */
    private boolean scanning;
    private AlertDialog confirmation;
    private DeviceHistoryTransfers transfers;
    private Runnable detailsListener;
    /**
     * Keyed by device id and rebuilt by every showDevices; only these rows are updated by
     * updateTransfers.
     */
    private final Map<String, TransferStatus> visibleTransfers = new HashMap<>();
    private final Runnable transferChanged = this::updateTransfers;
    private final Runnable pollSessions = new Runnable() {
        @Override public void run() {
            // Returning without re-posting ends the loop; onStart posts it again.
            if (!visible) return;
            // Reload the list when a transfer is running for a device that is not shown yet.
            boolean activeTransfer = eligible && transfers.progress().entrySet().stream()
                    .anyMatch(e -> !e.getValue().complete() && !visibleTransfers.containsKey(e.getKey()));
            // refresh still returns early when busy, scanning or linked, so a poll may do nothing;
            // the loop re-posts either way.
            if (activeTransfer) refresh();
            handler.postDelayed(this, 5000L);
        }
    };
    /** Draws a desktop or phone outline for a device row. */
    private static final class DeviceIcon extends View { private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final boolean desktop;
        /**
         * Only "macos" and "windows" get the monitor outline; any other platform, including null,
         * draws a phone.
         */
        DeviceIcon(Context context, String platform) { super(context); desktop = "macos".equals(platform) || "windows".equals(platform); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * Drawing uses a 48-unit grid scaled by the view's width only: a 96-pixel-wide view gives
         * s = 2, so the 14-unit corner radius becomes 28 pixels.
         */
        @Override protected void onDraw(Canvas c) { super.onDraw(c); float s = getWidth() / 48f; c.save(); c.scale(s, s); p.setColor(CabinetStyle.dark(getContext()) ? 0xFF173E34 : 0xFFE0F3EB); p.setStyle(Paint.Style.FILL); c.drawRoundRect(0,0,48,48,14,14,p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setStrokeCap(Paint.Cap.ROUND); p.setColor(AppAppearance.accent(getContext()));
            // Monitor: screen rectangle, stand, then base line; the else branch draws a phone
            // body, earpiece and home bar.
            if (desktop) { c.drawRoundRect(8,11,40,33,3,3,p); c.drawLine(24,33,24,38,p); c.drawLine(17,38,31,38,p); }
            else { c.drawRoundRect(15,7,33,41,4,4,p); c.drawLine(21,11,27,11,p); c.drawLine(22,36,26,36,p); }
            // Restores the canvas so the scale does not leak into later drawing.
            c.restore(); } }
    /** Views showing one device's history transfer progress. */
    private record TransferStatus(LinearLayout box, TextView message, TextView amount, ProgressBar bar) {}
    private int dp(int value) { return CabinetStyle.dp(this, value); }
    private TextView label(String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(DirectoryStyle.ink(this)); view.setLineSpacing(dp(2), 1.0f); return view; }
    private Button button(String text, Runnable action) { Button button = new Button(this); button.setText(text); CabinetStyle.action(button); button.setOnClickListener(v -> action.run()); return button; }
    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
     */
    private void add(LinearLayout parent, View child, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2); params.bottomMargin = dp(bottom); parent.addView(child, params); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        transfers = ((NextApplication) getApplication()).historyTransfers;
        // The assignment inside the condition records whether a session exists, and the session is
        // loaded only then. Any exception closes the screen before a single view is built.
        try { if (authenticated = StageSession.present(this)) StageSession.load(this); linked = StageSession.linked(this) != null; } catch (Exception ignored) { finish(); return; }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The root takes focus in touch mode so the link field never gets initial focus; together
        // with the hidden soft-input mode, the keyboard stays closed on open.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CabinetStyle.background(this)); root.setFocusableInTouchMode(true); setContentView(root); root.requestFocus();
        // Padding from the system insets keeps content clear of the bars; requestApplyInsets
        // forces the first pass.
        root.setOnApplyWindowInsetsListener((v, insets) -> { Rect bars = SafeInsets.read(insets, true); v.setPadding(bars.left,bars.top,bars.right,bars.bottom); return insets; }); root.requestApplyInsets();
        // The overflow menu is added only for a phone that is not itself linked.
        root.addView(CabinetStyle.header(this, "Устройства", this::finish)); if (!linked) CabinetStyle.headerAction(root, "•••", "Действия с устройствами", this::menu);
        // Zero height with weight 1 lets the scroller fill all space below the header.
        ScrollView scroller = new ScrollView(this); scroller.setClipToPadding(false); root.addView(scroller, new LinearLayout.LayoutParams(-1,0,1)); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20),dp(8),dp(20),dp(24)); scroller.addView(content);
        LinkTransferView transfer = new LinkTransferView(this); transfer.active(false); content.addView(transfer, new LinearLayout.LayoutParams(-1,dp(110)));
        TextView title = label("ИРИ на всех устройствах", 23); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER); add(content, title, 12);
        TextView subtitle = label(linked ? "Управляйте подключениями с основного телефона." : "Откройте ИРИ на новом устройстве и отсканируйте QR-код.", 15); subtitle.setTextColor(DirectoryStyle.muted(this)); subtitle.setGravity(Gravity.CENTER); add(content, subtitle, 20);
        // Request code 399 is matched in onActivityResult. scanning is set before launch so the
        // poll does not reload while the scanner is open.
        scan = button("Подключить устройство", () -> { scanning = true; startActivityForResult(new Intent(this, ComputerQrActivity399.class), 399); }); scan.setGravity(Gravity.CENTER); scan.setTypeface(null, Typeface.BOLD); scan.setTextColor(Color.WHITE); scan.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), CabinetStyle.shape(this, AppAppearance.accent(this), 18), null)); scan.setMinHeight(dp(54)); scan.setVisibility(linked ? View.GONE : View.VISIBLE); add(content, scan, 20);
        // The detail line drops the model when the device name already equals it, giving just the
        // Android version. A failed name lookup leaves an empty string for the name helper. A null
        // menu makes this card non-clickable.
        DirectoryStyle.section(content, "Это устройство"); String platform = LinkedDevicePresentation.model(Build.MANUFACTURER, Build.MODEL); String reportedName = ""; try { reportedName = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME); } catch (Exception ignored) {} String deviceName = LinkedDevicePresentation.name(reportedName, Build.MANUFACTURER, Build.MODEL); String version = "Android " + LinkedDevicePresentation.clean(Build.VERSION.RELEASE); add(content, deviceCard(deviceName, (deviceName.equals(platform) ? "" : platform + " · ") + version, "android", LinkedDevicePresentation.role(authenticated, linked), null), 14);
        if (linked) add(content, button("История сообщений", () -> startActivity(new Intent(this, PhoneLinkActivity402.class))), 12);
        // The paste panel stays hidden until the menu's second item is chosen, and the link is
        // capped at 512 characters. status is a polite live region, so screen readers announce
        // each notice. controls runs only after check exists, because it returns early while check
        // is null.
        manual = new LinearLayout(this); manual.setOrientation(LinearLayout.VERTICAL); manual.setPadding(dp(16),dp(10),dp(16),dp(6)); CabinetStyle.card(manual); manual.setVisibility(View.GONE); add(content, manual, 12); qr = new EditText(this); qr.setSingleLine(true); qr.setHint("Ссылка для подключения"); qr.setTextColor(DirectoryStyle.ink(this)); qr.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI); qr.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)}); manual.addView(qr); check = button("Продолжить", this::inspect); manual.addView(check); status = label("", 14); status.setTextColor(DirectoryStyle.muted(this)); status.setPadding(dp(4),dp(2),dp(4),dp(8)); status.setVisibility(View.GONE); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(status); devices = new LinearLayout(this); devices.setOrientation(LinearLayout.VERTICAL); content.addView(devices); controls(); if (!linked) notice("Проверяем подключения…");
    }
    /**
     * The role badge appears only for a non-empty role. A non-null menu makes the card focusable
     * and clickable and gives it one spoken description joining name, context and the action.
     */
    private LinearLayout deviceCard(String name, String context, String platform, String role, Runnable menu) { LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(16),dp(16),dp(16),dp(16)); CabinetStyle.card(card); card.addView(new DeviceIcon(this, platform), new LinearLayout.LayoutParams(dp(48),dp(48))); LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(12),0,dp(8),0); TextView title = label(name,16); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); labels.addView(title); TextView detail = label(context,13); detail.setTextColor(DirectoryStyle.muted(this)); detail.setPadding(0,dp(4),0,0); labels.addView(detail); card.addView(labels, new LinearLayout.LayoutParams(0,-2,1)); if (!role.isEmpty()) { TextView badge = label(role,12); badge.setTextColor(AppAppearance.accent(this)); badge.setTypeface(null, Typeface.BOLD); badge.setPadding(dp(9),dp(6),dp(9),dp(6)); badge.setBackground(CabinetStyle.shape(this, CabinetStyle.dark(this) ? 0xFF173E34 : 0xFFE0F3EB, 10)); card.addView(badge); } if (menu != null) { TextView control = label("›", 25); control.setTextColor(DirectoryStyle.muted(this)); card.addView(control); card.setFocusable(true); card.setOnClickListener(v -> menu.run()); card.setContentDescription(name + ". " + context + ". Управление устройством"); } return card; }
    /**
     * An empty message hides the line instead of leaving blank space.
     */
    private void notice(String message) { status.setText(message); status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * Item 0 is always the reload; the paste item exists only when eligible, so which == 1 can
     * occur only then.
     */
    private void menu() { if (!busy && !linked) new AlertDialog.Builder(this).setItems(eligible ? new String[]{"Обновить устройства", "Вставить ссылку"} : new String[]{"Обновить устройства"}, (dialog, which) -> { if (which == 0) refreshEligibility(); else { manual.setVisibility(View.VISIBLE); qr.requestFocus(); } }).show(); }
    /**
     * Once eligible, the server check is skipped and the list simply reloads. Eligibility needs
     * enabled and history plus desktop or phones: enabled, history and phones alone is enough,
     * while enabled and history alone is not.
     */
    private void refreshEligibility() { if (!busy && !linked) { if (eligible) { refresh(); return; } execute(() -> StageSession.linkEligibility(this), result -> { eligible = result.optBoolean("enabled") && result.optBoolean("history") && (result.optBoolean("desktop") || result.optBoolean("phones")); controls(); if (eligible) { notice(""); refresh(); } else notice("Подключение устройств пока недоступно."); }); } }
    /**
     * Calls are dropped silently when busy, linked or destroyed; without a session only a sign-in
     * notice is shown. Both the success and failure paths re-check isDestroyed on the main thread,
     * so nothing touches views after destruction. Exceptions from the task or the Result both
     * reach failure.
     */
    private void execute(Task task, Result result) { if (busy || linked || isDestroyed()) return; if (!StageSession.present(this)) { notice("Войдите в ИРИ на этом телефоне."); return; } busy = true; controls(); pending = worker.submit(() -> { try { JSONObject value = task.run(); handler.post(() -> { if (isDestroyed()) return; busy = false; controls(); try { result.done(value); } catch (Exception failure) { failure(failure); } }); } catch (Exception failure) { handler.post(() -> { if (!isDestroyed()) { busy = false; controls(); failure(failure); } }); } }); }
    /**
     * check is null until onCreate builds the views; all three inputs share one enabled state.
     */
    private void controls() { if (check == null) return; boolean active = !busy && eligible && !linked; check.setEnabled(active); scan.setEnabled(active); qr.setEnabled(active); }
    /**
     * scanning is cleared even on cancel so polling can reload again; only a non-null "qr" extra
     * fills the field and starts inspection at once.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 399) { scanning = false; if (resultCode == RESULT_OK && data != null) { String value = data.getStringExtra("qr"); if (value != null) { qr.setText(value); inspect(); } } } }
    /**
     * Takes the code from an AuthFailure, otherwise the exception message. Three known codes get
     * specific text and anything else, including a null message, gets the generic network notice.
     */
    private void failure(Exception ex) { String code = ex instanceof StageSession.AuthFailure f ? f.code : ex.getMessage(); notice("pairing_expired".equals(code) ? "QR-код устарел. Обновите его на новом устройстве." : "computer_limit".equals(code) ? "Отключите одно из старых устройств, чтобы добавить новое." : "linked_device_access_unavailable".equals(code) ? "Подключение устройств пока недоступно." : "Не удалось завершить действие. Проверьте интернет и повторите."); }
    /**
     * Local parsing rejects anything that is not a link before any network call. The transport
     * closes through try-with-resources. If the screen went to the background meanwhile, no dialog
     * is shown. The dialog is kept in confirmation so onStop can dismiss it, and a label that
     * cleans to empty falls back to the platform name.
     */
    private void inspect() { if (!eligible || busy) return; String raw = qr.getText().toString(); String id; try { id = ComputerLink.parse(raw).getString("id"); } catch (Exception ignored) { notice("Это не QR-код ИРИ. Попробуйте другой."); return; } notice("Проверяем устройство…"); execute(() -> { try (SignalTransport signal = new SignalTransport(this, true)) { return new ComputerLink(new ComputerLinkPort(signal, id), new HistoryAgreement()).inspect(raw, System.currentTimeMillis()); } }, claim -> { notice(""); if (!visible) return; String name = LinkedDevicePresentation.clean(claim.optString("label")); if (name.isEmpty()) name = LinkedDevicePresentation.platform(claim.optString("platform")); confirmation = new AlertDialog.Builder(this).setTitle("Подключить «" + name + "»?").setMessage("Подключайте только свои устройства. Это устройство получит доступ к вашим чатам и истории.").setNegativeButton("Отмена", null).setPositiveButton("Подключить", (dialog, which) -> approve(id, claim)).create(); confirmation.show(); }); }
    /**
     * The token is read before and after approval. If it differs, the SecurityException reaches
     * failure and no transfer starts. discover is posted in finally, so it runs even when approval
     * throws. historyJobs is called on the transport before approve.
     */
    private void approve(String id, JSONObject claim) { execute(() -> { String token = StageSession.load(this); try (SignalTransport signal = new SignalTransport(this, true)) { signal.historyJobs(); new ComputerLink(new ComputerLinkPort(signal, id), new HistoryAgreement()).approve(claim, System.currentTimeMillis()); } finally { handler.post(() -> transfers.discover(true)); } if (!token.equals(StageSession.load(this))) throw new SecurityException("Account changed"); return new JSONObject().put("token", token); }, result -> { qr.setText(""); manual.setVisibility(View.GONE); notice(""); transfers.start(id, result.getString("token")); refresh(); }); }
    /**
     * Needs visible, eligible, idle, unlinked and not scanning. Otherwise the call is dropped, and
     * the poll or the next onStart tries again.
     */
    private void refresh() { if (!visible || !eligible || busy || linked || scanning) return; execute(() -> StageSession.api(this, "/api/computers/list", null), result -> { rows = result.getJSONArray("computers"); showDevices(); notice(""); }); }
    /**
     * Rebuilds from scratch and clears visibleTransfers first, so ids no longer listed are not
     * rendered. The detail adds the creation date only when created > 0; a missing "created" shows
     * the platform name alone. updateTransfers at the end fills in progress for the new rows.
     */
    private void showDevices() throws JSONException { visibleTransfers.clear(); devices.removeAllViews(); DirectoryStyle.section(devices, "Активные сеансы"); if (rows.length() == 0) { TextView empty = label("Других устройств пока нет", 15); empty.setTextColor(DirectoryStyle.muted(this)); empty.setPadding(dp(16),dp(16),dp(16),dp(16)); CabinetStyle.card(empty); devices.addView(empty); } for (int i=0;i<rows.length();i++) { JSONObject row=rows.getJSONObject(i); String id=row.getString("id"); String platform=row.optString("platform"); String cleanLabel=LinkedDevicePresentation.clean(row.optString("label")); String name=cleanLabel.isEmpty()?LinkedDevicePresentation.platform(platform):cleanLabel; long created=row.optLong("created"); String detail=LinkedDevicePresentation.platform(platform)+(created>0?" · " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(created)):""); LinearLayout session=new LinearLayout(this); session.setOrientation(LinearLayout.VERTICAL); CabinetStyle.card(session); LinearLayout row2=deviceCard(name, detail, platform, "", () -> sessionDetails(id,name,detail)); row2.setBackgroundColor(Color.TRANSPARENT); session.addView(row2); TransferStatus line=transferStatus(); visibleTransfers.put(id,line); session.addView(line.box()); add(devices,session,10);} updateTransfers(); }
    /**
     * Returns fresh views each call, so a list row and the details dialog never share widgets; the
     * bar works in percent out of 100.
     */
    private TransferStatus transferStatus() { LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),0,dp(16),dp(14)); TextView message=label("",14); message.setTextColor(DirectoryStyle.muted(this)); box.addView(message); TextView detail=label("",13); detail.setTextColor(DirectoryStyle.muted(this)); add(box,detail,5); ProgressBar progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(AppAppearance.accent(this))); box.addView(progress,new LinearLayout.LayoutParams(-1,dp(5))); return new TransferStatus(box,message,detail,progress); }
    /**
     * Transfers for devices without a row are ignored here; the poll reloads the list to show
     * them.
     */
    private void updateTransfers() { Map<String,DeviceHistoryTransfers.Progress> values=transfers.progress(); for (Map.Entry<String,TransferStatus> entry:visibleTransfers.entrySet()) render(entry.getValue(), values.get(entry.getKey())); }
    /**
     * A null progress hides the whole line. Amount and bar show only while total > 0 and not
     * complete. For example, received 30 of total 120 gives "30 из 120 частей · осталось 90" and a
     * bar at 25. The percent is capped at 100 and the remaining count floored at 0.
     */
    private void render(TransferStatus line, DeviceHistoryTransfers.Progress value) { line.box().setVisibility(value==null?View.GONE:View.VISIBLE); if (value==null) return; line.message().setText(value.message()); line.amount().setVisibility(value.total()>0 && !value.complete()?View.VISIBLE:View.GONE); if(value.total()>0)line.amount().setText(value.received()+" из "+value.total()+" частей · осталось "+Math.max(0,value.total()-value.received())); line.bar().setVisibility(value.total()>0 && !value.complete()?View.VISIBLE:View.GONE); if(value.total()>0)line.bar().setProgress(Math.min(100,value.received()*100/value.total())); }
    /**
     * The dialog gets its own status views and observer. The observer is removed on dismiss, so it
     * stops updating the dialog's views once closed.
     */
    private void sessionDetails(String id,String title,String detail) { TransferStatus line=transferStatus(); render(line,transfers.progress().get(id)); LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(16),dp(12),dp(16),0); add(content,label(detail,15),10); content.addView(line.box()); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(content).setPositiveButton("Готово", null).setNegativeButton("Завершить сеанс", (d,which)->confirmRevoke(id,title)).create(); Runnable listener=()->render(line,transfers.progress().get(id)); detailsListener=listener; transfers.observe(listener); dialog.setOnDismissListener(d->transfers.unobserve(listener)); dialog.show(); }
    /**
     * Revocation goes through execute, so it is dropped while another task runs. On success the
     * device's transfer state is forgotten and the list reloaded.
     */
    private void confirmRevoke(String id,String title) { new AlertDialog.Builder(this).setTitle(title).setMessage("Отключить это устройство от аккаунта?").setNegativeButton("Отмена", null).setPositiveButton("Отключить", (d,which)->execute(() -> { try (SignalTransport signal = new SignalTransport(this, true)) { new ComputerLink(new ComputerLinkPort(signal, id), new HistoryAgreement()).revoke(id); return new JSONObject(); } }, ignored -> {transfers.forget(id); refresh();})).show(); }
    /**
     * The observer is registered before discover, then progress is drawn once immediately. An
     * eligible screen reloads the list; otherwise eligibility is checked first.
     */
    @Override protected void onStart() { super.onStart(); visible = true; handler.postDelayed(pollSessions, 5000L); transfers.observe(transferChanged); transfers.discover(true); updateTransfers(); if (eligible) refresh(); else if (!linked && !busy) refreshEligibility(); }
    /**
     * The poll and observer are removed, and any pending pairing confirmation is dismissed so it
     * cannot be approved after the screen leaves view.
     */
    @Override protected void onStop() { visible = false; handler.removeCallbacks(pollSessions); transfers.unobserve(transferChanged); if(confirmation!=null) confirmation.dismiss(); super.onStop(); }
    /**
     * Cancels the last task with interruption and stops the worker; callbacks already posted are
     * dropped by their isDestroyed checks.
     */
    @Override protected void onDestroy() { if(pending!=null) pending.cancel(true); worker.shutdownNow(); if(detailsListener!=null) transfers.unobserve(detailsListener); super.onDestroy(); }
}
