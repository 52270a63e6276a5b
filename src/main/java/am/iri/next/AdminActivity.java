/*
 * Shows an admin web interface in a WebView that appears only after the user passes a biometric
 * prompt or the device credential screen. It is hidden again whenever the activity stops.
 * authenticate drives a BiometricPrompt, and on releases before 29 it can fall back to credential,
 * which starts the system credential screen whose result returns through onActivityResult. The
 * busy flag is shared by the prompt, the credential screen and the image picker, and
 * AppPrivacy.authenticating is set and cleared alongside it while authentication is pending.
 * Navigation is limited by allowed, and file choosing goes through the picker callback.
 */
package am.iri.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Admin pages stay hidden behind device authentication and are hidden again on stop, unless an
 * authentication screen or the image picker caused the stop.
 */
public final class AdminActivity extends Activity {
    WebView web;
    Button unlock;
    /**
     * Set to true by either successful authentication path and reset to false when onStop relocks.
     */
    boolean authenticated = false;
    /**
     * True while the prompt, credential screen or image picker is pending; it stops a second
     * authenticate from stacking a prompt.
     */
    boolean busy = false;
    /**
     * Pending WebView file-chooser callback; each path that drops it first answers it, with null
     * when no image is returned.
     */
    ValueCallback<Uri[]> picker;

    // Only HTTPS admin API pages on the default port, without user info, may be opened in the WebView.
    boolean allowed(Uri url) {
        return url != null && "https".equals(url.getScheme()) && "lumo.example".equals(url.getHost()) &&
            url.getPort() == -1 && url.getUserInfo() == null && url.getPath() != null && url.getPath().startsWith("/api/admin/");
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff3f6f5); setContentView(root);
        // Pads the whole layout by the rect SafeInsets.read returns and hands the insets back
        // unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> { Rect safe = SafeInsets.read(insets, true); view.setPadding(safe.left, safe.top, safe.right, safe.bottom); return insets; });
        Button close = new Button(this); close.setText("‹  Управление ЛУМО"); close.setAllCaps(false); close.setOnClickListener(view -> finish()); root.addView(close);
        unlock = new Button(this); unlock.setText("Разблокировать управление ЛУМО"); unlock.setOnClickListener(view -> authenticate()); root.addView(unlock);
        // FLAG_SECURE keeps the admin pages out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The WebView starts GONE and, with zero height and weight 1, fills whatever height the
        // two buttons leave.
        web = new WebView(this); web.setVisibility(android.view.View.GONE); root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
        // File and content URLs are refused, so the page can only reach network content.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false); settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Any TLS certificate error cancels the load instead of proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            // Returning true stops the WebView from following the link, so any URL failing allowed
            // is dropped, while allowed ones load in place.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !allowed(request.getUrl()); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Every way out of the dialog, including dismissing it, resolves the JsResult, so
                // the page's confirm call always gets an answer.
                new AlertDialog.Builder(AdminActivity.this).setMessage(message).setNegativeButton("Отмена", (dialog, ignored) -> result.cancel()).setPositiveButton("Подтвердить", (dialog, ignored) -> result.confirm()).setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier unanswered chooser is answered with null before being replaced.
                if (picker != null) picker.onReceiveValue(null);
                picker = callback;
                // busy is set before launching so the stop caused by the document picker does not
                // relock the page; request code 40 selects the matching branch in
                // onActivityResult.
                try { busy = true; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 40); }
                catch (Exception failed) { busy = false; picker.onReceiveValue(null); picker = null; }
                return true;
            }
        });
        // Authentication starts immediately, and the unlock button only retries it.
        authenticate();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 69 is the credential screen started by credential.
        if (request == 69) {
            busy = false; AppPrivacy.authenticating = false;
            // Mirrors onAuthenticationSucceeded: reveal the WebView and load the admin UI.
            if (result == RESULT_OK) { authenticated = true; unlock.setVisibility(android.view.View.GONE); web.setVisibility(android.view.View.VISIBLE); web.loadUrl("https://lumo.example/api/admin/ui"); }
        } else if (request == 40 && picker != null) {
            busy = false;
            // A cancelled pick or a missing Intent gives null here.
            Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
            // Only a content URI is passed on; any other scheme reaches the page as null, the same
            // as a cancel.
            picker.onReceiveValue(selected != null && "content".equals(selected.getScheme()) ? new Uri[]{selected} : null); picker = null;
        }
    }

    void authenticate() {
        // While another prompt, credential screen or picker is open, the call is ignored.
        if (busy) return;
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // Without a secure lock screen, neither biometrics nor a credential can be checked, so the
        // page stays hidden and the button explains why.
        if (keyguard == null || !keyguard.isDeviceSecure()) { unlock.setText("Настройте код блокировки телефона"); return; }
        busy = true; AppPrivacy.authenticating = true;
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this).setTitle("Управление ЛУМО");
        // API 30 and above allow strong biometrics or the device credential, API 29 uses the older
        // credential flag, and earlier releases get a negative button that opens the credential
        // screen.
        if (android.os.Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        else if (android.os.Build.VERSION.SDK_INT >= 29) builder.setDeviceCredentialAllowed(true);
        else builder.setNegativeButton("Код телефона", getMainExecutor(), (dialog, ignored) -> credential());
        builder.build().authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            // 13: the negative button was pressed, which already opens the credential screen.
            @Override public void onAuthenticationError(int code, CharSequence message) { busy = false; AppPrivacy.authenticating = false; if (android.os.Build.VERSION.SDK_INT < 29 && code != BiometricPrompt.BIOMETRIC_ERROR_CANCELED && code != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED && code != 13) credential(); }
            // Clears both flags before revealing, so a later stop relocks normally.
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { busy = false; AppPrivacy.authenticating = false; authenticated = true; unlock.setVisibility(android.view.View.GONE); web.setVisibility(android.view.View.VISIBLE); web.loadUrl("https://lumo.example/api/admin/ui"); }
        });
    }
    /**
     * When createConfirmDeviceCredentialIntent returns null, nothing starts and the flags are left
     * unchanged.
     */
    void credential() { Intent intent = getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent("Управление ЛУМО", "Подтвердите вход кодом телефона"); if (intent != null) { busy = true; AppPrivacy.authenticating = true; startActivityForResult(intent, 69); } }
    /**
     * While busy, a stop caused by the prompt, credential screen or image picker must not relock,
     * or a successful result would land on a hidden WebView.
     */
    @Override protected void onStop() { super.onStop(); CookieManager.getInstance().flush(); if (!busy) { authenticated = false; web.setVisibility(android.view.View.GONE); unlock.setVisibility(android.view.View.VISIBLE); } }
    /**
     * The pending chooser is answered with null, and the WebView is stopped and destroyed before
     * super.onDestroy.
     */
    @Override protected void onDestroy() { if (picker != null) picker.onReceiveValue(null); if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
}
