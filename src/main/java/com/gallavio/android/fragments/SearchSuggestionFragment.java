/*
 * Builds the search suggestion screen from three suggestion rows plus two child fragments. The
 * rows cover faces, places and scenes, and all use the plugin whose id is in the arguments. The
 * child fragments, a type list and the plugin's item info fragment, both go into the types
 * container. The rows are created in onCreateView, loaded on each onStart and notified on each
 * onResume, and they free their controllers and cursors in onDetach. Label clicks from every row
 * are forwarded to the connection provider as the selected label.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;

import app.display.BaseScreen;

public class SearchSuggestionFragment extends BasicFragment implements LabelsViewController.LabelClickListener {


    /**
     * Set in onCreateView; the lifecycle methods below assume it is non-null.
     */
    OriginThumbSuggestionRow placesRow;

    FaceOriginThumbSuggestionRow facesRow;

    ScenesOriginThumbSuggestionRow scenesRow;



    private BaseSource getPlugin() {
        // Every call repeats the lookup by the id stored under this argument key.
        int pluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getTaskQueue().getPlugin(pluginId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fra_search_suggestion_gallery, container, false);

        View facesContainer = v.findViewById(R.id.faces_container);
        View placesContainer = v.findViewById(R.id.places_container);
        View scenesContainer = v.findViewById(R.id.scenes_container);

        // withListener(this) routes each row's label clicks to handleLabelClick, and its generic
        // type is inferred from the field.
        facesRow = new FaceOriginThumbSuggestionRow(facesContainer, Labels.Origin.FACE.toString(), getPlugin(), (BaseScreen) getContainerUiScreen()).withListener(this);

        placesRow = new OriginThumbSuggestionRow(placesContainer, Labels.Origin.GEOLOCALIZED.toString(), getPlugin(), (BaseScreen) getContainerUiScreen()).withListener(this);

        scenesRow = new ScenesOriginThumbSuggestionRow(scenesContainer, Labels.Origin.TAGGED.toString(), getPlugin(), (BaseScreen) getContainerUiScreen()).withListener(this);

        Fragment typesFragment = createTypesFragment();
        // The type list is added first into types_container.
        getChildFragmentManager().beginTransaction().add(R.id.types_container, typesFragment).commit();

        // getItemInfo's result is cast to Fragment and added to the same container after the type
        // list.
        Fragment labelsFragment = (Fragment) getPlugin().getItemInfo();
        getChildFragmentManager().beginTransaction().add(R.id.types_container, labelsFragment).commit();
        return v;
    }

    private Fragment createTypesFragment() {
        Bundle b = new Bundle();
        // The plugin id is forwarded under the key that TypesSelectionFragment reads.
        b.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getPlugin().getId());
        Fragment f = new TypesSelectionFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onDetach() {
        // Rows release their controllers and cursors before the superclass detaches.
        placesRow.releaseResources();
        scenesRow.releaseResources();
        facesRow.releaseResources();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        placesRow.notifyDataChanged();
        scenesRow.notifyDataChanged();
        facesRow.notifyDataChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start rebuilds every row's controller and reloads its labels.
        placesRow.load();
        scenesRow.load();
        facesRow.load();
    }

    @Override
    public void handleLabelClick(Label label, boolean isOutSideClick) {
        // The outside-click flag is passed through unchanged.
        Controller.getInstance().getConnectionProvider().setLabelSelected(label, isOutSideClick);
    }

    @Override
    public boolean handleLabelLongClick(Label label) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }
}
