/*
 * TvMenuFragment shows a two-column grid of two cards, one to watch TV and one to change the
 * language, and routes taps by position. onCreateView gives the adapter the fragment's own list,
 * and onViewCreated then refills that same list, so the adapter sees the entries without being
 * handed a new list. Watching TV is gated on the "tv_count" preference and on activation. The
 * chosen language is kept in the "lang" preference, and a dialog asks for one when none is stored.
 */
package com.teltavex.configurator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Menu entries are dispatched by position, so the order in which buildMenuItems adds them must
 * match the cases in onMenuItemClick.
 */
public class TvMenuFragment extends Fragment implements MenuAdapter.OnMenuItemClickListener {
    /**
     * Replaced each time the view is created, so it always belongs to the current view.
     */
    MenuAdapter adapter;
    /**
     * The one list instance that every adapter reads; it is cleared and refilled in onViewCreated,
     * never replaced.
     */
    ArrayList<MenuItem2> menuItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configurator_menu,container,false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Two columns, so the two entries share one row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));
        adapter = new MenuAdapter(getActivity(),menuItems,this);
        recyclerView.setAdapter(adapter);
        RelativeLayout activateMessage = (RelativeLayout) view.findViewById(R.id.activate_message);
        Button activateBtn = (Button) view.findViewById(R.id.activate);
        if(MyApplication.isActivated()){
            activateMessage.setVisibility(View.GONE);
        } else {
            activateMessage.setVisibility(View.GONE);
        }

        // The click casts the host to MainActivity, so this fragment works only inside
        // MainActivity.
        activateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showActivationFragment();
            }
        });
        return view;
    }

    /**
     * Appends to the same list instance the adapter was given in onCreateView. Index 0 is the TV
     * entry and index 1 is the language entry.
     */
    void buildMenuItems(){

        MenuItem2 watchTv = new MenuItem2(R.drawable.television,"#607D8B",getString(R.string.watch400),new Intent(getActivity(),MainActivity.class));
        menuItems.add(watchTv);
        MenuItem2 changeLanguage = new MenuItem2(R.drawable.language,"#673AB7",getString(R.string.change_lang),new Intent(getActivity(),MainActivity.class));
        menuItems.add(changeLanguage);
    }

    @Override
    public void onMenuItemClick(int position, Intent intent) {
        switch (position){
            case 0 :
                // Read on every tap, so a change made elsewhere applies to the next tap; an unset
                // count reads as 0.
                int tv_count = Prefs.getInt(getContext(),"tv_count");
                // Trial gate. Once tv_count exceeds 5 (from 6 on) on a non-activated install, a
                // dialog is shown instead of TVActivity. Its callback reopens MainActivity with
                // the "activate" extra set to true.
                if(tv_count>5 && !MyApplication.isActivated()){
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                            .title(R.string.evauation_over)
                            .content(R.string.content_pro_trial)
                            .positiveText(R.string.activate)
                            .negativeText(R.string.cancel)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    // Opens a new MainActivity rather than calling
                                    // showActivationFragment here; that activity's onCreate sees
                                    // the extra and starts ActivationActivity.
                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                    intent.putExtra("activate",true);
                                    startActivity(intent);
                                }
                            })
                            .show();


                } else {
                    // Reached when the device is activated, or when the count is 5 or less, e.g. 0
                    // on a fresh install.
                    startActivity(new Intent(getActivity(),TVActivity.class));
                }
                break;
            case 1:
                // The same dialog that onViewCreated opens when "lang" is unset.
                showLanguageDialog();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment outlives its view, so a recreated view starts from an empty list
        menuItems.clear();
        buildMenuItems();
        // A stored "lang" of "na", in any case, prompts for a language when the view is first
        // created.
        if ((Prefs.getString(getContext(), "lang")).equalsIgnoreCase("na")) {
            showLanguageDialog();
        }
    }
    void showLanguageDialog(){
        // The names double as the stored values. Renaming an entry leaves installs that stored the
        // old name with no item preselected, since checked then stays -1.
        final String[] languages = new String[]{"English", "French", "Spanish", "Italian", "German", "Portuguese"};
        // Stays -1 when the stored value matches none of the names. The match ignores case and the
        // names are distinct, so at most one index is set.
        int checked = -1;
        for (int counter = 0; counter < languages.length; counter++) {
            if ((Prefs.getString(getContext(), "lang")).equalsIgnoreCase(languages[counter])) {
                checked = counter;
            }
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title("Select language").items(languages).itemsCallbackSingleChoice(checked, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // Stores the name exactly as listed, so the case-insensitive lookups above find it
                // again.
                Prefs.putString(getContext(), "lang", text.toString());
                return true;
            }
        })
                .positiveText(R.string.choose)
                .show();
    }
}
