/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's service is out of reach
 * here): getInstance() and getToken(), which answers with a registration token made on this
 * machine, one per process like an app instance's token. The answer is a Task of
 * play-services-tasks (the real abstract class) that has already succeeded: play-services-tasks'
 * own completed task needs play-services-basement, which is not on the class path.
 */
package com.google.firebase.messaging;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;

    private FirebaseMessaging() {
        SecureRandom random = new SecureRandom();
        byte[] installation = new byte[8], registration = new byte[96];
        random.nextBytes(installation);
        random.nextBytes(registration);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        token = encoder.encodeToString(installation) + ":" + encoder.encodeToString(registration);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return new Succeeded<>(token);
    }

    /** A task that has succeeded with result: success listeners run (on the main thread unless an executor is named), failure listeners never. */
    private static final class Succeeded<T> extends Task<T> {
        private final T result;

        Succeeded(T result) { this.result = result; }

        @Override public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            return addOnSuccessListener(new Handler(Looper.getMainLooper())::post, listener);
        }

        @Override public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
            return addOnSuccessListener(activity::runOnUiThread, listener);
        }

        @Override public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
            executor.execute(() -> listener.onSuccess(result));
            return this;
        }

        @Override public Task<T> addOnFailureListener(OnFailureListener listener) { return this; }
        @Override public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) { return this; }
        @Override public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) { return this; }
        @Override public Exception getException() { return null; }
        @Override public T getResult() { return result; }
        @Override public <X extends Throwable> T getResult(Class<X> type) { return result; }
        @Override public boolean isCanceled() { return false; }
        @Override public boolean isComplete() { return true; }
        @Override public boolean isSuccessful() { return true; }
    }
}
