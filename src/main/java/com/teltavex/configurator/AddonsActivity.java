/*
 * Lists the add-ons stored under links/addons in Firebase and keeps the list current. onCreate
 * hands three parallel lists to a LinkAdapter, then registers a value listener. On the first load
 * and on every later change, the listener clears and refills the lists and tells the adapter to
 * redraw. Index i in names, urls and keys always describes the same child. onPause and onResume
 * report the lifecycle to MyApplication.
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
 * The add-ons of links/addons; a tap installs one into Kodi's add-on folder (LinkAdapter).
 */
public class AddonsActivity extends AppCompatActivity {

    /**
     * The adapter is built over these same list objects, so they are cleared and refilled in place
     * rather than reassigned; assigning a new list would leave the adapter showing the old one.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> keys = new ArrayList<>();
    LinkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addons);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LinkAdapter(this, names, urls, keys);
        recyclerView.setAdapter(adapter);

        FirebaseDatabase.getInstance().getReference().child("links").child("addons").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                names.clear();
                urls.clear();
                keys.clear();
                // Every child under links/addons is expected to hold name and url values. The
                // child's own key goes to the same index in keys, so the three lists stay aligned
                // in Firebase's child order.
                for (DataSnapshot shot : snapshot.getChildren()) {
                    names.add(shot.child("name").getValue().toString());
                    urls.add(shot.child("url").getValue().toString());
                    keys.add(shot.getKey());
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
