/*
 * Shows approved builds from the Firebase builds node as BuildsAdapter cards and refreshes them
 * whenever the node changes. onCreate passes the boolean "update" extra, false when absent, to
 * loadBuilds. The listener there rebuilds the shared builds list from scratch on each change and
 * then notifies the adapter. onPause and onResume report the lifecycle to MyApplication.
 */
package com.teltavex.configurator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The approved builds as BuildsAdapter cards. Opened with "update" it lists only the installed
 * build, the one whose id is the "cur_id" preference.
 */
public class BuildsList extends AppCompatActivity {

    ArrayList<AddOnItem> builds = new ArrayList<>();
    BuildsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_builds_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BuildsAdapter(this, builds);
        recyclerView.setAdapter(adapter);
        loadBuilds(getIntent().getBooleanExtra("update", false));
    }

    void loadBuilds(final boolean updateOnly) {
        // The installed id is read once, when the listener is registered, so the listener does not
        // see a later change to "cur_id".
        final String installedId = Prefs.getString(this, "cur_id");
        FirebaseDatabase.getInstance().getReference().child("builds").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                builds.clear();
                // The try wraps the whole loop, so the first child that read cannot parse ends the
                // scan. Builds added before it stay in the list and are still shown.
                try {
                    for (DataSnapshot shot : snapshot.getChildren()) {
                        // Children without an image are skipped before read is called. A build is
                        // kept only if approved is 1 and, in update mode, its id equals
                        // installedId. For example, with cur_id "b7" and update on, only approved
                        // builds whose id is "b7" remain.
                        if (shot.hasChild("image")) {
                            AddOnItem addOnItem = new AddOnItem();
                            addOnItem.read(shot);
                            if (addOnItem.getApproved() == 1 && (!updateOnly || addOnItem.getId().equals(installedId))) {
                                builds.add(addOnItem);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Data", "onCancel");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.setPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setResumed();
    }
}
