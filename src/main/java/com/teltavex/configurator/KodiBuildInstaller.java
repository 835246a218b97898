/*
 * Installs a zipped build into a target folder by one of two routes. downloadBuild queues a
 * download under the tag "kodi" and drives a connecting dialog, then a progress dialog, from the
 * library's callbacks. It deletes the partial file on cancel or failure, and on completion passes
 * the saved tempbuild.zip to KodiInstaller. installBuild runs BuildInstallTask on the thread pool,
 * which checks that the URL yields a zip entry, then streams the archive again, writes each entry
 * under the target folder and reports progress in KB. The static themeMode flag selects messages
 * and is cleared at the end of both routes.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aspsine.multithreaddownload.DownloadException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.CountingInputStream;

/**
 * Two install paths. downloadBuild saves the archive with the download library and then hands it
 * to KodiInstaller. installBuild streams the zip and extracts it directly into the folder it is
 * given.
 */
public class KodiBuildInstaller {
    /**
     * Every dialog, toast, preference read and app launch here goes through this context, so it
     * must be one that can show dialogs.
     */
    private Context context;
    /**
     * Set by downloadBuild's callbacks: connectingDialog in onStarted and progressDialog in
     * onConnected. Each stays null if the app was not resumed when its callback ran.
     */
    private MaterialDialog progressDialog,connectingDialog;
    /**
     * Volatile because the cancel button sets it on the main thread while the extraction loop
     * polls it on a background thread. It belongs to the outer instance, so every task started
     * from this installer shares it.
     */
    volatile boolean cancelled;
    /**
     * These are static, so they are shared by every instance. themeMode changes installBuild's
     * success message and stops downloadBuild from keeping the automatic-update list; each resets
     * it when it is done.
     */
    public static boolean downloadStarted,themeMode;
    public KodiBuildInstaller(Context context) {
        this.context = context;
    }

    /**
     * dataDir receives tempbuild.zip, and outDir is where KodiInstaller extracts it. The method
     * returns at once, and all further work happens in the download callbacks.
     */
    void downloadBuild(String url, File dataDir, final File outDir)
    {

        // Cleared here and set in onStarted, so it shows whether the current request has actually
        // started.
        downloadStarted = false;
        // A final copy is needed because the anonymous callback cannot capture the non-final
        // parameter.
        final File finalDataDir=dataDir;
        com.aspsine.multithreaddownload.DownloadRequest request = new com.aspsine.multithreaddownload.DownloadRequest.Builder()
                .setName((CharSequence) "tempbuild.zip")
                // url
                .setUri(url)
                // saved dir.
                .setFolder(dataDir)
                .build();
        // The same tag is passed to cancel by the progress dialog's button, which ties the button
        // to this request.
        com.aspsine.multithreaddownload.DownloadManager.getInstance().download(request, "kodi", new com.aspsine.multithreaddownload.CallBack() {
            // download started
            @Override
            public void onStarted() {
                downloadStarted = true;
                Log.d("Donwnload","Starting DOwnload");
                // Dialogs are created only while the app is resumed, so later callbacks have to
                // cope with null dialogs.
                if(MyApplication.isResumed()) {
                    connectingDialog=new MaterialDialog.Builder(context)
                            .title(R.string.connecting)
                            .content(R.string.connecting_server_wait)
                            .progress(true, 0)
                            .show();
                }

            }

            // connecting to the server
            @Override
            public void onConnecting() {
                Log.d("Download","Connecting Server");
            }

            // connected to the server
            @Override
            public void onConnected(long total, boolean isRangeSupport) {
                Log.d("Download","Connected Server");
                if(MyApplication.isResumed()) {
                    Log.d("tot", "Total " + total);
                    try {
                        // Wrapped because connectingDialog is null if onStarted ran while the app
                        // was not resumed.
                        connectingDialog.dismiss();
                    }catch (Exception e)
                    {e.printStackTrace();}
                    // The maximum is 100 to match the percentage given to onProgress. Setting
                    // cancelable(false) means the back key and outside touches do nothing, so only
                    // the button stops the download.
                    progressDialog=new MaterialDialog.Builder(context)
                            .title(R.string.patient)
                            .content("Please wait evaluating and scrubbing your kodi")
                            .progress(false, 100, false)
                            .cancelable(false)
                            .positiveText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    com.aspsine.multithreaddownload.DownloadManager.getInstance().cancel("kodi");
                                }
                            })
                            .show();
                }
            }

            // download progress
            @Override
            public void onProgress(long finished, long total,int progress) {
                Log.d("tot", "Total " + total + " PROG " + progress+" fnisj "+finished);
                // The dialog exists only if the app was resumed when the server connected.
                if(MyApplication.isResumed() && progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }

            // download completed
            @Override
            public void onCompleted() {
                Log.d("Download","Completed");
                // progressDialog is null if onConnected ran while the app was not resumed, and the
                // catch absorbs that.
                try {
                    if (MyApplication.isResumed())
                        progressDialog.dismiss();
                    else
                        progressDialog.dismiss();
                }catch (Exception e)
                {e.printStackTrace();}
                // Rebuilt from the same folder and file name given to the request builder.
                File archive=new File(finalDataDir.getPath()+"/tempbuild.zip");
                Log.d("FIle","Cmoplete "+archive.exists());
                // Extraction runs only after the download has finished. KodiInstaller receives the
                // saved file, not the URL.
                // A build install while "auto_update" is on keeps the chosen add-ons, Favourites and
                // addon_data; add-on and theme installs set themeMode and keep nothing.
                AppState.isInstalling = !themeMode && Prefs.getBoolean(context, "auto_update");
                // Cleared before extraction, so a later download is treated as a build unless a
                // caller sets the flag again.
                themeMode = false;
                new KodiInstaller(context, archive, outDir).startInstall();

            }

            // download paused
            @Override
            public void onDownloadPaused() {
                Toast.makeText(context, "Download Paused!", Toast.LENGTH_SHORT).show();
                Log.d("Download","Download Paused");
            }

            // download cancelled
            @Override
            public void onDownloadCanceled() {
                Log.d("Download","Download Cancelled");
                if(MyApplication.isResumed()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    e.printStackTrace();
                }
                    Toast.makeText(context, "Download Cancelled!", Toast.LENGTH_SHORT).show();
                }
                // The partial archive is removed so a later download starts from an empty
                // file.
                File archive=new File(finalDataDir.getPath()+"/tempbuild.zip");
                if(archive.exists())
                {
                    archive.delete();
                }

            }

            // download failed
            @Override
            public void onFailed(DownloadException e) {
                Log.d("Download","Download Failed");
                e.printStackTrace();
                try {
                    // The null and isShowing checks cover failures that arrive before onConnected
                    // created progressDialog.
                    if(MyApplication.isResumed()) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        if (connectingDialog != null && connectingDialog.isShowing())
                            connectingDialog.dismiss();
                        Toast.makeText(context, "Download failed!", Toast.LENGTH_SHORT).show();
                    }
                    // Same cleanup as on cancel.
                    File archive = new File(finalDataDir.getPath() + "/tempbuild.zip");
                    if (archive.exists()) {
                        archive.delete();
                    }
                }catch (Exception c)
                {c.printStackTrace();}
            }
        });
    }


    /**
     * Returns at once. THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
     * of waiting on the serial default executor.
     */
    public void installBuild(final String buildUrl, String dataDir) {
        Log.e("Path", "Dats " + dataDir);
        new BuildInstallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{buildUrl,dataDir});


    }
    /**
     * Raw AsyncTask, so params, progress and results are Objects, cast back in doInBackground,
     * onProgressUpdate and onPostExecute.
     */
    private class BuildInstallTask extends AsyncTask
    {
        /**
         * Separate from the outer class's progressDialog. It is created in onPreExecute, and only
         * when the app is resumed.
         */
        MaterialDialog progressDialog;
        /**
         * Set by either failure path in downloadAndExtract. showResult reads it together with
         * cancelled.
         */
        boolean failed;
        /**
         * When true, showResult picks the no-space message ahead of every other failure message.
         */
        boolean outOfSpace;
        /**
         * params[0] is the archive URL and params[1] the extraction root. The URL is opened up to
         * three times: once for the content length, once for a trial read of the first entry, and
         * once for the real extraction.
         */
        protected String downloadAndExtract(String...params) {

            // Reset so a cancel left over from an earlier task does not stop this one at its first
            // buffer.
            cancelled=false;
            String result;
            try {

                // This connection is used only for getContentLength and disconnect. The data
                // itself comes from separate openStream calls.
                HttpURLConnection conn= (HttpURLConnection) new URL(params[0]).openConnection();
                conn.connect();
                BufferedInputStream in = new BufferedInputStream(new URL(params[0]).openStream());
                ZipInputStream ziptest=new ZipInputStream(in);
                // A response that does not parse as a zip with at least one entry gives null here.
                // The task then ends as failed without writing any file.
                ZipEntry zipentry = ziptest.getNextEntry();
                if(zipentry==null)
                {
                    failed=true;
                    result="error";
                    in.close();
                }
                else
                {
                    in.close();
                    String path=params[1];
                    // Counts the compressed bytes read, which is what the content length measures.
                    CountingInputStream is = new CountingInputStream(new URL(params[0]).openStream());
                    ZipInputStream zis = new ZipInputStream(is);
                    ZipEntry ze = zis.getNextEntry();
                    // getContentLength returns -1 when the server sends no length. Integer
                    // division then makes the maximum 0. For a 5,242,880-byte archive the maximum
                    // is 5120.
                    int bytesRead,progRead=0,fullLen=conn.getContentLength();
                    // A two-element array tells updateProgress to set the maximum. Later
                    // one-element arrays set the current position.
                    publishProgress(new Integer[]{0, fullLen/1024});
                    while(ze!=null)
                    {
                        String compressname=path+File.separator+ze.getName();
                        // Canonical paths resolve segments such as "../", so an entry that would
                        // land outside path is rejected. The IOException reaches the catch, marks
                        // the task failed and leaves any files already written in place.
                        if(!isInside(new File(path), new File(compressname)))
                        {
                            throw new IOException("Entry outside target directory: "+ze.getName());
                        }
                        if(ze.isDirectory()){
                            File dir=new File(compressname);
                            dir.mkdirs();
                        }
                        else
                        {
                            File f=new File(compressname);
                            // Parents are created here because an archive may list a file before
                            // its directory entry, or have no directory entry for it at all.
                            File parent=new File(f.getParent());
                            if(!parent.exists())
                            {
                                parent.mkdirs();
                            }
                            BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(compressname));
                            byte[] buffer=new byte[4096];
                            while((bytesRead=zis.read(buffer))!=-1)
                            {
                                out.write(buffer,0,bytesRead);
                                // The count is compressed bytes consumed, the same unit as
                                // fullLen. With 3,145,728 bytes read, the dialog shows 3072 of
                                // 5120.
                                progRead=(int) is.getByteCount();
                                publishProgress(new Integer[]{progRead/1024});
                                // A cancel leaves the partial file, closed below, and then breaks
                                // the entry loop too. The method still returns an empty string,
                                // and showResult recognises the cancel through the flag.
                                if(cancelled) break;
                            }
                            out.close();
                            if(cancelled) break;
                        }
                        zis.closeEntry();
                        ze=zis.getNextEntry();

                    }
                    zis.close();
                    conn.disconnect();
                    // The string itself is not inspected by showResult, which decides the outcome
                    // from failed and cancelled.
                    return "";
                }
            }catch(Exception e)
            {
                Log.e("Error", e.toString());
                failed=true;
                e.printStackTrace();
                result="error";
            }


            return result;
        }


        /**
         * A trailing separator is added before the prefix test, so a sibling such as /data/out2 is
         * not counted as inside /data/out. The base path itself counts as inside.
         */
        private boolean isInside(File base, File target) throws IOException
        {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        }

        /**
         * Runs on the main thread and shows a dialog only when the app is resumed. Failure
         * messages are checked in order: no space, no network, cancel, then a generic one. A
         * cancel made while offline therefore shows the no-connection message.
         */
        protected void showResult(String result)
        {
            if(MyApplication.isResumed()) {
                // The error is swallowed because progressDialog is null when the task started
                // while the app was not resumed.
                try{ progressDialog.dismiss();}catch (Exception e){}
                if(failed || cancelled)
                {
                    if(outOfSpace)
                    {
                        new MaterialDialog.Builder(context)
                                .title(R.string.failed)
                                .content(R.string.no_space)
                                .positiveText("Ok")
                                .show();
                    }
                   else
                   {
                        if(!Utils.isNetConnected(context))
                        {
                            new MaterialDialog.Builder(context)
                                    .title(R.string.failed)
                                    .content(R.string.no_connction)
                                    .positiveText("Ok")
                                    .show();
                        }
                        else
                        {
                            if(cancelled)
                            {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.failed)
                                        .content(R.string.buld_install_fail_cancel)
                                        .positiveText("Ok")
                                        .show();
                            }
                            else {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.failed)
                                        .content(R.string.buld_install_fail)
                                        .positiveText("Ok")
                                        .show();
                            }
                        }
                    }
                }
                else
                {
                    // The two branches differ only in the message. Both offer to launch the
                    // package named below.
                    if (!themeMode) {
                        new MaterialDialog.Builder(context)
                                .title(R.string.success)
                                .content(R.string.buld_installed)
                                .positiveText("Open Kodi")
                                .negativeText("Continue")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        materialDialog.dismiss();
                                        try {
                                            // getLaunchIntentForPackage returns null when that
                                            // package is not installed. The resulting exception is
                                            // caught, and nothing opens.
                                            Intent LaunchIntent = context.getPackageManager()
                                                    .getLaunchIntentForPackage("org.xbmc.kodi");
                                            LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            context.startActivity(LaunchIntent);
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                })
                                .show();
                    }
                    else
                    {
                        new MaterialDialog.Builder(context)
                                .title(R.string.success)
                                .content(R.string.theme_installed)
                                .positiveText("Open Kodi")
                                .negativeText("Continue")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        materialDialog.dismiss();
                                        try {
                                            Intent LaunchIntent = context.getPackageManager()
                                                    .getLaunchIntentForPackage("org.xbmc.kodi");
                                            LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            context.startActivity(LaunchIntent);
                                        } catch (Exception e) {e.printStackTrace();}
                                    }
                                })
                                .show();
                    }
                }
            }

            // Runs whether or not a dialog was shown, so the next install is treated as a build
            // unless a caller sets the flag again.
            themeMode=false;
        }



        /**
         * The array length encodes meaning: two elements carry the maximum, one element carries
         * the position. Both are in KB.
         */
        protected void updateProgress(Integer... progress)
        {
            if(MyApplication.isResumed()) {
                if (progress.length == 2)
                    progressDialog.setMaxProgress(progress[1]);
                else
                    progressDialog.setProgress(progress[0]);
            }
        }



        /**
         * Runs on the main thread before doInBackground. Unlike the download dialog, this one is
         * cancelable. Its button only sets cancelled, and the extraction loop notices that after
         * its current buffer.
         */
        @Override
        protected void onPreExecute() {
            if(MyApplication.isResumed()) {
                progressDialog = new MaterialDialog.Builder(context)
                        .title(R.string.patient)
                        .content("Please wait evaluating and scrubbing your kodi")
                        .progress(false, 100, false)
                        .positiveText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                cancelled = true;
                            }
                        })
                        .show();
            }


        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[])values);
        }

        /**
         * Runs on a worker thread from the pool, so only the flags and publishProgress connect it
         * to the UI.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            return downloadAndExtract((String[])params);
        }

        /**
         * Runs on the main thread with the string that downloadAndExtract returned.
         */
        @Override
        protected void onPostExecute(Object o) {
            showResult((String)o);
        }
    }

}
