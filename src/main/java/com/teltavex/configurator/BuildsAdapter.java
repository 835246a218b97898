/*
 * Shows build entries as cards in a RecyclerView and, when a card is clicked, runs a chain of
 * dialogs that installs the build into a chosen player's data directory. A click first checks the
 * trial limit. It then asks for a player from AppState.playerNames, sizes that player's data from
 * AppState.playerSizes, and offers a standard install (download through a cache directory) or a
 * direct one, with an optional rename-based backup of the existing data through moveToBackup.
 * Every install path records the build's name, date, path and id in preferences through Utils and
 * increments install_counter, which the trial check reads on later clicks and the next backup name
 * reads through cur.
 */
package com.teltavex.configurator;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * RecyclerView adapter with a single card layout; the fields below hold state shared by the nested
 * dialog callbacks of whichever card was clicked last.
 */
public class BuildsAdapter extends RecyclerView.Adapter{
    /**
     * Replaced by the constructor's list, which is kept by reference and not copied, so later
     * changes to that list show up here once the RecyclerView redraws.
     */
    private ArrayList<AddOnItem> builds = new ArrayList<>();
    Activity activity;
    /**
     * Index into AppState.playerPaths chosen in the player dialog; the backup dialogs read this
     * field instead of the callback's which parameter, and both hold the same value for one
     * selection.
     */
    int selectedIndex;
    /**
     * freeSpace is re-read from Utils.getFreeSpace() on each selection and then scaled in place by
     * the label-based fallback; fileSize holds the chosen player's data size from
     * AppState.playerSizes, or 0 when that size is unknown.
     */
    long freeSpace=0;
    long fileSize=0;
    /**
     * Only reassigned when freeSpace is above 1024, so a smaller freeSpace leaves the value from
     * an earlier click, which is 0 on the first one.
     */
    long freeSpaceGb=0;




    /**
     * Keeps the activity for dialogs, Glide, preferences and the installer, and uses the given
     * list as the data set.
     */
    public BuildsAdapter(Activity activity, ArrayList<AddOnItem> addOnItems){
        this.activity=activity;
        builds=addOnItems;
    }

    /**
     * Renames the player's data directory kodiPath to a backup beside it, named after the current
     * build, and returns whether that rename happened. For example, with preference cur = MyBuild,
     * /sdcard/X becomes /sdcard/X-backup___MyBuild. An older backup with that name is first
     * renamed to -backup2___ and deleted on a background thread. False comes back when the old
     * backup cannot be moved aside or when the data directory itself cannot be renamed, for
     * instance because it does not exist.
     */
    private boolean moveToBackup(String kodiPath){
        boolean status=false;

        String currentBuild= Utils.getString(activity,"cur");
        // An empty or na value for cur, meaning no build is recorded, names the backup Default.
        if(currentBuild.equalsIgnoreCase("")||currentBuild.equalsIgnoreCase("na")) {
            currentBuild = "Default";
        }
        File oldData=new File(kodiPath);

        //Backup folder for the data of the current build
        File newBackUp=new File(kodiPath+"-backup___"+currentBuild);
        Log.d("Checking","New Build Exist or not "+newBackUp.getPath()+" status : "+newBackUp.exists());
        // A backup with this name already exists. Renaming it frees the name at once, so the new
        // backup can take it while the recursive delete runs on its own thread.
        if(newBackUp.exists()){
            final File newBackUp2=new File(kodiPath+"-backup2___"+currentBuild);
            boolean success=newBackUp.renameTo(newBackUp2);
            if(success){
                Log.d("Renaming","Great renamed successful "+newBackUp.exists());
                //Deleting the old backup in the background
                Thread backupDeletion=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // deleteDirectory removes the renamed folder recursively; a failure is
                            // only printed and leaves the -backup2___ folder on disk.
                            FileUtils.deleteDirectory(newBackUp2);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                backupDeletion.start();


            } else {
                // The rename failed, so newBackUp still exists; the check below then skips the
                // data rename and false is returned.
                Log.e("Delete","Unable to delete file.");
            }
        }

        // Reached with a free name either because no backup existed or because the old one was
        // moved aside; status becomes the result of renameTo.
        if(!newBackUp.exists()) {
            status = oldData.renameTo(newBackUp);
            if(!status)
                return status;
        }

        return  status;

    }

    @Override
    public int getItemCount() {
        return builds.size();
    }


    /**
     * Inflates build_layout without attaching it to parent, as RecyclerView attaches rows itself,
     * and wraps the view in a BuildViewHolder.
     */
    public BuildViewHolder createBuildHolder(ViewGroup parent, int viewType) {
        View buildView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.build_layout, parent, false);
        return new BuildViewHolder(buildView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates BuildViewHolder instances.
        BuildsAdapter.BuildViewHolder buildViewHolder = (BuildsAdapter.BuildViewHolder) holder;
        bindBuildView(buildViewHolder, position);
    }

    /**
     * Fills one card from its AddOnItem: image, author, name, size, download count, rating and
     * last update date. The size is shown with " MB"
     * appended. The size label text is parsed again on click, so its format matters.
     */
    public void bindBuildView(BuildViewHolder holder, final int position) {

        // Glide ties the image load to the activity and replaces any earlier request on this
        // ImageView when the holder is rebound to another position.
        Glide.with(activity).load(builds.get(position).getImage()).into(holder.buildImage);
        holder.author.setText(builds.get(position).getAuthor());
        holder.buildName.setText(builds.get(position).getName());
        holder.sizeLabel.setText(builds.get(position).getSize()+" MB");
        // Concatenating with an empty string turns the number into text; a bare int passed to
        // setText would be taken as a resource id.
        holder.downloads.setText(""+builds.get(position).getDownloads());
        holder.stars.setText(""+builds.get(position).getRating());
        //Last update date
        holder.updatedDate.setText(builds.get(position).getUpdated());
        // A final copy lets the click callback, which runs later, read this card's size label in
        // the fallback branch.
        final BuildViewHolder holderFinal=holder;
        holder.buildCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trial gate: once five installs are recorded, an app that is not activated shows
                // the activation dialog instead of installing. For example, with install_counter
                // at 4 a click still installs and raises it to 5, and the next click is blocked.
                if(Utils.getInt(activity,"install_counter")>=5 && !MyApplication.isActivated()){

                    new MaterialDialog.Builder(activity)
                            .title(R.string.evauation_over)
                            .content(R.string.content_pro_trial)
                            .positiveText(R.string.activate)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                    // Opens MainActivity with activate=true; the negative button
                                    // only closes the dialog.
                                    Intent activatePro=new Intent(activity,MainActivity.class);
                                    activatePro.putExtra("activate",true);
                                    activity.startActivity(activatePro);

                                }
                            })
                            .show();
                }else {
                    // Single-choice list of AppState.playerNames with the first entry preselected;
                    // which is the index into the parallel AppState.playerPaths.
                    new MaterialDialog.Builder(activity)
                            .title("Choose your player")
                            .items(AppState.playerNames)
                            .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, final int which, CharSequence text) {
                                    selectedIndex=which;
                                    // Any failure here, including a path missing from playerSizes
                                    // (parseLong of null throws) or a non-numeric value, leaves
                                    // fileSize at 0 and sends the flow to the label-based branch
                                    // below.
                                    try {
                                        String fileSizeInMb=AppState.playerSizes.get(AppState.playerPaths.get(which));
                                       fileSize= Long.parseLong(fileSizeInMb);
                                    } catch (Exception e) {
                                        fileSize=0;
                                        e.printStackTrace();
                                    }


                                    String freeSpaceMb=Utils.getFreeSpace();
                                    // Re-read on every selection, so the in-place scaling in the
                                    // fallback branch does not build up across clicks.
                                    freeSpace= Long.parseLong(freeSpaceMb);
                                    // With a known size the user picks the install method. With
                                    // fileSize 0, free space is compared with the card's size
                                    // label instead, and that branch only runs the standard
                                    // download.
                                    if(fileSize!=0) {
                                       // "Standard" downloads through the cache directory into the
                                       // data directory. "Direct" extracts straight into the data
                                       // directory. Neutral just closes the dialog.
                                       final MaterialDialog.Builder methodChoiceDialog= new MaterialDialog.Builder(activity)
                                                .title(R.string.method_title)
                                                .content(R.string.method_content)
                                                .positiveText(R.string.standard)
                                                .neutralText(R.string.cancel)
                                                .negativeText(R.string.direct)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                                        // When auto_update is on or switch_build is off, the
                                                        // install starts at once; otherwise a warning dialog
                                                        // offers to back up the existing data first.
                                                        if (Utils.getBoolean(activity, "auto_update") || !Utils.getBoolean(activity, "switch_build")) {
                                                            // A fixed staging directory shared by every standard
                                                            // install; the target is the chosen player's
                                                            // directory under external storage, and both
                                                            // directories are created if missing.
                                                            String cachePath = Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/";
                                                            File cacheDir = new File(cachePath);
                                                            File dataDir = new File(Environment.getExternalStorageDirectory() + "/" + AppState.playerPaths.get(which));
                                                            if (!dataDir.exists()) {
                                                                boolean status = dataDir.mkdirs();
                                                                Log.d("Config", "There is no directory so creating one " + dataDir.getPath() + " Status " + status);
                                                            }
                                                            if (!cacheDir.exists()) {
                                                                boolean status = cacheDir.mkdirs();
                                                                Log.d("Config", "There is no directory so creating one " + cacheDir.getPath() + " Status " + status);
                                                            }
                                                            //lets strat the download

                                                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                            // Writes the card's download count plus one to
                                                            // builds/<id>/downloads. The value comes from this
                                                            // item and not from the database, so a card showing
                                                            // 41 writes 42.
                                                            database.getReference().child("builds").child(builds.get(position).getId()).child("downloads").setValue(builds.get(position).getDownloads() + 1);
                                                            // Only the standard paths write current; the direct
                                                            // paths below write just cur, cur_date, cur_path and
                                                            // cur_id.
                                                            Utils.putString(activity, "current", builds.get(position).getName());
                                                            KodiBuildInstaller kodiBuildInstaller = new KodiBuildInstaller(activity);
                                                            // downloadBuild receives the URL, the staging
                                                            // cacheDir and the target dataDir; the preference
                                                            // writes that follow run as soon as it returns.
                                                            kodiBuildInstaller.downloadBuild(builds.get(position).getUrl(), cacheDir, dataDir);
                                                            // cur becomes this build's name, so a later
                                                            // moveToBackup names the backup of this data after
                                                            // it.
                                                            Utils.putString(activity, "cur", builds.get(position).getName());
                                                            Utils.putString(activity, "cur_date", builds.get(position).getUpdated());
                                                            Utils.putString(activity, "cur_path", dataDir.getPath());
                                                            Utils.putString(activity, "cur_id", builds.get(position).getId()); //Id of build
                                                            // Counts toward the trial limit checked at the top
                                                            // of the click handler.
                                                            Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);
                                                        } else {
                                                            long spaceDifference = freeSpace - fileSize;
                                                            // Shown in the message as GB through integer
                                                            // division by 1024; for example, 5000 gives 4.
                                                            if(freeSpace>1024) {
                                                                freeSpaceGb=freeSpace/1024;
                                                            }
                                                            // Yes backs up the current data with moveToBackup
                                                            // before installing; No installs without a backup.
                                                            new MaterialDialog.Builder(activity)
                                                                    .title("Warning")
                                                                    .content("Your kodi file data is of size " + fileSize + " mb" + " and available space is  " + freeSpaceGb + "GB . Do you want to keep the backup?")
                                                                    .positiveText("Yes")
                                                                    .negativeText("No")
                                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction action) {
                                                                            // Installs only if the rename succeeded. The data
                                                                            // directory is then recreated empty below, because
                                                                            // the old one was renamed away and mkdirs runs.
                                                                            if (moveToBackup(Environment.getExternalStorageDirectory() + "/" + AppState.playerPaths.get(selectedIndex))) {
                                                                                String cachePath = Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/";
                                                                                File cacheDir = new File(cachePath);
                                                                                File dataDir = new File(Environment.getExternalStorageDirectory() + "/" + AppState.playerPaths.get(selectedIndex));
                                                                                if (!dataDir.exists()) {
                                                                                    boolean status = dataDir.mkdirs();
                                                                                    Log.d("Config", "There is no directory so creating one " + dataDir.getPath() + " Status " + status);
                                                                                }
                                                                                if (!cacheDir.exists()) {
                                                                                    boolean status = cacheDir.mkdirs();
                                                                                    Log.d("Config", "There is no directory so creating one " + cacheDir.getPath() + " Status " + status);
                                                                                }
                                                                                //lets strat the download

                                                                                FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                                database.getReference().child("builds").child(builds.get(position).getId()).child("downloads").setValue(builds.get(position).getDownloads() + 1);
                                                                                Utils.putString(activity, "current", builds.get(position).getName());
                                                                                KodiBuildInstaller kodiBuildInstaller = new KodiBuildInstaller(activity);
                                                                                kodiBuildInstaller.downloadBuild(builds.get(position).getUrl(), cacheDir, dataDir);
                                                                                Utils.putString(activity, "cur", builds.get(position).getName());
                                                                                Utils.putString(activity, "cur_date", builds.get(position).getUpdated());
                                                                                Utils.putString(activity, "cur_path", dataDir.getPath());
                                                                                Utils.putString(activity, "cur_id", builds.get(position).getId()); //Id of build
                                                                                Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);

                                                                            }else{
                                                                                // Reached when moveToBackup returns false: either
                                                                                // the old backup could not be moved aside or the
                                                                                // data directory could not be renamed, for example
                                                                                // because it does not exist.
                                                                                Toast.makeText(activity,"Backup failed due to insufficient space or no build exist!",Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    })

                                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction action) {
                                                                            // The same steps as the standard install above,
                                                                            // leaving the existing data directory in place.
                                                                            String cachePath = Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/";
                                                                            File cacheDir = new File(cachePath);
                                                                            File dataDir = new File(Environment.getExternalStorageDirectory() + "/" + AppState.playerPaths.get(selectedIndex));
                                                                            if (!dataDir.exists()) {
                                                                                boolean status = dataDir.mkdirs();
                                                                                Log.d("Config", "There is no directory so creating one " + dataDir.getPath() + " Status " + status);
                                                                            }
                                                                            if (!cacheDir.exists()) {
                                                                                boolean status = cacheDir.mkdirs();
                                                                                Log.d("Config", "There is no directory so creating one " + cacheDir.getPath() + " Status " + status);
                                                                            }
                                                                            //lets strat the download

                                                                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                                                                            database.getReference().child("builds").child(builds.get(position).getId()).child("downloads").setValue(builds.get(position).getDownloads() + 1);
                                                                            Utils.putString(activity, "current", builds.get(position).getName());
                                                                            KodiBuildInstaller kodiBuildInstaller = new KodiBuildInstaller(activity);
                                                                            kodiBuildInstaller.downloadBuild(builds.get(position).getUrl(), cacheDir, dataDir);
                                                                            Utils.putString(activity, "cur", builds.get(position).getName());
                                                                            Utils.putString(activity, "cur_date", builds.get(position).getUpdated());
                                                                            Utils.putString(activity, "cur_path", dataDir.getPath());
                                                                            Utils.putString(activity, "cur_id", builds.get(position).getId()); //Id of build
                                                                            Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);

                                                                        }
                                                                    })
                                                                    .show();

                                                        }
                                                    }
                                                })

                                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                                        // Direct method: mirrors the standard branch, but
                                                        // calls installBuild with the data path only, does
                                                        // not update the download count in the database, and
                                                        // does not write current.
                                                        if(Utils.getBoolean(activity,"auto_update") || !Utils.getBoolean(activity,"switch_build")){
                                                            // The direct method needs no cache directory. The
                                                            // installer extracts straight into dataDir.
                                                            File dataDir=new File(Environment.getExternalStorageDirectory()+"/"+AppState.playerPaths.get(which));
                                                            if(!dataDir.exists()){
                                                                boolean status=dataDir.mkdirs();
                                                                Log.d("Config","There is no directory so creating one "+dataDir.getPath()+" Status "+status);
                                                            }
                                                            KodiBuildInstaller kodiBuildInstaller=new KodiBuildInstaller(activity);
                                                            // installBuild gets the URL and the target path as a
                                                            // string; no cache directory is involved.
                                                            kodiBuildInstaller.installBuild(builds.get(position).getUrl(),dataDir.getPath());
                                                            Utils.putString(activity,"cur",builds.get(position).getName());
                                                            Utils.putString(activity,"cur_date",builds.get(position).getUpdated());
                                                            Utils.putString(activity,"cur_path",dataDir.getPath());
                                                            Utils.putString(activity,"cur_id",builds.get(position).getId()); //Id of build
                                                            Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);

                                                        }else{
                                                            if(freeSpace>1024) {
                                                                freeSpaceGb=freeSpace/1024;
                                                            }
                                                            // The same backup choice as in the standard branch,
                                                            // ending in installBuild instead of downloadBuild.
                                                            new MaterialDialog.Builder(activity)
                                                                    .title("Warning")
                                                                    .content("Your kodi file data is of size " + fileSize + " mb" + " and available space is  " + freeSpaceGb + "GB . Do you want to keep the backup?")
                                                                    .positiveText("Yes")
                                                                    .negativeText("No")
                                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction action) {
                                                                            // On success the renamed data is replaced by a fresh
                                                                            // empty directory before the direct install.
                                                                            if(moveToBackup(Environment.getExternalStorageDirectory()+"/"+AppState.playerPaths.get(selectedIndex))) {
                                                                                File dataDir=new File(Environment.getExternalStorageDirectory()+"/"+AppState.playerPaths.get(selectedIndex));
                                                                                if(!dataDir.exists()){
                                                                                    boolean status=dataDir.mkdirs();
                                                                                    Log.d("Config","There is no directory so creating one "+dataDir.getPath()+" Status "+status);
                                                                                }
                                                                                KodiBuildInstaller kodiBuildInstaller=new KodiBuildInstaller(activity);
                                                                                kodiBuildInstaller.installBuild(builds.get(position).getUrl(),dataDir.getPath());
                                                                                Utils.putString(activity,"cur",builds.get(position).getName());
                                                                                Utils.putString(activity,"cur_date",builds.get(position).getUpdated());
                                                                                Utils.putString(activity,"cur_path",dataDir.getPath());
                                                                                Utils.putString(activity,"cur_id",builds.get(position).getId()); //Id of build
                                                                                Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);

                                                                            }else{
                                                                                Toast.makeText(activity,"Backup failed due to insufficient space or no build exist!",Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    })
                                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog dialog, DialogAction action) {
                                                                            // No backup: installs into the existing data
                                                                            // directory and creates it only if it is missing.
                                                                            File dataDir=new File(Environment.getExternalStorageDirectory()+"/"+AppState.playerPaths.get(selectedIndex));
                                                                            if(!dataDir.exists()){
                                                                                boolean status=dataDir.mkdirs();
                                                                                Log.d("Config","There is no directory so creating one "+dataDir.getPath()+" Status "+status);
                                                                            }
                                                                            KodiBuildInstaller kodiBuildInstaller=new KodiBuildInstaller(activity);
                                                                            kodiBuildInstaller.installBuild(builds.get(position).getUrl(),dataDir.getPath());
                                                                            Utils.putString(activity,"cur",builds.get(position).getName());
                                                                            Utils.putString(activity,"cur_date",builds.get(position).getUpdated());
                                                                            Utils.putString(activity,"cur_path",dataDir.getPath());
                                                                            Utils.putString(activity,"cur_id",builds.get(position).getId()); //Id of build
                                                                            Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);
                                                                        }
                                                                    })
                                                                    .show();

                                                        }

                                                    }
                                                });


                                        // Nothing installs until a button in this dialog is
                                        // pressed.
                                        methodChoiceDialog.show();
                                    }else{
                                        // Fallback when the player size is unknown: reads back the
                                        // label set by bindBuildView, such as 350 MB. replace
                                        // strips the unit and parseFloat trims the leftover space,
                                        // giving 350 × 1024 = 358400, which is compared with
                                        // freeSpace × 1024; with freeSpace 2000 that is 2048000,
                                        // so the install goes ahead.
                                        String currentDataText=holderFinal.sizeLabel.getText().toString();
                                        float currentDataFloat=  0.0f;
                                        if(currentDataText.contains("MB")){
                                            currentDataFloat=Float.parseFloat(currentDataText.replace("MB",""))*1024;
                                            freeSpace=freeSpace*1024;
                                        }else if(currentDataText.contains("GB")){
                                            currentDataFloat=Float.parseFloat(currentDataText.replace("GB",""));
                                            freeSpace=freeSpace*1024*1024;
                                        }


                                        // A label with neither unit leaves currentDataFloat at 0
                                        // and freeSpace unscaled, so any positive freeSpace
                                        // passes. When freeSpace does not exceed the label size,
                                        // nothing is installed and no message is shown.
                                        if(freeSpace > currentDataFloat){
                                            String cachePath=Environment.getExternalStorageDirectory()+"/configurator/files/temp/cache/";
                                            File cacheDir=new File(cachePath);
                                            // Uses which directly; selectedIndex holds the same
                                            // value at this point.
                                            File dataDir=new File(Environment.getExternalStorageDirectory()+"/"+AppState.playerPaths.get(which));
                                            if(!dataDir.exists()){
                                                boolean status=dataDir.mkdirs();
                                                Log.d("Config","There is no directory so creating one "+dataDir.getPath()+" Status "+status);
                                            }
                                            if(!cacheDir.exists()){
                                                boolean status=cacheDir.mkdirs();
                                                Log.d("Config","There is no directory so creating one "+cacheDir.getPath()+" Status "+status);
                                            }
                                            //lets strat the download

                                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                                            database.getReference().child("builds").child(builds.get(position).getId()).child("downloads").setValue(builds.get(position).getDownloads()+1);
                                            Utils.putString(activity,"current",builds.get(position).getName());
                                            KodiBuildInstaller kodiBuildInstaller=new KodiBuildInstaller(activity);
                                            kodiBuildInstaller.downloadBuild(builds.get(position).getUrl(),cacheDir,dataDir);
                                            Utils.putString(activity,"cur",builds.get(position).getName());
                                            Utils.putString(activity,"cur_date",builds.get(position).getUpdated());
                                            Utils.putString(activity,"cur_path",dataDir.getPath());
                                            Utils.putString(activity,"cur_id",builds.get(position).getId()); //Id of build
                                            Utils.putInt(activity,"install_counter",Utils.getInt(activity,"install_counter")+1);

                                        }
                                    }
                                    // Returning true accepts the selection in the single-choice
                                    // dialog.
                                    return true;
                                }
                            })
                            .positiveText(R.string.choose)

                            .show();
                }
            }
        });

    }


    /**
     * Swaps in a new list by reference; it does not itself notify the RecyclerView of the change.
     */
    public void setBuilds(ArrayList<AddOnItem> addOnItems){
         builds=addOnItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same build card layout.
        return createBuildHolder(parent, viewType);
    }

    /**
     * Caches the card's views once per inflated row, so bindBuildView can fill them without
     * repeated lookups.
     */
    class BuildViewHolder extends RecyclerView.ViewHolder {

        TextView buildName;
        TextView author;
        TextView stars;
        TextView downloads;
        TextView updatedDate;
        TextView sizeLabel;
        ImageView buildImage;
        CardView buildCard;

        /**
         * Looks up each view in build_layout by id; each cast must match the widget type declared
         * there.
         */
        BuildViewHolder(View itemView) {
            super(itemView);

            buildName = (TextView) itemView.findViewById(R.id.build_name);
            author = (TextView) itemView.findViewById(R.id.author);
            stars = (TextView) itemView.findViewById(R.id.star);
            downloads = (TextView) itemView.findViewById(R.id.downloads);
            updatedDate = (TextView) itemView.findViewById(R.id.updated);
            sizeLabel = (TextView) itemView.findViewById(R.id.size);
            buildImage = (ImageView) itemView.findViewById(R.id.build_image);
            buildCard = (CardView) itemView.findViewById(R.id.build_card);
        }
    }
}
