// Stand-in for Firebase Authentication (no registry serves it): anonymous sign-in with a local random user id.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /**
     * Each call makes a new random uid, unlike Firebase, which keeps an already signed-in
     * anonymous user; the task also returns already complete.
     */
    public Task<Object> signInAnonymously() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
        currentUser = user;
        for (AuthStateListener l : listeners) notify(l);
        return Tasks.forResult((Object) user);
    }

    public void addAuthStateListener(AuthStateListener l) {
        listeners.add(l);
        notify(l);
    }

    public void removeAuthStateListener(AuthStateListener l) { listeners.remove(l); }

    private void notify(final AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { l.onAuthStateChanged(FirebaseAuth.this); }
        });
    }
}
