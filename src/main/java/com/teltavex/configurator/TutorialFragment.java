/*
 * Shows tutorials from the Firebase Realtime Database "tutorials" node and filters them with a
 * search box. titles and paths are the lists the adapter displays, while allTitles and allPaths
 * keep the full set. onDataChange rebuilds all four lists, and filterTutorials copies the matching
 * entries from the full pair into the displayed pair. The adapter must exist before loadTutorials
 * runs, because the listener notifies it.
 */
package com.teltavex.configurator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;

public class TutorialFragment extends Fragment {

    /**
     * Created in onCreateView before loadTutorials, so the data callback always has an adapter to
     * notify.
     */
    TutorialAdapter adapter;
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> paths = new ArrayList<>();
    ArrayList<String> allTitles = new ArrayList<>();
    ArrayList<String> allPaths = new ArrayList<>();
    /**
     * Kept so that onDestroyView can remove this same listener.
     */
    ValueEventListener tutorialsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

       View view = inflater.inflate(R.layout.fragment_tutorial,container,false);


        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new TutorialAdapter(getActivity(),titles,paths);

        recyclerView.setAdapter(adapter);

        EditText search = (EditText)view.findViewById(R.id.search);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The query is lower-cased here and each title is lower-cased in filterTutorials,
                // so "GUIDE" and "guide" both find "First Time Users Guide".
                String text = s.toString().toLowerCase();

                filterTutorials(text);
            }
        });

        loadTutorials();

        return view;
    }

    void loadTutorials(){

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("tutorials");
        // keepSynced(true) keeps a local copy of the node up to date, so later loads can come from
        // the cache.
        ref.keepSynced(true);
        tutorialsListener = ref.addValueEventListener(new ValueEventListener(){

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // All four lists are rebuilt on every change.
                titles.clear();
                paths.clear();
                allTitles.clear();
                allPaths.clear();
                // The adapter is told about the empty lists before they are refilled, so it never
                // holds a row count larger than the data.
                adapter.notifyDataSetChanged();

                for(DataSnapshot data:dataSnapshot.getChildren()){

                    // Each child must have name and path values, because a missing one gives null
                    // from getValue and toString then throws.
                    titles.add(data.child("name").getValue().toString());
                    paths.add(data.child("path").getValue().toString());
                    allTitles.add(data.child("name").getValue().toString());
                    allPaths.add(data.child("path").getValue().toString());
                }

                // The guide goes last and the reversal moves it to the front, e.g. children A and
                // B give [A, B, Guide], which becomes [Guide, B, A].
                titles.add("First Time Users Guide");
                paths.add(MyApplication.newDemoLink);
                allTitles.add("First Time Users Guide");
                allPaths.add(MyApplication.newDemoLink);

                // reversing puts the guide entry first
                Collections.reverse(titles);
                Collections.reverse(paths);
                Collections.reverse(allTitles);
                Collections.reverse(allPaths);

                if(adapter != null){adapter.notifyDataSetChanged();}

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Data","onCancel");
            }
        });

    }

    /** The listener added with this view goes with it; the next view adds its own. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new reference to the same "tutorials" path is enough, because Firebase matches the
        // listener object, not the reference.
        FirebaseDatabase.getInstance().getReference().child("tutorials").removeEventListener(tutorialsListener);
    }

    /**
     * Rebuilds the displayed lists from the full lists, keeping the order and keeping each title
     * with its path.
     */
    void filterTutorials(String search){

        titles.clear();
        paths.clear();
        adapter.notifyDataSetChanged();

        for(int i =0;i < allTitles.size();i++){

            // Matches anywhere in the title, e.g. "time" finds "First Time Users Guide".
            if(allTitles.get(i).toLowerCase().contains(search)){

                titles.add(allTitles.get(i));
                paths.add(allPaths.get(i));

            }
        }

        // The second notify shows the filtered rows after the first one cleared the old rows.
        adapter.notifyDataSetChanged();

    }
}
