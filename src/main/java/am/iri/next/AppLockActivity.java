/*
 * Shows a full-screen lock that holds the app until the user passes a biometric prompt or the
 * device credential screen; in configure mode it confirms a change to the privacy setting instead.
 * authenticate shows a BiometricPrompt. Most prompt errors on releases before 29, and a failure to
 * build or show the prompt on any release, fall through to credential, whose result arrives
 * through onActivityResult. Both paths end in success, which in configure mode first commits the
 * enable extra, then sets AppPrivacy.unlocked, calls AppPrivacy.reveal and finishes.
 * AppPrivacy.showing stays true from onCreate until onDestroy.
 */
package am.iri.next;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public final class AppLockActivity extends Activity {
    /**
     * cancel is kept so onDestroy can cancel a prompt still on screen, and configuration comes
     * from the configure extra.
     */
    TextView status; boolean busy=false; boolean configuration; CancellationSignal cancel;

    /**
     * On API 33 and above, back gestures are routed to handleBack; older releases reach it through
     * onBackPressed.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);if(android.os.Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::handleBack);AppPrivacy.showing=true;configuration=getIntent().getBooleanExtra("configure",false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(android.view.Gravity.CENTER);root.setPadding(32,32,32,32);
        // The button label shows whether this is an unlock or a settings confirmation.
        status=new TextView(this);status.setText("ЛУМО заблокирована");status.setTextSize(22f);root.addView(status);Button unlock=new Button(this);unlock.setText(configuration?"Подтвердить настройку":"Разблокировать");unlock.setOnClickListener(v->authenticate());root.addView(unlock);setContentView(root);}
    /**
     * Without a secure lock screen, no check is possible, so only a message is shown and the app
     * stays locked.
     */
    void authenticate(){if(busy)return;KeyguardManager keyguard=getSystemService(KeyguardManager.class);if(keyguard==null||!keyguard.isDeviceSecure()){status.setText("Сначала настройте код блокировки телефона в системных настройках.");return;}
        // Authenticators are chosen by API level in the same way as the admin screen; if building
        // or showing the prompt throws, the flags are cleared and the credential screen is tried.
        busy=true;AppPrivacy.authenticating=true;cancel=new CancellationSignal();BiometricPrompt.Builder builder=new BiometricPrompt.Builder(this).setTitle("Разблокировать ЛУМО").setSubtitle("Биометрия или код телефона");if(android.os.Build.VERSION.SDK_INT>=30)builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG|BiometricManager.Authenticators.DEVICE_CREDENTIAL);else if(android.os.Build.VERSION.SDK_INT>=29)builder.setDeviceCredentialAllowed(true);else builder.setNegativeButton("Код телефона",getMainExecutor(),(dialog,which)->credential());try{builder.build().authenticate(cancel,getMainExecutor(),new BiometricPrompt.AuthenticationCallback(){
        // 13: the negative button was pressed, which already opens the credential screen.
        @Override public void onAuthenticationError(int code,CharSequence message){busy=false;AppPrivacy.authenticating=false;status.setText("ЛУМО заблокирована. Повторите разблокировку.");if(android.os.Build.VERSION.SDK_INT<29&&code!=BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED&&code!=BiometricPrompt.BIOMETRIC_ERROR_CANCELED&&code!=13)credential();}
            // A passed prompt goes straight to the shared success path.
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){success();}
        });}catch(Exception failure){busy=false;AppPrivacy.authenticating=false;credential();}}
    /**
     * Request code 56 ties the credential screen to onActivityResult, where only RESULT_OK
     * unlocks.
     */
    void credential(){Intent intent=getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent("ЛУМО","Введите код блокировки телефона");if(intent==null)return;busy=true;AppPrivacy.authenticating=true;startActivityForResult(intent,56);}    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==56){busy=false;AppPrivacy.authenticating=false;if(result==RESULT_OK)success();}}
    /**
     * commit is synchronous, so a failed write keeps the lock, shows a message and clears the
     * flags for a retry; with enable true it stores enabled=true, and a missing extra stores
     * false.
     */
    void success(){if(configuration&&!getSharedPreferences("app-privacy",MODE_PRIVATE).edit().putBoolean("enabled",getIntent().getBooleanExtra("enable",false)).commit()){status.setText("Не удалось сохранить настройку");busy=false;AppPrivacy.authenticating=false;return;}
        // Flags are cleared and unlocked is set before reveal and finish.
        busy=false;AppPrivacy.authenticating=false;AppPrivacy.unlocked=true;AppPrivacy.reveal();finish();}
    @Override public void onBackPressed(){handleBack();}
    /**
     * In configure mode, back abandons the change by finishing; otherwise the task goes to the
     * background and the lock stays in place.
     */
    void handleBack(){if(configuration)finish();else moveTaskToBack(true);}
    /**
     * Cancels any open prompt and clears both shared flags, so no stale state outlives the lock
     * screen.
     */
    @Override protected void onDestroy(){if(cancel!=null)cancel.cancel();AppPrivacy.showing=false;AppPrivacy.authenticating=false;super.onDestroy();}
}
