/*
 * Binds ActionItem entries to icon-and-name rows in a RecyclerView and runs an item's action when
 * its row is tapped. The list is held by reference. Each item's getId value is used as a drawable
 * resource id.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.ActionItem;

import java.util.List;

public class TypesAdapter extends RecyclerView.Adapter {

    private final List<ActionItem> items;

    private final Context context;

    public TypesAdapter(Context context, List<ActionItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * p is the position captured at bind time; an item with a null action does nothing when
     * tapped.
     */
    private void onItemClick(int p, View v) {

        Runnable action = items.get(p).getAction();
        if (action != null) {
            action.run();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int p) {

        ImageView image = (ImageView) holder.itemView.findViewById(R.id.imagetextthumbnail_icon);

        Resources res = context.getResources();
        // getId is resolved as a drawable resource id with no theme.
        Drawable placeholder = ResourcesCompat.getDrawable(res, items.get(p).getId(), null);
        image.setImageDrawable(placeholder);


        TextView text = (TextView) holder.itemView.findViewById(R.id.imagetextthumbnail_name);
        text.setText(items.get(p).getName());


        // The listener is replaced on each bind, so a recycled view runs the action for the
        // position it was last bound to.
        holder.itemView.setOnClickListener((v) -> onItemClick(p, v));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v1 = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vwimagetextthumbnail, parent, false);

        // The holder adds no fields, so views are looked up with findViewById on every bind.
        return new TypesSelectionFragment.TypeViewHolder(v1);
    }
}
