/*
 * Fills a RecyclerView with one card per entry of a Channel list. onCreateViewHolder inflates
 * channel_layout through createHolder, and onBindViewHolder passes each position to bindHolder.
 * bindHolder sets the name text, loads the image twice with Glide (once into the card and once as
 * a bitmap that colours the name bar) and wires the card tap to the shared menu listener. The
 * constructor keeps the caller's list reference, so the caller's changes appear once it calls a
 * notify method.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter {


    ArrayList<Channel> channels;
    Context context;
    /**
     * On a card tap it is called with the row position and null as the second argument, and its
     * type comes from MenuAdapter.
     */
    public MenuAdapter.OnMenuItemClickListener listener;

    public ChannelAdapter(Context c,ArrayList<Channel> chans,MenuAdapter.OnMenuItemClickListener l){

        context = c;
        channels = chans;
        listener = l;

    }

    @Override
    public int getItemCount(){

        return channels.size();
    }

    public ChannelHolder createHolder(ViewGroup parent,int viewType){

        // Inflates with attachToRoot false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_layout,parent,false);
        return new ChannelHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){

        // The cast holds because onCreateViewHolder only ever creates ChannelHolder instances.
        ChannelHolder channelHolder = (ChannelHolder) holder;

        bindHolder(channelHolder,position);
    }

    public void bindHolder(final ChannelHolder channelHolder, final int pos){

        // With the uploader's username the name gets a second line, e.g. name "news" and username
        // "sam" give "NEWS\n Up: sam". Otherwise only the upper-cased name is shown.
        if(channels.get(pos).getUsername() != null) {

            channelHolder.nameView.setText(channels.get(pos).getName().toUpperCase()+"\n Up: "+ channels.get(pos).getUsername());
        }

        else{channelHolder.nameView.setText(channels.get(pos).getName().toUpperCase()); }

        // This first load puts the picture straight into the card's ImageView.
        Glide.with(context).load(channels.get(pos).getImageUrl()).into(channelHolder.imageView);

        // The holder may show another row by the time the bitmap arrives; only its own row is
        // coloured.
        Glide.with(context).load(channels.get(pos).getImageUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                // colour the name bar from the image's palette, black as fallback
                int swatch = Palette.from(resource).generate().getDominantColor(0xff000000);
                if (channelHolder.getAdapterPosition() == pos) channelHolder.nameView.setBackgroundColor(swatch);
            }
        });

        channelHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


               // Reports the position captured when this row was bound, and a rebind after the
               // list changes sets a fresh one.
               listener.onMenuItemClick(pos,null);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup v,int viewType){

        return createHolder(v,viewType);
    }

    /**
     * Looks up the name text, image and card views once by id, so each bind can reuse them.
     */
    class ChannelHolder extends RecyclerView.ViewHolder{

        TextView nameView;
        ImageView imageView;
        CardView cardView;

        ChannelHolder(View view){

            super(view);

            nameView = (TextView)view.findViewById(R.id.channel_name);
            imageView = (ImageView)view.findViewById(R.id.channel_image);
            cardView = (CardView)view.findViewById(R.id.channel_card);
        }
    }
}
