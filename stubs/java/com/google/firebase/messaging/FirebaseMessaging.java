// Stand-in for Firebase Cloud Messaging: no Play services here, so tokens are made locally
// ("stand-in-fcm-token-<n>", a new n after deleteToken).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private int generation = 1;
    private boolean autoInitEnabled = true;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public static synchronized void resetStandIn() {
        instance = null;
    }

    public synchronized Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult("stand-in-fcm-token-" + generation);
        return source.getTask();
    }

    public synchronized Task<Void> deleteToken() {
        generation++;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    /**
     * Only the flag is stored here, whereas Firebase persists it and starts fetching a token when
     * it is enabled.
     */
    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
