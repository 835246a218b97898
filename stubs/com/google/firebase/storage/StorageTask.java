// Stand-in for Firebase Storage (no registry serves it): a finished-or-pending task delivering its outcome on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Only success and failure listeners are offered, while Firebase's StorageTask extends Task and
 * also supports completion, progress, pause and cancel.
 */
public abstract class StorageTask<T> {
    private final List<OnSuccessListener<? super T>> onSuccess = new ArrayList<>();
    private final List<OnFailureListener> onFailure = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public synchronized StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (!done) onSuccess.add(l); else if (error == null) postSuccess(l);
        return this;
    }

    public synchronized StorageTask<T> addOnFailureListener(OnFailureListener l) {
        if (!done) onFailure.add(l); else if (error != null) postFailure(l);
        return this;
    }

    synchronized void finish(T result, Exception error) {
        if (done) return;
        done = true;
        this.result = result;
        this.error = error;
        if (error == null) for (OnSuccessListener<? super T> l : onSuccess) postSuccess(l);
        else for (OnFailureListener l : onFailure) postFailure(l);
        onSuccess.clear();
        onFailure.clear();
    }

    private void postSuccess(final OnSuccessListener<? super T> l) {
        final T r = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { l.onSuccess(r); } });
    }

    private void postFailure(final OnFailureListener l) {
        final Exception e = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { l.onFailure(e); } });
    }
}
