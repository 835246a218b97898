/*
 * Presents eight tool entries for the org.xbmc.kodi package in a two-column grid and runs the one
 * that is tapped. onCreateView builds the RecyclerView and a MenuAdapter over menuItems,
 * onViewCreated then fills that list through initMenuItems, and the adapter is given this fragment
 * as its click listener. onMenuItemClick chooses the action by position alone. Most actions first
 * confirm in a MaterialDialog, then delete folders under the package's external data path, start a
 * backup or restore, fetch an advancedsettings.xml from Firebase Storage, store boot preferences,
 * or launch or stop the package. Positions 3 to 5 also require MyApplication.isActivated; without
 * it, showProDialog offers activation through MainActivity.
 */
package com.teltavex.configurator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class KodiToolsFragment extends Fragment implements MenuAdapter.OnMenuItemClickListener{

    /**
     * The fragment fills this list and the adapter is built over the same object. Its order fixes
     * the positions that onMenuItemClick switches on. For example, inserting an entry at index 2
     * would move backup to 3, and a tap on backup would then run restore's activation check.
     */
    ArrayList<MenuItem2> menuItems = new ArrayList<>();
    /**
     * A new adapter is created every time onCreateView runs.
     */
    MenuAdapter adapter;
    boolean menuVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would add it a second time.
        View view = inflater.inflate(R.layout.fragment_configurator_menu, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two columns, so the eight entries lay out as four rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Passing this fragment as the OnMenuItemClickListener is the route by which
        // onMenuItemClick receives the tapped position and intent.
        adapter = new MenuAdapter(getContext(),menuItems, this);
        recyclerView.setAdapter(adapter);

        RelativeLayout relAClickActive = (RelativeLayout)view.findViewById(R.id.activate_message);
        Button btnActivate = (Button)view.findViewById(R.id.activate);
        // Making the button focusable in touch mode lets requestFocus give it the initial focus on
        // creation.
        btnActivate.setFocusable(true);
        btnActivate.setFocusableInTouchMode(true);
        btnActivate.requestFocus();

        if (MyApplication.isActivated()){
            relAClickActive.setVisibility(View.GONE);
        }
        else {
            relAClickActive.setVisibility(View.GONE);
        }

        // The handler casts getContext() to MainActivity, so this fragment must be hosted by
        // MainActivity. The positive button in showProDialog relies on the same cast.
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getContext()).showActivationFragment();
            }
        });

        // Returning false leaves every event unconsumed, so the RecyclerView still scrolls and its
        // cards still receive clicks.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });



        return view;
    }

    /**
     * Builds the eight entries in the order that onMenuItemClick's positions rely on.
     * MyApplication.debugEnabled only picks the label string for entries 3, 4 and 5, so the count
     * and positions are the same either way.
     */
    void initMenuItems(){
        // getString and getContext need the fragment attached, which holds when this runs from
        // onViewCreated. Every entry carries the same MainActivity Intent, and each colour is a
        // hex string, such as "#2196F3" for the first entry.
        menuItems.add(new MenuItem2(R.drawable.k  , "#2196F3", getString(R.string.factory_reset_ko), new Intent(getContext(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.database , "#F44336", getString(R.string.clear_cache), new Intent(getContext(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.backup   , "#009688", getString(R.string.backup_ko), new Intent(getContext(), MainActivity.class)));

        // The three debugEnabled checks are read while the list is filled, so a change to that
        // flag shows only after the next onViewCreated rebuilds the entries.
        if (MyApplication.debugEnabled){
            menuItems.add(new MenuItem2(R.drawable.restore  , "#FF5722", getString(R.string.restore_ko), new Intent(getContext(), MainActivity.class)));
        }
        else {
            menuItems.add(new MenuItem2(R.drawable.restore  , "#FF5722", getString(R.string.restore_ko_pro), new Intent(getContext(), MainActivity.class)));
        }

        if (MyApplication.debugEnabled){
            menuItems.add(new MenuItem2(R.drawable.loading  , "#9C27B0", getString(R.string.buffering_fix), new Intent(getContext(), MainActivity.class)));
        }
        else {
            menuItems.add(new MenuItem2(R.drawable.loading  , "#9C27B0", getString(R.string.buffering_fix_ko), new Intent(getContext(), MainActivity.class)));
        }

        if (MyApplication.debugEnabled){
            menuItems.add(new MenuItem2(R.drawable.automatic, "#00BCD4", getString(R.string.auto_boot), new Intent(getContext(), MainActivity.class)));
        }
        else {
            menuItems.add(new MenuItem2(R.drawable.automatic, "#00BCD4", getString(R.string.auto_boot_pro), new Intent(getContext(), MainActivity.class)));
        }

        // Entries 6 and 7 have no activation variant and no choice of label.
        menuItems.add(new MenuItem2(R.drawable.open_kodi, "#4CAF50", getString(R.string.open_ko), new Intent(getContext(), MainActivity.class)));
        menuItems.add(new MenuItem2(R.drawable.delete   , "#795548", getString(R.string.force_close_ko), new Intent(getContext(), MainActivity.class)));
    }

    @Override
    public void onMenuItemClick(int position, Intent intent) {
        // The position is the index in menuItems, so these cases must stay in the same order as
        // the adds in initMenuItems: 0 factory reset, 1 clear cache, 2 backup, 3 restore, 4
        // buffering fix, 5 auto boot, 6 open, 7 force close. The intent argument is not used; the
        // switch chooses by position only.
        switch (position){
            // Position 0, factory reset: it needs MainActivity.resumed, then a yes/no confirmation
            // before anything is deleted.
            case 0:
                // When MainActivity.resumed is false, the tap is ignored with no message. Cases 1,
                // 3, 4, 5 and 7 behave the same way.
                if (MainActivity.resumed) {
                    // Only the positive button has a callback, so "no" closes the dialog without
                    // doing anything.
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(getString(R.string.reset_kodi))
                            .content(R.string.content_kodi_reset)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                                    // The recursive delete runs on its own thread so the UI thread
                                    // is not blocked. Its result only reaches the log.
                                    new Thread() {


                                        @Override
                                        public void run() {


                                            // This removes the whole external data folder under
                                            // org.xbmc.kodi. Case 1 removes only its temp
                                            // subfolder.
                                            File pictureFileDir = new File(Environment.getExternalStorageDirectory() + "/android/data/org.xbmc.kodi/" );

                                            // A missing folder is skipped silently here, whereas
                                            // case 1 logs an error line in the same situation.
                                            if (pictureFileDir.exists()) {
                                                boolean deleted = Prefs.deleteFolder(pictureFileDir);
                                                Log.d("File","Path "+ pictureFileDir.getPath() +" Deleted "+ deleted);
                                            }
                                        }
                                    }.start();
                                }
                            })
                            .show();
                }
                break;
            // Position 1, clear cache: it uses the same resumed check, confirmation and background
            // thread as case 0; only the target folder differs.
            case 1:
                if (MainActivity.resumed) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(getString(R.string.clear_cache))
                            .content(R.string.content_kodi)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {

                                    new Thread() {


                                        @Override
                                        public void run() {


                                            File pictureFileDir = new File(Environment.getExternalStorageDirectory() + "/android/data/org.xbmc.kodi/files/.kodi/temp/" );
                                            if (pictureFileDir.exists()) {
                                                boolean deleted = Prefs.deleteFolder(pictureFileDir);
                                                Log.d("File","Path "+ pictureFileDir.getPath() +" Deleted "+ deleted);
                                            }
                                            else{
                                                // A missing folder only reaches the log; the user
                                                // gets no feedback whether or not a delete happened.
                                                Log.e("File Not exist","true");
                                            }
                                        }
                                    }.start();
                                }
                            })
                            .show();
                }
                break;
            // Position 2, backup: it needs no activation, and the dialog opens without a resumed
            // check.
            case 2:
                new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                        .title(R.string.backup_ko)
                        .content(R.string.backup_ko_content_text)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                // Case 2 checks MainActivity.resumed inside the callback, not
                                // before building the chain as the other cases do.
                                if (MainActivity.resumed) {
                                    // AppState.pluginPath is also where case 3 looks for
                                    // backup.zip, joined with no separator. That path therefore
                                    // has to end in a separator for a restore to find the file.
                                    BackupCreator backupCreator = new BackupCreator();
                                    backupCreator.startBackup(AppState.kodiAppDataPath, AppState.pluginPath, getContext());
                                }
                            }
                        })
                        .show();
                break;
            case 3:
                // Cases 3, 4 and 5 need activation. Without it they show the pro dialog and return
                // before any other check or dialog.
                if (MyApplication.isActivated() == false) {
                    showProDialog();
                    // Nothing follows the switch, so here return has the same effect as break.
                    return;
                }
                if (MainActivity.resumed) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(getString(R.string.restore_kodi))
                            .content(R.string.content_restore_kodi)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    // Reads backup.zip from AppState.pluginPath and extracts it
                                    // into the external "/android/data/" folder.
                                    ZipExtractor zipExtractor = new ZipExtractor(
                                            AppState.pluginPath + "backup.zip",
                                            Environment.getExternalStorageDirectory().getPath() + "/android/data/",
                                            getString(R.string.restoring),
                                            getString(R.string.restoring_backup_msg),
                                            getString(R.string.restore_success),
                                            getContext());
                                    zipExtractor.startExtraction();
                                }
                            })
                            .show();
                }
                break;
            // Position 4, buffering fix: it has the same activation and resumed checks as case 3,
            // then offers a single-choice list of three fixes.
            case 4:
                if (MyApplication.isActivated() == false) {
                    showProDialog();
                    return;
                }
                if (MainActivity.resumed) {
                    // The index chosen here is passed to downloadFixSettings: 0 selects fix1.xml,
                    // 1 selects fix2.xml, and any other value selects fix3.xml.
                    CharSequence sequence[] = {"Fix 1", "Fix 2", "Fix 3"};
                    // The preselected index -1 starts the list with no row selected, and returning
                    // true from onSelection accepts the chosen row. For example, picking "Fix 3"
                    // passes 2, which downloadFixSettings maps to fix3.xml.
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(R.string.buffering_fix)
                            .items(sequence)
                            .itemsCallbackSingleChoice(-1, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // This returns as soon as the download has been started. The
                                    // result appears later through the toasts in
                                    // downloadFixSettings.
                                    downloadFixSettings(which);
                                    return true;
                                }
                            })
                            .positiveText(R.string.choose)
                            .show();
                }
                break;
            // Position 5, auto boot: after the activation and resumed checks, it shows a plain
            // list where tapping a row acts at once, with no confirm button.
            case 5:
                if (MyApplication.isActivated() == false) {
                    showProDialog();
                    return;
                }
                if (MainActivity.resumed) {
                    CharSequence sequence[] = {"Auto Boot To TV", "Auto Boot To Kodi"};
                    // This dialog is built with getActivity, where the other dialogs use
                    // getContext; while the fragment is attached, both refer to the host activity.
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                            .title("Auto Boot")
                            .items(sequence)
                            .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int i, CharSequence text) {
                                    // Index 0 stores its checkbox under "tv_boot", index 1 under
                                    // "auto_boot". Each key has its own dialog.
                                    if (i == 0) {
                                        // This path also needs MyApplication.isResumed(). If it is
                                        // false, nothing is shown.
                                        if (MyApplication.isResumed()) {
                                            // The checkbox opens with the stored "tv_boot" value,
                                            // and its null listener means its state is read only
                                            // when the button is pressed.
                                            new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                                                    .limitIconToDefaultSize()
                                                    .title(R.string.auto_boot)
                                                    .content("Do you want to start IPTV when your device boot up. Please check below if you want to enable it.")
                                                    .positiveText(R.string.save)
                                                    .onAny(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                                            // onAny fires for whichever button closes the
                                                            // dialog, and "save" is the only one, so the
                                                            // checkbox state is written to "tv_boot" every time.
                                                            boolean auto_boot_tv = dialog.isPromptCheckBoxChecked();
                                                            Prefs.putBoolean(getActivity(), "tv_boot", auto_boot_tv);
                                                        }
                                                    })
                                                    .checkBoxPromptRes(R.string.enable_auto_boot, Prefs.getBoolean(getActivity(), "tv_boot"), null)
                                                    .show();
                                        }
                                    } else {
                                        // Read first so the checkbox below opens with the stored
                                        // "auto_boot" value.
                                        boolean auto_boot = Prefs.getBoolean(getActivity(), "auto_boot");
                                        // Only "yes" stores the checkbox; "cancel" leaves
                                        // "auto_boot" as it was.
                                        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                                                .limitIconToDefaultSize()
                                                .title(R.string.auto_boot)
                                                .positiveText(R.string.yes)
                                                .negativeText(R.string.cancel)
                                                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                                        // This local auto_boot shadows the one read before
                                                        // the dialog opened; it holds the checkbox state at
                                                        // the moment "yes" is pressed.
                                                        boolean auto_boot = dialog.isPromptCheckBoxChecked();
                                                        Prefs.putBoolean(getActivity(), "auto_boot", auto_boot);
                                                    }
                                                })
                                                .checkBoxPromptRes(R.string.enable_auto_boot, auto_boot, null)
                                                .show();
                                    }
                                }
                            })
                            .show();

                }
                break;
            // Position 6, open: it involves no activation check, resumed check or confirmation.
            case 6:
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed.
                    // The NullPointerException from addCategory then lands in the catch, and the
                    // tap does nothing.
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("org.xbmc.kodi");
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launchIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Position 7, force close: after the resumed check and a confirmation, it asks the
            // system to kill the package's background processes.
            case 7:
                if (MainActivity.resumed) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(getString(R.string.force_close))
                            .content(R.string.close_kodi_content)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    try {
                                        // getActivity() returns null once the fragment is
                                        // detached. The exception that follows is caught below and
                                        // only printed.
                                        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                                        // Needs the KILL_BACKGROUND_PROCESSES permission and only
                                        // affects processes in the background. It reports no
                                        // result, so the toast appears whenever no exception is
                                        // thrown.
                                        am.killBackgroundProcesses("org.xbmc.kodi");
                                        Toast.makeText(getActivity(), "Closed Kodi Sucessfully!", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                }
                break;
            // menuItems holds only positions 0 to 7, so this branch does nothing for any other
            // value.
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has given the adapter this same list, so the entries added here
        // are the ones the adapter counts and binds. The fragment outlives its view, so a
        // recreated view starts from an empty list.
        menuItems.clear();
        initMenuItems();
    }

    /**
     * Any fixId other than 0 or 1 falls through to fix3.xml. The local target is
     * userdata/advancedsettings.xml under the external org.xbmc.kodi data path.
     */
    void downloadFixSettings(int fixId) {
        // The bucket folder reference is created on every call; only the child file name depends
        // on fixId.
        com.google.firebase.storage.StorageReference storageReference = com.google.firebase.storage.FirebaseStorage.getInstance().getReferenceFromUrl("gs://settings-bucket.example/settings_files/");
        com.google.firebase.storage.StorageReference settingsRef;
        if (fixId == 0) {
            settingsRef = storageReference.child("fix1.xml");
        } else if (fixId == 1) {
            settingsRef = storageReference.child("fix2.xml");
        } else {
            settingsRef = storageReference.child("fix3.xml");
        }
        // All three fixes target this same local file, so applying another fix downloads over the
        // earlier one.
        File file = new File(Environment.getExternalStorageDirectory() + "/android/data/org.xbmc.kodi/files/.kodi/userdata/");
        // The folder is created first so the target file has a parent directory. The result of
        // mkdirs is not checked.
        if (!file.exists()) {
            file.mkdirs();
        }
        final File localFile = new File(file, "advancedsettings.xml");
        // Listeners added without an executor run on the main thread, which is why the toasts can
        // be shown directly from them.
        settingsRef.getFile(localFile).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.storage.FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(com.google.firebase.storage.FileDownloadTask.TaskSnapshot taskSnapshot) {
                // The screen may have been left before the download ended.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Done", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure exception is neither logged nor shown; this toast is the only
                // report.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Download failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any exception thrown while building this chain is printed rather than crashing the tap
     * handler.
     */
    private void showProDialog() {
        try {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext());
            // The try covers only building and showing the dialog. The positive callback runs
            // later, outside the try, and casts getContext() to MainActivity as the activate
            // button in onCreateView does.
            builder.title(R.string.pro_feature).content(R.string.content_pro).positiveText(R.string.activate).negativeText(R.string.cancel)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            ((MainActivity) getContext()).showActivationFragment();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Stores the flag after the super call. Nothing else in this class reads it.
        menuVisible = visible;
    }
}
