/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's service is out of reach
 * here): getInstance() and getToken(), which answers with a registration token made on this
 * machine, one per process like an app instance's token. The answer is a Task of
 * play-services-tasks (the real abstract class) that has already succeeded.
 * send(token, data) is Google's side of a data message (what the messenger server's stand-in
 * calls): it reaches the app of this process that holds the token as the host hands it over.
 */
package com.google.firebase.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /** Data messages sent to the app of this process and not yet handed to it. */
    private static final Queue<Map<String, String>> WAITING = new ConcurrentLinkedQueue<>();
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

    /**
     * A data message for token. A token of no app in this process is dropped. Otherwise, on the
     * main thread, the service that the app's manifest declares for MESSAGING_EVENT is started
     * (under Robolectric, the host here), its onMessageReceived gets each waiting message as a
     * RemoteMessage in the order they were sent, and it is stopped again.
     */
    public static void send(String token, Map<String, String> data) {
        synchronized (FirebaseMessaging.class) {
            if (instance == null || !instance.token.equals(token)) return;
        }
        WAITING.add(data);
        new Handler(Looper.getMainLooper()).post(FirebaseMessaging::deliver);
    }

    private static void deliver() {
        if (WAITING.isEmpty()) return;
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        if (services.isEmpty()) { WAITING.clear(); return; }
        ServiceController<? extends FirebaseMessagingService> service;
        try {
            service = Robolectric.buildService(Class.forName(services.get(0).serviceInfo.name)
                    .asSubclass(FirebaseMessagingService.class), event).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Starting a service runs what waits on the main thread: a later delivery may have taken
        // the messages meanwhile, in the same order.
        for (Map<String, String> data; (data = WAITING.poll()) != null; ) {
            Bundle extras = new Bundle();
            data.forEach(extras::putString);
            service.get().onMessageReceived(new RemoteMessage(extras));
        }
        service.destroy();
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
