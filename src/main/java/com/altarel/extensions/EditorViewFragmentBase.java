package com.altarel.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import app.resources.ResourceIds;

import photo.editor.plugin.PhotoEditorCallback;

/**
 * Base class for the effect fragments of the editor. While attached, {@link #editor} refers to the
 * {@link PhotoEditor} activity the fragment is attached to.
 */
public class EditorViewFragmentBase extends Fragment {
    protected PhotoEditorCallback editor;

    protected void updateControlVisibility(View view) {
        // turn off any controls we're not using
        view.findViewById(ResourceIds.firstHiddenControl).setVisibility(View.GONE);
        view.findViewById(ResourceIds.secondHiddenControl).setVisibility(View.GONE);
        view.findViewById(ResourceIds.visibleControl).setVisibility(View.VISIBLE);
        view.findViewById(ResourceIds.thirdHiddenControl).setVisibility(View.GONE);
    }

    /**
     * Called to notify the fragment of a new display bitmap. Does nothing by default.
     */
    public void notifyImageReady(Bitmap displayBitmap, boolean useOrigImage) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a PhotoEditor; any other context throws ClassCastException
        // here, before anything else reads editor.
        editor = (PhotoEditor) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching; editor is
        // null outside attach.
        editor = null;
    }
}
