// Stand-in for Firebase Storage (no registry serves it): objects are files under a local folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return INSTANCE; }

    static File baseDir() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }

    /**
     * The bucket name is fixed rather than taken from the app's configuration.
     */
    public StorageReference getReference() { return new StorageReference("default", ""); }

    /** Parses "gs://bucket/some/path" (a trailing slash is allowed). */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith("gs://") || url.length() <= 5) throw new IllegalArgumentException("Not a gs:// URL: " + url);
        String rest = url.substring(5);
        int slash = rest.indexOf('/');
        if (slash < 0) return new StorageReference(rest, "");
        return new StorageReference(rest.substring(0, slash), "").child(rest.substring(slash + 1));
    }
}
