/*
 * Extracts zipPath into destination without a progress figure and then shows an alert built from
 * the strings given to the constructor. The worker's first act is a publishProgress call, and its
 * main-thread callback creates the dialog. showResult dismisses that dialog and shows either a
 * fixed error alert or successMessage. On success it also deletes a fixed temp.zip under external
 * storage if one exists, whatever zipPath was.
 */
package com.teltavex.configurator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Extracts zipPath into destination with zip4j in the background, shows an indeterminate dialog
 * meanwhile, then reports success or error.
 */
public class ZipExtractor {
    private String zipPath;
    private String destination;
    Context context;

    String title;
    String message;
    String successMessage;

    public ZipExtractor(String path,String destination,String title,String message,String success,Context context) {
        zipPath = path;
        this.destination = destination;
        this.context = context;
        this.message = message;
        this.title = title;
        successMessage = success;
    }
    void startExtraction(){
        new ExtractTask().execute(new String[0]);
    }

    int attemptCount = 0;
    private class ExtractTask extends AsyncTask{
        ProgressDialog progressDialog;
        boolean failed = false;
        protected String extractInBackground(String... strings){
            try {
                // The value 0 is ignored. The call only makes showProgress run on the main thread.
                publishProgress(new Integer[]{0});
                net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zipPath);
                zipFile.extractAll(destination);
            } catch (Exception e) {
                failed = true;
            }
            return null;
        }

        protected void showResult(String s){
            try{
                // If showProgress failed to create the dialog, this throws, and the outer catch
                // shows a toast instead of any alert.
                progressDialog.dismiss();
                Log.e("Done","Looks Like it's done");
                if(failed){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(R.string.error_title);
                    alertDialogBuilder.setMessage(R.string.error_content_team);
                    // An AlertDialog button closes the dialog by itself, so the empty listeners
                    // add no behaviour.
                    alertDialogBuilder.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                    alertDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    // A fixed path checked on every success, independent of zipPath and
                    // destination.
                    File tempZip = new File(Environment.getExternalStorageDirectory().getPath()+"/temp/temp.zip");
                    if(tempZip.exists()){
                        Log.e("IFlws",zipPath+" "+destination);
                        new FileDeleteTask().execute(new File[]{tempZip});
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(R.string.thatsit);
                    alertDialogBuilder.setMessage(successMessage);
                    alertDialogBuilder.setPositiveButton(R.string.gotIt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                    alertDialogBuilder.show();
                }
            } catch (Exception e){
                Log.e("Exception",e.toString());
                Toast.makeText(context,"An error has been occurred",Toast.LENGTH_LONG).show();
            }

        }
        /**
         * Builds a new dialog on each call. Only one update is ever published, so one dialog
         * appears.
         */
        protected void showProgress(Integer... values){
            try{
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(message);
                progressDialog.show();

            } catch (Exception e2){
                Log.e("Error", e2.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((Integer[]) values);
        }
    }
    public class FileDeleteTask extends AsyncTask {
        protected String deleteFiles(File... files){
            Log.e("Deleted","Just deleted "+files[0]);
            deleteRecursive(files[0]);
            return null;
        }
        /**
         * Deletes children first so each directory is empty when its own delete runs. Results are
         * not checked.
         */
        void deleteRecursive(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            }

            fileOrDirectory.delete();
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
