/*
 * Zips a file or a whole folder tree into backup.zip inside a destination directory, doing the
 * work on a background task while an indeterminate dialog shows, then reports the outcome in an
 * alert. startBackup stores the context, prepares the directory and file, and starts BackupTask.
 * onPreExecute clears the shared failed flag. doInBackground runs createZip, which sets failed on
 * any exception. onPostExecute reads failed to pick the error or success alert. The context field
 * must be set before the task runs, because every dialog is built from it.
 */
package com.teltavex.configurator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupCreator {
    Context context;
    /**
     * Returns the text after the last '/'. For example, "/sdcard/a/b.xml" gives "b.xml". Because
     * String.split drops trailing empty strings, "a/b/" also gives "b".
     */
    private String getFileName(String path){
        String[] splits = path.split("/");
        return splits[splits.length-1];
    }

    /**
     * Walks the tree depth first and writes one entry per regular file; directories add no entries
     * of their own, so empty folders are not stored. Each entry name is the file path with its
     * first basePathLength characters cut off. For example, with a source of /sdcard/data and a
     * base of /sdcard (7 chars), /sdcard/data/x.txt is stored as "/data/x.txt", keeping the top
     * folder name.
     */
    private void addFolderToZip(ZipOutputStream zip, File folder, int basePathLength) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addFolderToZip(zip, file, basePathLength);
            } else {
                String filePath = file.getPath();
                byte data[] = new byte[1024];
                String unmodifiedFilePath = filePath.substring(basePathLength);
                Log.i("ZIP SUBFOLDER","Relative Path : " + unmodifiedFilePath);
                FileInputStream fi = new FileInputStream(filePath);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        1024);
                ZipEntry entry = new ZipEntry(unmodifiedFilePath);
                // putNextEntry closes the previous entry, so each file's bytes land under its own
                // name.
                zip.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 1024)) != -1) {
                    zip.write(data, 0, count);
                }
                origin.close();
            }
        }
    }
    /**
     * Written by createZip on the worker thread and read by showResult on the main thread.
     * onPreExecute resets it for each run.
     */
    boolean failed;
    /**
     * The task ignores the boolean result and relies on failed instead. A plain file becomes a
     * single entry named by its last path component, and a directory is added recursively relative
     * to its parent.
     */
    private boolean createZip(String Sourcepath,String Destinationpath){
        File sourceFile = new File(Sourcepath);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(Destinationpath);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            if(!sourceFile.isDirectory()){
                byte data[] = new byte[1024];
                FileInputStream fi = new FileInputStream(Sourcepath);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        1024);
                ZipEntry entry = new ZipEntry(getFileName(Sourcepath));
                zipOutputStream.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 1024)) !=-1) {
                    zipOutputStream.write(data, 0, count);
                }
                origin.close();

            } else {
                //add main Folder
                addFolderToZip(zipOutputStream,sourceFile,sourceFile.getParent().length());
            }

            // Closing the outermost stream writes the zip's central directory and closes the
            // buffered and file streams beneath it.
            zipOutputStream.close();
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * The zip path is always destinationDir + "/backup.zip". An existing file there is truncated
     * later, when FileOutputStream opens it, so each run replaces the previous backup.
     */
    void startBackup(String Source,String destinationDir,Context context) {
        this.context = context;
        File backupDir = new File(destinationDir);
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        File backupFile = new File(backupDir.getPath()+"/backup.zip");

        if(!backupFile.exists()){
            try {
                // A failure here is only logged. The worker still tries to open the path and sets
                // failed if it cannot.
                backupFile.createNewFile();
            } catch (IOException e) {
                Log.e("Error",e.toString());
            }
        }
        // The first argument is the source path and the second is the zip path, in the order
        // backupInBackground reads them.
        new BackupTask().execute(new String[]{Source,destinationDir+"/backup.zip"});
    }
    private class BackupTask extends AsyncTask{
        ProgressDialog progressDialog;
        protected String backupInBackground(String... strings){
            createZip(strings[0],strings[1]);
            return null;
        }

        protected void showResult(String s){
            try{
                // Any exception from dismissing is printed and does not stop the result alert from
                // being shown.
                progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
            if(failed){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Error");
                alertDialogBuilder.setMessage("Backup cannot be created, please check if storage is low or you have Kodi Installed!");
                alertDialogBuilder.setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if(context != null)
                                arg0.dismiss();
                            }
                        });
                if(context != null)
                    alertDialogBuilder.show();

            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Success");
                alertDialogBuilder.setMessage("Backup is created successfully!");
                alertDialogBuilder.setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                if(context != null)
                                arg0.dismiss();
                            }
                        });
                if(context != null)
                    alertDialogBuilder.show();
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return backupInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so a failure from an earlier run
            // cannot colour this run's result.
            failed = false;
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Backing Up!");
            progressDialog.setMessage("Please wait while we are creating backup of your Kodi Settings!");
            progressDialog.setCancelable(false);
            if(context != null)
            progressDialog.show();
        }
    }
}
