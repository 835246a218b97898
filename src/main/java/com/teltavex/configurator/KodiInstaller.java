/*
 * Extracts a zip archive into destDir on a background task while a progress dialog counts
 * compressed kilobytes, keeping user data across the install. When AppState.isInstalling is true,
 * the constructor copies Favourites.xml, addon_data and each Prefs backup path into "Configurator
 * Files" on external storage. After extraction the worker copies them back and deletes that
 * folder. Any failed backup copy sets backupFailed, which makes the task stop before it writes a
 * single entry. On success the archive is deleted on a separate task and the user may launch an
 * app by package name. Prefs.onInstallFinished runs at the end in every case.
 */
package com.teltavex.configurator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class KodiInstaller {
    private File zipFile;
    private File destDir;
    Context context;
    public KodiInstaller(Context context,File zipFile,File destDir) {
        this.context = context;
        this.zipFile = zipFile;
        this.destDir = destDir;
        // The backup runs synchronously on the constructing thread, so it finishes before
        // startInstall can begin extracting.
        if(AppState.isInstalling){
            backupUserData();
        }
    }

    private void createDirectory(String entryName) {
        // The entry name is resolved inside destDir, as resolveEntry checked it.
        File unzipFile = new File(this.destDir, entryName);
        if (!unzipFile.isDirectory()) {
            Log.d("UnzipUtil", "Directory Created " + unzipFile.mkdirs());
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. With destDir
     * /x/out, "a/b.txt" gives /x/out/a/b.txt and passes. "../evil" gives /x/evil and throws. The
     * separator suffix keeps /x/outside from matching the prefix /x/out. An entry that resolves to
     * destDir itself is allowed.
     */
    private File resolveEntry(String entryName) throws IOException {
        File target = new File(destDir, entryName);
        String basePath = destDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Copies back only onto targets that exist after extraction. Copy errors are printed and
     * skipped, and the "Configurator Files" folder is deleted afterwards whether or not the copies
     * succeeded.
     */
    private void restoreUserData(){

        File fav_file = new File(AppState.kodiUserdataDir+"Favourites.xml");
        if(fav_file.exists()){
            try {
                FileUtils.copyFile(new File(Environment.getExternalStorageDirectory()+"/Configurator Files/Favourites.xml"),fav_file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File addon_data =  new File(AppState.kodiUserdataDir+"addon_data");
        if(addon_data.exists()){
            try {
                FileUtils.copyDirectory(new File(Environment.getExternalStorageDirectory()+"/Configurator Files/addon_data"),addon_data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each path is restored from a folder named by its last component only, so two backup
        // paths with the same last name share one folder.
        for(String source_dir : Prefs.getBackupPaths(context)){
            File dir = new File(source_dir);
            if(dir.exists()){
                try {
                    FileUtils.copyDirectory(new File(Environment.getExternalStorageDirectory()+ "/Configurator Files/" + dir.getName()),dir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory()+"/Configurator Files/"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startInstall(){
        new UnzipTask().execute(new String[0]);
    }

    /**
     * An instance field that is never reset, so it counts from 0 only for an installer's first
     * task.
     */
    int progressKb = 0;
    /**
     * Set when a userdata copy into "Configurator Files" fails; the install then stops before it
     * overwrites anything.
     */
    boolean backupFailed;
    private class UnzipTask extends AsyncTask{
        ProgressDialog progressDialog;
        boolean failed = false;
        protected String unzipInBackground(String... strings){
            try {
                // Checked before the archive is opened, so a failed backup leaves destDir
                // untouched and only sets failed.
                if (backupFailed) {
                    throw new IOException("Userdata backup failed");
                }
                FileInputStream fis = new FileInputStream(zipFile);
                ZipInputStream zipStream = new ZipInputStream(fis);
                ZipEntry zEntry = null;
                // The maximum is the compressed size in KB, and progress adds compressed entry
                // sizes.
                int max_kb = (int) (zipFile.length()/1024);
                // The two-element array tells updateProgress to build the dialog. For example, a 5
                // MB archive gives a max of 5120.
                publishProgress(new Integer[]{0, max_kb});
                while ((zEntry = zipStream.getNextEntry()) != null) {
                    // Integer division drops sizes under 1 KB. getCompressedSize returns -1 when
                    // the size is unknown, and -1/1024 is 0, so such entries add nothing.
                    progressKb = progressKb + (int) (zEntry.getCompressedSize() / 1024);
                    publishProgress(new Integer[]{progressKb});
                    Log.d("Publish","Progss " +progressKb+zEntry.getSize());
                    // Resolved before anything is written, so an escaping name throws, ends the
                    // whole loop and leaves the entries already extracted in place.
                    File entryFile = resolveEntry(zEntry.getName());
                    if (zEntry.isDirectory()) {
                        createDirectory(zEntry.getName());
                    } else {
                        // Archives may list files without separate directory entries, so parents
                        // are created on demand.
                        if (!entryFile.getParentFile().exists()) {
                            entryFile.getParentFile().mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(entryFile);
                        byte[] buffer = new byte[8 * 1024];
                        int read;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((read = zipStream.read(buffer)) != -1) {
                            fout.write(buffer, 0, read);
                        }
                        fout.close();
                        zipStream.closeEntry();
                    }
                }
                zipStream.close();
                // Still in the background, so the directory copies don't hold up the screen.
                if(AppState.isInstalling){
                    restoreUserData();
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        /**
         * Runs on the main thread. On success it deletes the archive in the background and offers
         * to open Kodi.
         */
        protected void showResult(String s){
            try{
                // The dialog exists only once the first progress update has run on the main
                // thread.
                if(progressDialog != null) progressDialog.dismiss();
                if(failed){
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                            .title(R.string.failed)
                            .content(R.string.buld_install_fail)
                            .positiveText("Ok")
                            .show();
                } else {

                    if(zipFile.exists()){
                        new FileDeleteTask().execute(new File[]{zipFile});
                    }
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                            .title(R.string.success)
                            .content(R.string.buld_installed)
                            .positiveText("Open Kodi")
                            .negativeText("Continue")
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    try
                                    {
                                        // getLaunchIntentForPackage returns null when the package
                                        // is not installed. The resulting exception is printed and
                                        // nothing opens.
                                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("org.xbmc.kodi");
                                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        context.startActivity(launchIntent);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();


                }
            } catch (Exception e){
                Log.e("Exception",e.toString());
                Toast.makeText(context,"An error has been occurred",Toast.LENGTH_LONG).show();
            }
            // Reached after success, after failure, and after exceptions caught above.
            Prefs.onInstallFinished();
        }
        protected void updateProgress(Integer... values){
            try{
                // the first update carries the maximum size and creates the dialog
                if(values.length == 2){
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle("CONFIGURING Kodi... (wait time: 5-15 mins)");
                    progressDialog.setMessage(context.getString(R.string.wait_downloading));
                    progressDialog.setMax(values[1]);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setIndeterminate(false);
                    // The button only closes the dialog. Extraction keeps running and the result
                    // dialog still appears.
                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    progressDialog.show();
                    Log.d("Dialogue","recieved request to show dialogue of max size : " + values[1]);
                } else {
                    // If creating the dialog threw, progressDialog is null here and the exception
                    // is logged.
                    progressDialog.setProgress(values[0]);
                }
            } catch (Exception e2){
                Log.e("Error", e2.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return unzipInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }
    /**
     * Mirrors restoreUserData in the opposite direction. A failure marks backupFailed but does not
     * stop the remaining copies, so the stored set may be partial.
     */
    void backupUserData(){
        File fav_file = new File(AppState.kodiUserdataDir+"Favourites.xml");
        if(fav_file.exists()){
            try {
                FileUtils.copyFile(fav_file,new File(Environment.getExternalStorageDirectory()+"/Configurator Files/Favourites.xml"));
            } catch (IOException e) {
                e.printStackTrace();
                backupFailed = true;
            }
        }
        File addon_data =  new File(AppState.kodiUserdataDir+"addon_data");
        if(addon_data.exists()){
            try {
                FileUtils.copyDirectory(addon_data,new File(Environment.getExternalStorageDirectory()+"/Configurator Files/addon_data"));
            } catch (IOException e) {
                e.printStackTrace();
                backupFailed = true;
            }
        }
        for(String source_dir : Prefs.getBackupPaths(context)){
            File dir = new File(source_dir);
            if(dir.exists()){
                try {
                    FileUtils.copyDirectory(dir,new File(Environment.getExternalStorageDirectory()+ "/Configurator Files/" + dir.getName()));
                } catch (IOException e) {
                    e.printStackTrace();
                    backupFailed = true;
                }
            }
        }
    }
    private class FileDeleteTask extends AsyncTask {

        /**
         * Only the first file passed is deleted.
         */
        protected String deleteFiles(File... files){
            deleteRecursive(files[0]);
            return null;
        }

        /**
         * Deletes children before their parent, because File.delete cannot remove a non-empty
         * directory.
         */
        void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            }
            boolean del = fileOrDirectory.delete();
            Log.d("UnzipUtil", "Deleting file " +del);
        }

        protected void onDeleteComplete(String s){}
        @Override
        protected Object doInBackground(Object[] params) {
            return deleteFiles((File[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteComplete((String) o);
        }
    }
}
