// Stand-in for Firebase Storage (no registry serves it): writes bytes to the object file.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final File file;

        TaskSnapshot(File file) { this.file = file; }

        /**
         * Gives a file Uri for the written file, while Firebase gives an https download URL.
         */
        public Uri getDownloadUrl() { return Uri.fromFile(file); }
    }

    UploadTask(File file, byte[] bytes) {
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            try (OutputStream out = new FileOutputStream(file)) { out.write(bytes); }
            finish(new TaskSnapshot(file), null);
        } catch (Exception e) {
            finish(null, e);
        }
    }
}
