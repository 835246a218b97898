/*
 * Shows one colored card per MenuItem2 in a RecyclerView and reports card taps to a listener.
 * onCreateViewHolder delegates to createMenuViewHolder, which inflates menu_layout and has
 * MenuViewHolder look up the card, label and icon views once per row. onBindViewHolder casts the
 * holder and has bindMenuItem fill those views from the item at that position. The list is kept as
 * passed in, so getItemCount follows its current size.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<MenuItem2> items;
    public OnMenuItemClickListener listener;

    public MenuAdapter(Context context, ArrayList<MenuItem2> items, OnMenuItemClickListener listener){
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public MenuViewHolder createMenuViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_layout, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns MenuViewHolder instances.
        bindMenuItem((MenuViewHolder) holder, position);
    }

    /* Bind Data to Views */
    public void bindMenuItem(MenuViewHolder holder, final int position){
        // Color.parseColor throws IllegalArgumentException for strings it cannot read; a value
        // such as "#FF5722" is accepted.
        holder.cardView.setCardBackgroundColor(Color.parseColor(items.get(position).getColorHex()));
        // The label is parsed as HTML, so markup such as <b> is rendered as styling and not shown
        // as text.
        holder.labelView.setText(Html.fromHtml(items.get(position).getLabel()));
        holder.iconView.setImageResource(items.get(position).getIconRes());
        // A recycled holder gets a new click listener on each bind, so a tap always reports the
        // item that was bound last.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position and Intent are passed on as they are.
                listener.onMenuItemClick(position, items.get(position).getIntent());
            }
        });
    }



    class MenuViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView labelView;
        ImageView iconView;

        MenuViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.menu_card);
            labelView = (TextView) itemView.findViewById(R.id.menu_label);
            iconView = (ImageView) itemView.findViewById(R.id.menu_icon);
        }
    }

    public interface OnMenuItemClickListener{
        void onMenuItemClick(int position, Intent intent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMenuViewHolder(parent, viewType);
    }
}
