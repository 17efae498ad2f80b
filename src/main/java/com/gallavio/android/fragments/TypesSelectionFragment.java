/*
 * Shows a plugin's action items as a vertical list. The plugin id comes from the arguments and
 * AndroidTypeSelectionViewController builds the items. TypesAdapter displays them and runs each
 * item's action on tap. Subclasses can override createAdapter or getLabelSource to change the list
 * or its source.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AndroidTypeSelectionViewController;
import com.gallavio.client.controller.ActionItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TypeSelectionViewController;
import com.gallavio.client.source.BaseSource;

import java.util.List;

public class TypesSelectionFragment extends BasicFragment {

    private TypeSelectionViewController typeController;

    private RecyclerView recyclerView;

    /**
     * Created lazily once per fragment instance and reused afterwards.
     */
    private TypeSelectionViewController getTypeController() {
        if (typeController == null) {
            typeController = new AndroidTypeSelectionViewController();
        }
        return typeController;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.layunscrollablelist, container, false);
        recyclerView =
                (RecyclerView) view.findViewById(R.id.unscrollablelist_recyclerview);
        // A vertical LinearLayoutManager built from the container's context.
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        RecyclerView.Adapter adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @NonNull
    protected RecyclerView.Adapter createAdapter() {
        // The items are built once per view creation, and the adapter is not refreshed afterwards.
        List<ActionItem> items = getTypeController().buildItems(getLabelSource());
        return new TypesAdapter(getContext(),items);
    }

    protected BaseSource getLabelSource() {
        // SearchSuggestionFragment.createTypesFragment sets this key.
        int pluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getTaskQueue().getPlugin(pluginId);
    }

    /**
     * A bare holder with no fields of its own.
     */
    static public class TypeViewHolder extends RecyclerView.ViewHolder {

        public TypeViewHolder(View v) {
            super(v);
        }
    }
}
