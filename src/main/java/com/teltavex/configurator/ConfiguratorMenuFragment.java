/*
 * Drives the configurator's main menu: a two-column grid of nine tiles, where the tapped position
 * picks an action in onMenuItemClick. Trial users are limited by counters kept through Prefs, and
 * the Pro-only tiles open an activation prompt instead. Quick Setup reads the first record of the
 * Firebase builds node, keeps it only if it is approved, and hands it to installBuild, which
 * starts a KodiBuildInstaller download. Backup folders on disk can be restored by renaming
 * folders, or deleted recursively. While the view exists, a live listener on build_path refills
 * the shared AppState player name and path lists.
 */
package com.teltavex.configurator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Hosted by MainActivity, which getActivity() is cast to when the activation screen is opened.
 * Tile taps come back from MenuAdapter through the OnMenuItemClickListener interface.
 */
public class ConfiguratorMenuFragment extends Fragment implements MenuAdapter.OnMenuItemClickListener {

    /**
     * Created in onCreateView with menuItems and this fragment as the click listener. Both
     * Firebase callbacks call notifyDataSetChanged on it, so they rely on onCreateView having run
     * first.
     */
    MenuAdapter adapter;
    /**
     * The index order of this list is the contract with onMenuItemClick: position 0 is setup, 1
     * quick setup, and so on up to 8 for themes. It is filled in onViewCreated, after the adapter
     * has already been handed this same list object.
     */
    ArrayList<MenuItem2> menuItems = new ArrayList<>();

    public ConfiguratorMenuFragment() {
    }

    /**
     * Shown instead of a Pro-only action (tiles 3 and 5) when MyApplication.isPro() is false. Its
     * positive button leads to MainActivity.showActivationFragment.
     */
    private void showProDialog() {
        Log.d("Pro","Show pro dialogue! "+MyApplication.isPro());

        // Any exception thrown while building or showing the dialog is printed, and the tap then
        // does nothing more.
        try {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.pro_feature)
                    .content(R.string.content_pro)
                    .positiveText(R.string.activate)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // Runs later, when the button is pressed, after the surrounding try has
                        // already returned, so an exception thrown here is outside that catch.
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            ((MainActivity) getActivity()).showActivationFragment();
                        }

                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Three-way dialog. The positive and negative buttons only store the switch_build preference.
     * The neutral button scans AppState.kodiFilesDir for backup folders and offers each one for
     * restore or deletion.
     */
    private void showBackupDialog(){

        new MaterialDialog.Builder(getActivity())
                .title(R.string.switch_title)
                .content(R.string.switch_content)
                .positiveText(R.string.enable)
                .negativeText(R.string.disable)
                .neutralText(R.string.title_activity_builds_list)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Stores true under switch_build; the negative button below stores false.
                        // This dialog only writes the flag and never reads it back.
                        Prefs.putBoolean(getContext(), "switch_build", true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        Prefs.putBoolean(getContext(), "switch_build", false);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // listFiles returns null when the folder is missing or unreadable. The
                        // null check below turns that case into an empty list, which ends in the
                        // No Backup Found toast.
                        final File[] buildsPath = new File(AppState.kodiFilesDir).listFiles();
                        // Only the list object returned by Prefs.getBackups is reused here. It is
                        // cleared on the next lines and refilled purely from what is on disk, so
                        // none of its earlier entries are shown.
                        ArrayList<String> builds = Prefs.getBackups(getActivity());
                        final ArrayList<String> fileNames = new ArrayList<>();
                        final ArrayList<String> names = new ArrayList<>();
                        builds.clear();
                        names.clear();
                        if (buildsPath != null) {
                            for (File build : buildsPath) {

                                // The match is on the substring backup anywhere in the folder
                                // name. For a folder named .kodi-backup___MyBuild, the full path
                                // is added to builds and MyBuild to fileNames.
                                if(build.getName().contains("backup")){
                                    Log.e("File","Recursive "+ build.getName() +" Path "+build.getPath());
                                    builds.add(build.getPath());
                                    // Backup folders are named "<path>-backup___<build name>"
                                    fileNames.add(build.getName().split("___")[1]);

                                }

                            }
                        }
                        // Names that are empty or a single space are left out of the display list.
                        // A name equal, ignoring case, to the stored cur preference gets the
                        // suffix - Default, so with cur set to MyBuild the row reads MyBuild -
                        // Default.
                        for (String name : fileNames){
                            if(!name.equalsIgnoreCase("") && !name.equalsIgnoreCase(" ")){
                                if(name.equalsIgnoreCase(Prefs.getString(getContext(),"cur")))
                                    names.add(name+" - Default");
                                else names.add(name);
                            }
                        }
                        // When no displayable name was found, only a toast appears and no list
                        // dialog opens.
                        if(names.size()>0){
                            // The nested restore and delete callbacks read these two lists through
                            // these aliases, and the delete action shrinks them.
                            final ArrayList<String> paths = builds;
                            final ArrayList<String> displayNames = names;

                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.choose_backup)
                                    .items(displayNames)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        // which is the row the user picked. The restore and delete
                                        // actions below use it as the index into both paths and
                                        // displayNames.
                                        @Override
                                        public void onSelection(MaterialDialog materialDialog, View view, final int which, CharSequence text) {
                                            new MaterialDialog.Builder(getActivity())
                                                    .title("Choose Action")
                                                    .content("Please choose an action below")
                                                    .positiveText(R.string.action_restore)
                                                    .negativeText(R.string.delete)
                                                    .neutralText(R.string.cancel)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                            Log.d("Path Name ","Paths path post "+which+" path suze "+paths.size()+" Names "+displayNames.size() +paths.get(which) );
                                                            // Everything before -backup___ is the live folder
                                                            // that the backup replaces. Example: for
                                                            // /x/files/.kodi-backup___Fast, path becomes
                                                            // /x/files/.kodi, and with cur set to Lite the build
                                                            // now in use is parked as
                                                            // /x/files/.kodi-backup___Lite.
                                                            String path =paths.get(which).split("-backup___")[0];
                                                            final File newName = new File(paths.get(which));
                                                            // An empty cur value, or the value na, is treated as
                                                            // Default, so the parked folder becomes
                                                            // <path>-backup___Default.
                                                            String cName = Prefs.getString(getActivity(),"cur");

                                                            if(cName.equalsIgnoreCase("") || cName.equalsIgnoreCase("na"))
                                                                cName = "Default";

                                                            final File currentName = new File(path);
                                                            final File oldName = new File(path+"-backup___"+cName);
                                                            Log.d("New Name ","New name path "+ path);
                                                            Log.d("New Name2 ","New name2 path "+ path+"-backup___"+cName);
                                                            Log.d("Old Name ","Old name path "+ oldName.getPath());

                                                            // Move the current build aside before putting the chosen backup in its place
                                                            if (currentName.exists()){
                                                                // A folder that already holds the parking name is
                                                                // first renamed with a 2 suffix to free that name.
                                                                // It is then removed with FileUtils.deleteDirectory
                                                                // on a separate thread, which keeps the recursive
                                                                // delete off the UI thread.
                                                                if (oldName.exists()) {
                                                                    final File oldNameNew = new File(oldName.getPath()+"2");
                                                                    oldName.renameTo(oldNameNew);
                                                                    new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            try {
                                                                                FileUtils.deleteDirectory(oldNameNew);
                                                                            } catch (IOException e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                        }
                                                                    }).start();
                                                                }
                                                                // Parks the live folder under oldName. The result is
                                                                // only logged, so the restore below runs even if
                                                                // this rename fails.
                                                                boolean success = currentName.renameTo(oldName);
                                                                Log.d("Renaming","Renamed to "+success);
                                                            } else Log.d("Exist","Not exist .... CHecking if new name already exist "+currentName.exists()+currentName.getPath()+" Path "+newName.getPath());
                                                            // Renaming the chosen backup folder onto the live
                                                            // path is the whole restore. No files are copied,
                                                            // and the success toast depends only on this rename.
                                                            boolean restore = newName.renameTo(currentName);
                                                            if(restore) {
                                                                Toast.makeText(getActivity(), "Build restored successfully!", Toast.LENGTH_SHORT).show();
                                                                // The value stored as cur is the displayed row text,
                                                                // so it includes the - Default suffix when the row
                                                                // carried one.
                                                                Prefs.putString(getActivity(),"cur",displayNames.get(which));
                                                            }

                                                            else Toast.makeText(getActivity(), "Build restored failed!", Toast.LENGTH_SHORT).show();

                                                        }
                                                    })
                                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                            new MaterialDialog.Builder(getActivity())
                                                                    .title(R.string.delete)
                                                                    .content(R.string.content_delete)
                                                                    .positiveText(R.string.yes)
                                                                    .negativeText(R.string.no)
                                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                        @Override
                                                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                                            // After the user confirms a second dialog, the
                                                                            // backup folder is deleted recursively on a new
                                                                            // thread. The lists are updated straight away,
                                                                            // without waiting for the delete to finish.
                                                                            final File backupDir = new File(paths.get(which));
                                                                            new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    try {
                                                                                        FileUtils.deleteDirectory(backupDir);
                                                                                    } catch (IOException e) {
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                }
                                                                            }).start();
                                                                            // Both lists drop the same index. They are then
                                                                            // saved comma-joined under build_path and
                                                                            // build_names in the APP preferences file, and apply
                                                                            // writes that file in the background.
                                                                            displayNames.remove(which);
                                                                            paths.remove(which);
                                                                            SharedPreferences pref = getContext().getSharedPreferences("APP", Context.MODE_PRIVATE);
                                                                            SharedPreferences.Editor editor = pref.edit();
                                                                            editor.putString("build_path", TextUtils.join(",", paths));
                                                                            editor.putString("build_names", TextUtils.join(",", displayNames));
                                                                            editor.apply();


                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    })
                                                    .show();

                                        }
                                    })
                                    .show();
                        } else Toast.makeText(getActivity(), "No Backup Found!", Toast.LENGTH_SHORT).show();

                    }
                })

                .show();



    }

    /**
     * Spinner shown by loadBuildsFromFirebase and dismissed by either of its listener callbacks.
     */
    MaterialDialog loadingDialog;

    /**
     * Second step of Quick Setup. It shows a spinner and asks Firebase once for the first child of
     * builds. It keeps that child only if it has an image child and getApproved() returns 1, then
     * calls installBuild, which installs builds.get(0).
     */
    void loadBuildsFromFirebase(){
        // Cleared here and set by installBuild, so each load leads to at most one installBuild
        // call.
        installChecked=false;
        loadingDialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // limitToFirst(1) means builds holds at most one entry. A single-value listener fires once
        // and then detaches itself, so unlike the build_path listener it is never removed in
        // onDestroyView.
        mDatabase.child("builds").limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {


                try{

                    // Emptied before it is filled. A first record that is unapproved or has no
                    // image child therefore leaves builds empty, and installBuild answers with the
                    // Please wait toast.
                    builds.clear();
                    adapter.notifyDataSetChanged();
                    for (DataSnapshot shot : snapshot.getChildren()) {

                        Log.d("Snap", "Shot " + shot);
                        AddOnItem addOnItem = new AddOnItem();
                        // AddOnItem.read is called only for children that have an image child.
                        // Approval is checked on the parsed item, and only approved items are
                        // added.
                        if (shot.hasChild("image")){
                            addOnItem.read(shot);
                            if (addOnItem.getApproved() == 1) {
                                builds.add(addOnItem);
                            }
                        }

                    }
                    loadingDialog.dismiss();
                    // Each Quick Setup reads the builds once and installs once
                    if(!installChecked)
                        installBuild();


                }catch (Exception e){

                    // Errors while parsing the snapshot or running installBuild land here and are
                    // only printed.
                    e.printStackTrace();

                }





            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Data", "onCancel");
                // When the read is cancelled, the spinner is closed and installBuild is never
                // called.
                loadingDialog.dismiss();
            }
        });
    }


    /**
     * Inflates the grid, sets up the activation button and starts the build_path listener. The
     * tiles themselves are added in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_configurator_menu, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two columns, so the nine tiles fill four full rows and one half row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new MenuAdapter(getActivity(), menuItems, this);
        recyclerView.setAdapter(adapter);
        RelativeLayout activation = (RelativeLayout) view.findViewById(R.id.activate_message);
        Button button = (Button) view.findViewById(R.id.activate);
        // The activate button asks for focus so that it is the starting point for key-based
        // navigation.
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();


        if (MyApplication.isPro()) {
            activation.setVisibility(View.GONE);
        } else {
            activation.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showActivationFragment();
            }
        });
        // Each newly created view adds one build_path listener, and onDestroyView removes it, so
        // listeners do not pile up when the view is recreated.
        loadBuildPaths();
        return view;
    }



    /**
     * Trial tile list. It differs from addFullMenuItems only in the labels at positions 3 and 5,
     * the Pro-only actions. The order matters because onMenuItemClick switches on the tile
     * position.
     */
    void addTrialMenuItems() {

        menuItems.add(new MenuItem2(R.drawable.tools, "#4caf50", getString(R.string.setup), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.power, "#0288D1", getString(R.string.quick_setup), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.world, "#9C27B0", getString(R.string.install_url), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.update, "#F44336", getString(R.string.automatic_update_pro), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.repo, "#607D8B", getString(R.string.install_addons), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.switches, "#673AB7", getString(R.string.switch_build_pro), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.smartphone, "#009688", getString(R.string.boot_screen), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.mirror, "#E91E63", getString(R.string.mirror), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.paintbrush, "#FF9800", getString(R.string.themes), new Intent(getActivity(), MainActivity.class)));
    }

    /**
     * Receives the image picked through tile 6 (request code 1) and stores its file path with
     * Prefs.setPath. Other request codes, cancelled picks and null data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {


                    try {
                        Cursor cursor = null;
                        Uri uri = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Asks the content resolver for the MediaStore DATA column of the returned
                        // Uri. That column holds a file system path rather than a content Uri.
                        cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                        }
                        String selectedImagePath;
                        // A null cursor makes this line throw, and the catch then shows the
                        // Something went wrong toast. Any other failure during the lookup ends the
                        // same way.
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        selectedImagePath = cursor.getString(columnIndex);
                        cursor.close();
                        Prefs.setPath(selectedImagePath, getContext());

                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Guards the once-per-load install: false once loadBuildsFromFirebase starts, true once
     * installBuild has begun.
     */
    boolean installChecked;

    /**
     * Dispatches on the tile position alone. Trial users are metered on tiles 0, 1 and 4 by
     * counters in Prefs, tiles 3 and 5 require Pro, and the other tiles open pickers or other
     * activities.
     */
    @Override
    public void onMenuItemClick(int position, Intent intent) {

        // A one-element array is used instead of a plain int so the dialog callback in case 1 can
        // still update the count. Java lets anonymous classes capture only effectively final
        // locals.
        final int[] permission = {0};
        switch (position) {

            case 0:
                // Tiles 0 and 1 share build_counter. Trial users are blocked once it exceeds 5:
                // with 5 stored, this tap passes and stores 6, and the next tap shows the
                // evaluation dialog.
                permission[0] = Prefs.getInt(getContext(), "build_counter");
                if (permission[0] > 5 && !MyApplication.isPro()) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.evauation_over)
                            .content(R.string.content_pro_trial)
                            .positiveText(R.string.activate)
                            .negativeText(R.string.cancel)
                            .neutralText("Recheck")
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    // Restart the app through the splash screen
                                    Intent mStartActivity = new Intent(getContext(), Splash.class);
                                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with
                                    // request code 123456 before creating this one, so only the
                                    // latest restart is scheduled.
                                    int mPendingIntentId = 123456;
                                    PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                    // The alarm fires 100 ms from now on wall-clock time. finish
                                    // and System.exit then end the current process, so Splash
                                    // opens in a new one.
                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                    getActivity().finish();
                                    System.exit(0);
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                                    // Opens MainActivity with the extra activate set to true,
                                    // which is how the trial-limit dialogs reach activation.
                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                    intent.putExtra("activate", true);
                                    startActivity(intent);

                                }


                            }).show();

                } else {
                    // The tap is counted before BuildsList opens, so opening the list uses up a
                    // trial use even if nothing is installed.
                    permission[0] = permission[0] + 1;
                    Prefs.putInt(getContext(), "build_counter", permission[0]);
                    startActivity(new Intent(getActivity(), BuildsList.class));
                }
                break;
            // Quick Setup shares build_counter with tile 0, but counts a use only when the user
            // confirms.
            case 1:

                permission[0] = Prefs.getInt(getContext(), "build_counter");
                if (permission[0] > 5 && !MyApplication.isPro()) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.evauation_over)
                            .content(R.string.content_pro_trial)
                            .positiveText(R.string.activate)
                            .negativeText(R.string.cancel)
                            .neutralText("Recheck")
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    // Restart the app through the splash screen
                                    Intent mStartActivity = new Intent(getContext(), Splash.class);
                                    int mPendingIntentId = 123456;
                                    PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                    getActivity().finish();
                                    System.exit(0);
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                    intent.putExtra("activate", true);
                                    startActivity(intent);

                                }


                            }).show();

                } else {

                    // The confirmation dialog comes first, so cancelling it leaves build_counter
                    // unchanged.
                    new MaterialDialog.Builder(getContext()).title(R.string.install_quick_title).content(R.string.install_quick).positiveText(R.string.yes)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                                    // This runs inside the callback, which is why the count lives
                                    // in an array. It is saved only on Yes, and the build load
                                    // that follows ends in installBuild.
                                    permission[0] = permission[0] + 1;
                                    Prefs.putInt(getContext(), "build_counter", permission[0]);
                                    loadBuildsFromFirebase();
                                }
                            })
                            .show();
                }
                break;

            // Install from URL. The first choice targets AppState.kodiAddonsDir and the second
            // targets the folder built below from the external storage root; both go through
            // installFromUrl.
            case 2:
                String[] choices = {"Install Addon","Install Build"};
                if(MyApplication.isActivityVisible()) {
                    new MaterialDialog.Builder(getActivity())
                            .title("Install From URL")
                            .items(choices)
                            .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                    // Built by hand from the external storage root rather than
                                    // taken from AppState.
                                    String buildPath = Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi";

                                    if(which==0) installFromUrl(AppState.kodiAddonsDir);
                                    else installFromUrl(buildPath);
                                    // Returning true lets MaterialDialogs accept the chosen row.
                                    return true;
                                }
                            })
                            .positiveText(R.string.choose)
                            .show();
                }
                break;

            // Pro-only. Without Pro, the pro dialog is shown and the method returns.
            case 3:
                if (!MyApplication.isPro()) {
                    showProDialog();
                    return;
                }
                if(MyApplication.isActivityVisible())
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.auto_update)
                        .content(R.string.auto_update_content)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                              // Lists AppState.kodiAddonsDir so the user can tick the addons to
                              // keep. The choice is saved for the auto-update feature and also
                              // switches auto_update on.
                              final File file = new File(AppState.kodiAddonsDir);
                                ArrayList<String> moduleNames = new ArrayList<>();
                                ArrayList<File> selectedModule = new ArrayList<>();
                                ArrayList<Integer> selectedIndex = new ArrayList<>();
                                // The stored update list is reset before it is read, so the rows
                                // shown ticked come from whatever Prefs.getUpdateFiles returns
                                // after that reset.
                                Prefs.resetUpdateFiles(getContext());
                                ArrayList<String> selectedFiles = Prefs.getUpdateFiles((getContext()));
                                File[] files = file.listFiles();


                                try {
                                    // When listFiles returns null, this loop throws. The catch
                                    // then leaves selectedModule empty, and the dialog opens with
                                    // no rows.
                                    for (File buildFile : files) {
                                        // Lowercasing makes the prefix test case-insensitive:
                                        // Plugin.Video.X and repository.y are kept, while script.z
                                        // is not.
                                        if (buildFile.getName().toLowerCase().startsWith("plugin.audio") || buildFile.getName().toLowerCase().startsWith("plugin.video") || buildFile.getName().toLowerCase().startsWith("plugin.program") || buildFile.getName().toLowerCase().startsWith("repository")) {
                                            selectedModule.add(buildFile);
                                        }
                                    }



                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    for (int i = 0; i < selectedModule.size(); i++) {
                                        File addon = selectedModule.get(i);
                                        moduleNames.add(addon.getName());
                                        // Rows whose folder name Prefs.containsName finds in the
                                        // stored list start out ticked. selectedIndex holds their
                                        // positions in selectedModule, which match the row
                                        // positions.
                                        if (Prefs.containsName(addon.getName(), selectedFiles))
                                            selectedIndex.add(i);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {

                                    // Converted to the Integer array that itemsCallbackMultiChoice
                                    // takes for the rows ticked at the start.
                                    final Integer[] previouslySelected = selectedIndex.toArray(new Integer[selectedIndex.size()]);
                                    // The addon dialog opens only if the activity is still
                                    // visible; otherwise the tap ends silently.
                                    if(MyApplication.isActivityVisible())
                                    new MaterialDialog.Builder(getActivity())
                                            .title("Choose addons you want to keep")
                                            .items(moduleNames)
                                            .itemsCallbackMultiChoice(previouslySelected, new MaterialDialog.ListCallbackMultiChoice() {
                                                @Override
                                                public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                                    ArrayList<String> filesList = new ArrayList<String>();
                                                    ArrayList<String> filesNames = new ArrayList<String>();

                                                    // which holds the ticked row positions. They line up
                                                    // with selectedModule because moduleNames was built
                                                    // from it in the same order.
                                                    for (Integer j : which) {

                                                        filesList.add(selectedModule.get(j).getPath());
                                                        filesNames.add(selectedModule.get(j).getName());

                                                    }
                                                    SharedPreferences pref = getContext().getSharedPreferences("APP", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = pref.edit();
                                                    // Saved as comma-joined strings in the APP
                                                    // preferences file: update_files holds full paths
                                                    // and update_files_names holds the row labels. For
                                                    // example, /a/plugin.video.x,/a/repository.y and
                                                    // plugin.video.x,repository.y.
                                                    editor.putString("update_files", TextUtils.join(",", filesList));
                                                    editor.putString("update_files_names", TextUtils.join(",", text));
                                                    editor.apply();

                                                    // Turning auto_update on closes tile 5, which checks
                                                    // this flag before it offers build switching.
                                                    Prefs.putBoolean(getContext(),"auto_update",true);
                                                    new MaterialDialog.Builder(getActivity())
                                                            .title(R.string.saved)
                                                            .content(R.string.content_saved)
                                                            .positiveText(R.string.ok)
                                                            .show();
                                                    return true;
                                                }
                                            })
                                            .negativeText(R.string.cancel)
                                            .positiveText(R.string.choose)
                                            .show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // No only clears the flag. The stored file lists are left as they
                                // were, because the reset happens only on Yes.
                                Prefs.putBoolean(getContext(),"auto_update",false);
                            }
                        })
                        .show();

            break;
            case 4:


                // Tile 4 has its own counter, addons_time, with the same rule as build_counter:
                // with 5 stored the tap passes and stores 6, and with 6 stored it is blocked.
                if (!MyApplication.isPro() && Prefs.getInt(getContext(), "addons_time") > 5) {
                    new MaterialDialog.Builder(getContext())
                            .title(R.string.evauation_over)
                            .content(R.string.content_pro_trial)
                            .positiveText(R.string.activate)
                            .neutralText("Recheck")
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    // Restart the app through the splash screen
                                    Intent mStartActivity = new Intent(getContext(), Splash.class);
                                    int mPendingIntentId = 123456;
                                    PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                    getActivity().finish();
                                    System.exit(0);
                                }
                            })
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                    intent.putExtra("activate", true);
                                    startActivity(intent);
                                }
                            })
                            .show();

                } else {
                    // Pro users also reach this branch, so the count keeps growing for them as
                    // well.
                    permission[0] = Prefs.getInt(getContext(), "addons_time") + 1;
                    Prefs.putInt(getContext(), "addons_time", permission[0]);
                    startActivity(new Intent(getActivity(), AddonsActivity.class));
                }


                break;
            case 5:
                if (!MyApplication.isPro()) {
                    showProDialog();
                    return;
                }
                // Switching builds is offered only while auto_update is off, since tile 3 sets
                // that flag. Otherwise an unavailable notice is shown.
                if (!Prefs.getBoolean(getContext(), "auto_update")) {
                    if(MyApplication.isActivityVisible())
                    showBackupDialog();
                } else {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.unavailable)
                            .content(R.string.content_switch_not_avl)
                            .positiveText(R.string.ok)
                            .show();
                }

                break;
            case 6:


                try {


                    // Opens an image picker on external media, and the result comes back through
                    // onActivityResult with request code 1. The catch covers a device with no
                    // activity that handles ACTION_PICK.
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 1);

                } catch (Exception e) {
                    Toast.makeText(getActivity(), "There is no Application found to handle this task.", Toast.LENGTH_SHORT).show();
                }

                break;
            case 7:

                // Tiles 7 and 8 open CastActivity and ThemesActivity with no trial or Pro check.
                startActivity(new Intent(getActivity(), CastActivity.class));

                break;

            case 8:

                startActivity(new Intent(getActivity(), ThemesActivity.class));

                break;


            default:
                break;

        }
    }

    /**
     * Picks the tile set from MyApplication.isPro() every time the view is created, so a change in
     * Pro status shows up once the view is rebuilt.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment outlives its view, so a recreated view starts from an empty list
        menuItems.clear();
        if (!MyApplication.isPro())
            addTrialMenuItems();
        else
            addFullMenuItems();


    }

    /**
     * Installs builds.get(0), the single record loaded by loadBuildsFromFirebase. Trial users are
     * limited by install_counter. Otherwise it checks free space, creates the target and temp
     * folders, adds one to the record's downloads count in Firebase, starts the download and
     * records the build as the current one.
     */
    void installBuild(){

        // Set first, so the caller's installChecked guard stays closed even when this call ends in
        // a dialog or a toast.
        installChecked=true;

        // This check uses >= 5 on install_counter: with 4 stored the install runs and stores 5,
        // and the next attempt is refused.
        if (!MyApplication.isPro() && ( Prefs.getInt(getContext(),"install_counter"))>=5) {

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.evauation_over)
                    .content(R.string.content_pro_trial)
                    .positiveText(R.string.activate)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("activate", true);
                            startActivity(intent);
                        }


                    })
                    .show();

        }

        else if(builds.size()>0) {
            // Free space is checked against the size stored in the Firebase record, not against a
            // downloaded file.
            if(Prefs.hasEnoughSpace((int) builds.get(0).getSize())) {
                // If the activity is not visible, nothing is installed and no message is shown.
                if(MyApplication.isActivityVisible()) {
                    // A shared temp cache folder, also used by the standard method in
                    // installFromUrl. Both it and AppState.kodiHomeDir are created when missing,
                    // and the mkdirs results are only logged.
                    String path = Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/";

                    final File newFile = new File(path);
                    final File file = new File(AppState.kodiHomeDir);
                    if (!file.exists()) {
                        Log.d("Config", "There is no directory so creating one " + file.getPath() + " Status " + file.mkdirs());
                    }

                    Log.e("URL", "HERE IS THE URL " + builds.get(0).getUrl());
                    if (!newFile.exists()) {
                        Log.d("Config", "There is no directory so creating one " + newFile.getPath() + " Status " + newFile.mkdirs());
                    }
                    // Writes the downloads value that was read, plus one, back to
                    // builds/<id>/downloads. For example, a record read with 41 downloads is set
                    // to 42.
                    FirebaseDatabase.getInstance().getReference().child("builds").child(builds.get(0).getId()).child("downloads").setValue(builds.get(0).getDownloads() + 1);
                    KodiBuildInstaller kodiBuildInstaller = new KodiBuildInstaller(getActivity());
                    // downloadBuild receives the build URL, the temp cache folder and
                    // AppState.kodiHomeDir as the destination.
                    kodiBuildInstaller.downloadBuild(builds.get(0).getUrl(),newFile,file);

                    // cur, cur_date and cur_id are written right after downloadBuild returns. cur
                    // is the name that showBackupDialog later uses for the parking folder and for
                    // the Default label.
                    Prefs.putString(getActivity(), "cur", builds.get(0).getName());
                    Prefs.putString(getActivity(), "cur_date", builds.get(0).getUpdated());
                    Prefs.putString(getActivity(), "cur_id", builds.get(0).getId());
                    Prefs.putInt(getActivity(), "install_counter", Prefs.getInt(getActivity(),"install_counter") + 1);
                    Prefs.saveAll();



                }
            }
            else {
                // When space runs out, a dialog is shown if the activity is visible, and a toast
                // otherwise.
                if(MyApplication.isActivityVisible())
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.storage)
                        .content(R.string.no_enough_space)
                        .positiveText("Ok")
                        .show();

                else
                Toast.makeText(getActivity(),"Not enough space!",Toast.LENGTH_SHORT).show();
            }
        } else Toast.makeText(getActivity(), "Please wait few seconds!", Toast.LENGTH_SHORT).show();


    }

    /**
     * Filled only by loadBuildsFromFirebase and read by installBuild, which only ever takes index
     * 0.
     */
    ArrayList<AddOnItem> builds = new ArrayList<>();
    /**
     * The handle returned by addValueEventListener, kept so onDestroyView can remove exactly this
     * listener.
     */
    ValueEventListener buildPathsListener;

    /** The listener added with this view goes with it; the next view adds its own. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same build_path location as loadBuildPaths, and the removal matches on this
        // listener object.
        FirebaseDatabase.getInstance().getReference().child("build_path").removeEventListener(buildPathsListener);
    }

    /**
     * Keeps AppState.playerNames and AppState.playerPaths mirrored from the build_path node for as
     * long as the view exists.
     */
    void loadBuildPaths(){

        DatabaseReference query = FirebaseDatabase.getInstance().getReference().child("build_path");
        // keepSynced(true) keeps the local copy of this location up to date even while no listener
        // is attached.
        query.keepSynced(true);
        buildPathsListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Both lists are rebuilt from scratch on every change, so entries deleted remotely
                // disappear. Index i in one list pairs with index i in the other.
                AppState.playerNames.clear();
                AppState.playerPaths.clear();
                adapter.notifyDataSetChanged();
                for (DataSnapshot shot : snapshot.getChildren()) {
                    Log.d("Snap", "Shot " + shot);
                    // Each child is expected to have a name child and a path child, and their
                    // values are stored as strings.
                    AppState.playerNames.add(shot.child("name").getValue().toString());
                    AppState.playerPaths.add(shot.child("path").getValue().toString());
                }
                // PackageSizeService is started after every refresh, not just the first one.
                getActivity().startService(new Intent(getActivity(),PackageSizeService.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Data", "onCancel");

            }
        });

    }


    /**
     * Pro tile list. It has the same order and icons as addTrialMenuItems, with the plain
     * auto_update and switch_build labels at positions 3 and 5.
     */
    void addFullMenuItems() {

        menuItems.add(new MenuItem2(R.drawable.tools, "#4caf50", getString(R.string.setup), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.power, "#0288D1", getString(R.string.quick_setup), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.world, "#9C27B0", getString(R.string.install_url), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.update, "#F44336", getString(R.string.auto_update), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.repo, "#607D8B", getString(R.string.install_addons), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.switches, "#673AB7", getString(R.string.switch_build), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.smartphone, "#009688", getString(R.string.boot_screen), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.mirror, "#E91E63", getString(R.string.mirror), new Intent(getActivity(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.paintbrush, "#FF9800", getString(R.string.themes), new Intent(getActivity(), MainActivity.class)));
    }

    /**
     * Asks for a URL and installs it into destination. The standard method calls downloadBuild
     * with the temp cache folder and the destination. The direct method calls
     * KodiBuildInstaller.installBuild with the destination path.
     */
    void installFromUrl(final String destination) {

        if(MyApplication.isActivityVisible()) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.build_from_url)
                    .content(R.string.build_from_url_content)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(R.string.url, R.string.empty, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence input) {


                            if (input.toString().contains(".zip") && input.toString().contains("http")) {
                            if(MyApplication.isActivityVisible())
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.method_title)
                                        .content(R.string.method_content)
                                        .positiveText(R.string.standard)
                                        .neutralText(R.string.cancel)
                                        .negativeText(R.string.direct)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                // Standard method: creates the temp cache folder and
                                                // the destination folder when missing, then calls
                                                // downloadBuild with both.
                                                String path = Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/";
                                                File newFile = new File(path);
                                                File file = new File(destination);
                                                if (!file.exists()) {
                                                    Log.d("Config", "There is no directory so creating one " + file.getPath() + " Status " + file.mkdirs());
                                                }
                                                if (!newFile.exists()) {
                                                    Log.d("Config", "There is no directory so creating one " + newFile.getPath() + " Status " + newFile.mkdirs());
                                                }
                                                KodiBuildInstaller kodiBuildInstaller = new KodiBuildInstaller(getActivity());
                                                kodiBuildInstaller.downloadBuild(input.toString(),newFile,file);
                                            }

                                        })

                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                // Direct method: only the destination folder is
                                                // created, and the temp cache folder is not used.
                                                File file = new File(destination);
                                                if (!file.exists()) {
                                                    Log.d("Config", "There is no directory so creating one " + file.getPath() + " Status " + file.mkdirs());
                                                }
                                                KodiBuildInstaller kodiBuildInstaller = new KodiBuildInstaller(getActivity());
                                                kodiBuildInstaller.installBuild(input.toString(),destination);
                                            }
                                        })
                                        .show();

                            } else {
                            // Text that fails either check gets the incorrect-link dialog, and
                            // nothing is installed.
                            if(MyApplication.isActivityVisible())
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.incorrect_link)
                                        .content(R.string.invalid_addon_url)
                                        .positiveText(R.string.ok)
                                        .show();
                            }
                        }
                    }).show();
        }

    }
}
