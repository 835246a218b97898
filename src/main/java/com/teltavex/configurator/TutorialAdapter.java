/*
 * Shows tutorial titles as cards, and a tap asks the system to open the matching path as a URI
 * with ACTION_VIEW, so whichever app handles that link opens it. names and paths are parallel
 * lists that the constructor takes by reference from the caller, and the caller edits them and
 * then notifies the adapter.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TutorialAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by the constructor's lists, so these empty defaults are never shown.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> paths = new ArrayList<>();

    Context context;

    public TutorialAdapter(Context c,ArrayList<String> n,ArrayList<String> p){

        context = c;
        names = n;
        paths = p;
    }

    @Override
    public int getItemCount(){

        // The row count follows paths, so names must hold at least as many entries.
        return paths.size();
    }

    public TutorialHolder createHolder(ViewGroup parent,int viewType){

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_layout,parent,false);
        return new TutorialHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){

        TutorialHolder tutorialHolder = (TutorialHolder) holder;

        bindHolder(tutorialHolder,position);
    }

    public void bindHolder(TutorialHolder holder,final int position){

        holder.nameView.setText(names.get(position));

        holder.card.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // paths is read when the card is tapped, at the position captured when the row was
                // bound, so the link matches whatever list the row was last bound from.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paths.get(position))));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup v,int viewType){

        return createHolder(v,viewType);
    }

    /**
     * Looks up the title view and the card once by id for reuse on every bind.
     */
    class TutorialHolder extends RecyclerView.ViewHolder{

        TextView nameView;
        CardView card;

        TutorialHolder(View view){

            super(view);

            nameView = (TextView)view.findViewById(R.id.tutorial_name);
            card = (CardView)view.findViewById(R.id.card);

        }
    }
}
