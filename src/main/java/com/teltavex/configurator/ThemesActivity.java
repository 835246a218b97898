/*
 * Lists four Kodi skins as tiles in a two-column grid. Tapping a tile starts a one-time read of
 * "links/themes", which finds the URL whose id matches the tile's 1-based position. That URL, a
 * temp cache folder on external storage and AppState.kodiHomeDir are then passed to
 * KodiBuildInstaller.downloadBuild with themeMode turned on. A progress dialog covers the lookup
 * when the app is in the foreground.
 */
package com.teltavex.configurator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

public class ThemesActivity extends android.support.v7.app.AppCompatActivity implements MenuAdapter.OnMenuItemClickListener {
    MenuAdapter themeAdapter;
    ArrayList<MenuItem2> themes = new ArrayList<>();
    com.afollestad.materialdialogs.MaterialDialog progressDialog;
    /**
     * "na" is the value left when no theme entry matches.
     */
    String selectedUrl = "na";


    /**
     * Ids are 1-based strings: the first tile looks up "1", so the order in addThemes must follow
     * the database ids.
     */
    @Override
    public void onMenuItemClick(int position, Intent intent) {
        downloadTheme((position + 1 ) + "");
    }

    void downloadTheme(final String id){

        // The dialog is created only while the app is resumed; otherwise progressDialog keeps any
        // earlier value, and the null checks below guard against it never having been created.
        if (MyApplication.isResumed()) {
            progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .show();
        }

        com.google.firebase.database.DatabaseReference reference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        com.google.firebase.database.Query mConditionRef = reference.child("links").child("themes");
        // keepSynced keeps this node cached locally, so the single read can be answered from the
        // local copy.
        mConditionRef.keepSynced(true);
        mConditionRef.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Each tap looks up its own theme, not one an earlier tap found.
                selectedUrl = "na";
                for (com.google.firebase.database.DataSnapshot data : dataSnapshot.getChildren()) {
                    Log.d("Theme", "Theme Link FireData Theme id " + id + " " + data);
                    // Every entry must have an "id"; if several match, the last one wins.
                    if (data.child("id").getValue().toString().equals(id)){
                        selectedUrl = data.child("url").getValue().toString();
                    }
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String temp = Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/";
                File tempF = new File(temp);
                if (!tempF.exists()){
                    tempF.mkdirs();
                }

                File prog = new File(AppState.kodiHomeDir);
                if (!prog.exists()){
                    prog.mkdirs();
                }

                KodiBuildInstaller installer = new KodiBuildInstaller(ThemesActivity.this);
                // A static flag, set before downloadBuild so that the installer runs in theme
                // mode.
                KodiBuildInstaller.themeMode = true;
                installer.downloadBuild(selectedUrl, tempF, prog);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d("Data", "onCancel");
            }
        });
    }

    /**
     * Tile order fixes the id each tile looks up (index 0 is "1"). The intents point to
     * MainActivity, but onMenuItemClick does not use them.
     */
    void addThemes(){
        themes.add(new MenuItem2(R.drawable.paintbrush, "#FF5722", "Amber (Default)", new Intent(this, MainActivity.class)));
        themes.add(new MenuItem2(R.drawable.paintbrush, "#2196F3", "Confluence (Basic)", new Intent(this, MainActivity.class)));
        themes.add(new MenuItem2(R.drawable.paintbrush, "#F44336", "Mimic (Cool)", new Intent(this, MainActivity.class)));
        themes.add(new MenuItem2(R.drawable.paintbrush, "#4CAF50", "Aeon NOX (Popular)", new Intent(this, MainActivity.class)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        themeAdapter = new MenuAdapter(this, themes, this);
        recyclerView.setAdapter(themeAdapter);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        addThemes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean sup = true;
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key; any other item goes to the default
        // handler.
        if (id==android.R.id.home){
            onBackPressed();
        }else {
            sup =  super.onOptionsItemSelected(item);
        }
        return sup;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps MyApplication's resumed state current; downloadTheme checks it before showing its
        // dialog.
        MyApplication.setPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setResumed();
    }
}
