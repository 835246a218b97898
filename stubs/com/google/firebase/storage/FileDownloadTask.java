// Stand-in for Firebase Storage (no registry serves it): copies the object file to a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final long total;

        TaskSnapshot(long total) { this.total = total; }

        public long getTotalByteCount() { return total; }
    }

    FileDownloadTask(File source, File destination, String location) {
        try {
            // Copies synchronously at construction, and a missing object fails with
            // FileNotFoundException, where Firebase fails with a StorageException.
            if (!source.isFile()) throw new FileNotFoundException("Object does not exist at location: " + location);
            long n = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) != -1; n += r) out.write(buf, 0, r);
            }
            finish(new TaskSnapshot(n), null);
        } catch (Exception e) {
            finish(null, e);
        }
    }
}
