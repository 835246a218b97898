// Stand-in for com.aspsine.multithreaddownload (no registry serves it): single-connection downloads on background threads.
package com.aspsine.multithreaddownload;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    private static final int RUNNING = 0, PAUSED = 1, CANCELED = 2;
    private static final long REPORT_STEP = 64 * 1024;
    private final Map<String, Job> jobs = new HashMap<>();

    private DownloadManager() {}

    public static DownloadManager getInstance() { return INSTANCE; }

    /**
     * In this stub each job runs on one thread over one connection and needs no earlier init call,
     * whereas the library splits a download across several threads using range requests and
     * expects to be initialised first.
     */
    public void download(DownloadRequest request, String tag, CallBack callBack) {
        Job job = new Job(request, tag, callBack);
        synchronized (jobs) { jobs.put(tag, job); }
        new Thread(job, "download-" + tag).start();
    }

    public void cancel(String tag) {
        synchronized (jobs) {
            Job job = jobs.remove(tag);
            if (job != null) job.state = CANCELED;
        }
    }

    public void pauseAll() {
        synchronized (jobs) {
            for (Job job : jobs.values()) job.state = PAUSED;
            jobs.clear();
        }
    }

    private class Job implements Runnable {
        final DownloadRequest request;
        final String tag;
        final CallBack cb;
        volatile int state = RUNNING;
        private final Handler main = new Handler(Looper.getMainLooper());

        Job(DownloadRequest request, String tag, CallBack cb) { this.request = request; this.tag = tag; this.cb = cb; }

        public void run() {
            main.post(new Runnable() { public void run() { cb.onStarted(); } });
            main.post(new Runnable() { public void run() { cb.onConnecting(); } });
            boolean complete = false;
            Exception error = null;
            File target = null;
            long finished = 0, total = -1;
            try {
                if (request.uri == null) throw new IOException("No URI");
                URLConnection c = new URL(request.uri).openConnection();
                c.connect();
                if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
                    throw new IOException("HTTP " + ((HttpURLConnection) c).getResponseCode() + " for " + request.uri);
                }
                total = c.getContentLengthLong();
                final long t = total;
                final boolean ranges = "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"));
                main.post(new Runnable() { public void run() { cb.onConnected(t, ranges); } });
                if (request.folder == null || request.name == null) throw new IOException("No folder or name");
                if (!request.folder.isDirectory() && !request.folder.mkdirs()) throw new IOException("Cannot create " + request.folder);
                target = new File(request.folder, request.name.toString());
                // The target file is opened empty every time, so a paused download that is started
                // again begins at byte zero, unlike the library, which records progress so it can
                // resume.
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    long reported = 0;
                    while (state == RUNNING) {
                        int n = in.read(buf);
                        if (n == -1) { complete = true; break; }
                        out.write(buf, 0, n);
                        finished += n;
                        if (finished - reported >= REPORT_STEP) { reported = finished; progress(finished, total); }
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            synchronized (jobs) { if (jobs.get(tag) == this) jobs.remove(tag); }
            if (complete) {
                progress(finished, total);
                main.post(new Runnable() { public void run() { cb.onCompleted(); } });
            } else if (state == PAUSED) {
                main.post(new Runnable() { public void run() { cb.onDownloadPaused(); } });
            } else if (state == CANCELED) {
                if (target != null) target.delete(); // drop the partial file
                main.post(new Runnable() { public void run() { cb.onDownloadCanceled(); } });
            } else {
                final DownloadException e = new DownloadException("Download failed: " + error, error);
                main.post(new Runnable() { public void run() { cb.onFailed(e); } });
            }
        }

        private void progress(final long finished, final long total) {
            final int percent = total > 0 ? (int) Math.min(100, finished * 100 / total) : 0;
            main.post(new Runnable() { public void run() { cb.onProgress(finished, total, percent); } });
        }
    }
}
