/*
 * Builds an explicit Intent for the photo editor activity, packing the options, the image URI
 * string and the origin into a Bundle stored under the bundle extra key.
 */
package app.media4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

public class PhotoEditorIntentFactory {
    public static Intent createIntent(Context context, String uri, PhotoEditorOptions options, String origin) {

        Intent intent = new Intent(context, PhotoEditor.class);

        Bundle bundle = new Bundle();
        // Null options are replaced by a default PhotoEditorOptions, so the bundle always carries
        // one.
        if (options == null) {
            options = new PhotoEditorOptions();
        }
        bundle.putParcelable(PhotoEditorIntentFactory.EXTRA_PHOTO_EDITOR_OPTIONS_KEY, options);
        bundle.putString("params_image_uri", uri);
        bundle.putString("params_origin", origin);
        intent.putExtra(PhotoEditorIntentFactory.EXTRA_PHOTO_EDITOR_BUNDLE_KEY, bundle);
        return intent;
    }

    public static final String EXTRA_PHOTO_EDITOR_OPTIONS_KEY = "PhotoEditorOptions";
    public static final String EXTRA_PHOTO_EDITOR_BUNDLE_KEY = "PhotoEditorBundle";
}
