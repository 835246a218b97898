// Stand-in for Firebase Storage (no registry serves it): a path to an object file under the local storage folder.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String bucket;
    private final String path; // no leading/trailing slashes; "" for the bucket root

    StorageReference(String bucket, String path) { this.bucket = bucket; this.path = path; }

    public StorageReference child(String child) {
        String c = trim(child);
        return new StorageReference(bucket, path.isEmpty() ? c : c.isEmpty() ? path : path + "/" + c);
    }

    private static String trim(String s) {
        int a = 0, b = s.length();
        while (a < b && s.charAt(a) == '/') a++;
        while (b > a && s.charAt(b - 1) == '/') b--;
        return s.substring(a, b);
    }

    File file() { return new File(new File(FirebaseStorage.baseDir(), bucket), path); }

    /**
     * Writes at once on the calling thread, while Firebase uploads in the background and can pause
     * or cancel.
     */
    public UploadTask putBytes(byte[] bytes) { return new UploadTask(file(), bytes); }

    public FileDownloadTask getFile(File destination) { return new FileDownloadTask(file(), destination, toString()); }

    @Override public String toString() { return "gs://" + bucket + "/" + path; }
}
