/*
 * Shows a multi-choice list of add-on folders and deletes the checked ones after a confirmation
 * dialog. onViewCreated fills names and paths through loadAddons, binds names to an ArrayAdapter
 * and wires the delete button. The dialog's positive action deletes each checked folder, drops it
 * from both lists and refreshes the list view. names and paths stay parallel because they are
 * filled and trimmed at the same index, so index i of one matches index i of the other.
 */
package com.teltavex.configurator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class RemoveAddonFragment extends Fragment {

    /**
     * Folder names shown in the list, at the same index as their full path in paths.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> paths = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_remove_addon,container,false);


        return view;
    }

    /**
     * Lists the matches afresh each time the page's view is created.
     */
    void loadAddons(){
        names.clear();
        paths.clear();

        File parent = new File(AppState.kodiAddonsDir);

        // listFiles returns null when the folder is missing or can't be read, and the guard below
        // treats that the same as an empty folder.
        File[] list = parent.listFiles();

        if(list != null && list.length > 0){

            for(int i = 0; i < list.length;i++){

                // Keeps only entries whose lower-cased name starts with one of four prefixes, e.g.
                // "Plugin.Video.demo" matches while "skin.demo" does not.
                if(list[i].getName().toLowerCase().startsWith("plugin.audio") || list[i].getName().toLowerCase().startsWith("plugin.video") || list[i].getName().toLowerCase().startsWith("plugin.program") || list[i].getName().toLowerCase().startsWith("repository")){

                    paths.add(list[i].getPath());
                    names.add(list[i].getName());

                }
            }


        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){

        final ListView listView = (ListView)view.findViewById(R.id.listView);

        Button delete = (Button)view.findViewById(R.id.delete);

        loadAddons();

        // The ArrayAdapter is built on the names list itself, so removals from names appear after
        // notifyDataSetChanged.
        final ArrayAdapter adapter = new ArrayAdapter(getActivity(),android.R.layout.simple_list_item_multiple_choice,names);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setAdapter(adapter);

        delete.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // The dialog is shown only while MyApplication reports the app as resumed.
                if(MyApplication.isResumed()) {
                    // confirm before deleting the checked add-ons
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.delete)
                            .content(R.string.content_delete_addon)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                                    // This is the row count before any removal, so the loop starts
                                    // from the last original row.
                                    int cntChoice = listView.getCount();

                                    // The checked positions refer to the rows as they stood before
                                    // this loop removed anything.
                                    SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
                                    boolean deleteFailed = false;

                                    // walk backwards so removals don't shift the positions still to be checked
                                    for (int i = cntChoice - 1; i >= 0; i--) {

                                        // get returns false for any position that was never
                                        // checked.
                                        if (sparseBooleanArray.get(i)) {

                                            try {
                                                // A failed delete keeps its entry and stops the
                                                // success toast.
                                                FileUtils.deleteDirectory(new File(paths.get(i)));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                deleteFailed = true;
                                                // Skipping the removals keeps this row's name and
                                                // path in step with the folder that is still on
                                                // disk.
                                                continue;
                                            }
                                            // Both lists lose the same index so that they stay
                                            // parallel.
                                            names.remove(i);
                                            paths.remove(i);
                                        }
                                    }

                                    adapter.notifyDataSetChanged();

                                    // Example: two rows checked and both deleted give the toast,
                                    // but if either delete throws, deleteFailed stays true and no
                                    // toast appears.
                                    if (sparseBooleanArray.size() > 0 && !deleteFailed)
                                        Toast.makeText(getContext(), "Selected files deleted successfully!", Toast.LENGTH_SHORT).show();
                                    // The removed rows' checks would otherwise pass to the rows that move up.
                                    listView.clearChoices();

                                }
                            })
                            .show();
                }

            }
        });
    }
}
