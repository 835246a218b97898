/*
 * Lists labelled links as cards. A tap makes sure the add-ons folder and a cache folder on
 * external storage both exist, then starts a KodiBuildInstaller in theme mode to download that
 * row's link using the two folders. labels and links are read at the same position, while the row
 * count comes from keys.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class LinkAdapter extends RecyclerView.Adapter {


    /**
     * These empty lists are replaced by the constructor's arguments, so the adapter works on the
     * caller's lists.
     */
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<String> links = new ArrayList<>();
    ArrayList<String> keys = new ArrayList<>();
    Context context;

    public LinkAdapter(Context c,ArrayList<String> l,ArrayList<String> li,ArrayList<String> k){

        context = c;
        labels = l;
        keys = k;
        links = li;
    }

    @Override
    public int getItemCount(){

        // The row count follows keys, so labels and links must hold at least that many entries or
        // binding a row throws.
        return keys.size();
    }

    public LinkHolder createHolder(ViewGroup parent,int viewType){

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_layout,parent,false);
        return new LinkHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){

        LinkHolder linkHolder = (LinkHolder) holder;

        bindHolder(linkHolder,position);
    }

    public void bindHolder(LinkHolder l,final int pos){

        l.nameView.setText(labels.get(pos));

        l.card.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // mkdirs also creates any missing parent folders on the way to
                // AppState.kodiAddonsDir.
                File file = new File(AppState.kodiAddonsDir);

                if(!file.exists()){

                    file.mkdirs();
                }


                // The cache folder lies under the external storage root, and the installer gets it
                // as its first folder.
                File cache = new File(Environment.getExternalStorageDirectory() + "/configurator/files/temp/cache/");

                if(!cache.exists()){

                    cache.mkdirs();
                }

                File file2 = new File(AppState.kodiAddonsDir);

                if(!file2.exists()){

                    file2.mkdirs();
                }

                KodiBuildInstaller k = new KodiBuildInstaller(context);

                // themeMode is set before downloadBuild so that this download runs in that mode.
                k.themeMode = true;

                // Passes the link for this row, the cache folder and the add-ons folder, in that
                // order.
                k.downloadBuild(links.get(pos),cache,file2);


            }
        });


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup v,int viewType){

        return createHolder(v,viewType);
    }

    class LinkHolder extends RecyclerView.ViewHolder{

        TextView nameView;
        CardView card;

        LinkHolder(View view){

            super(view);

            nameView = (TextView)view.findViewById(R.id.build_name);
            card = (CardView)view.findViewById(R.id.card);

        }
    }
}
