/*
 * Picture thumbnail for previews that turns marks off and asks to fill its parent in both
 * directions, using plain ViewGroup layout params set right after the base constructor has run.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Renders a picture thumbnail filling its parent, without marks
 */
public class FillPictureThumbnail extends PictureThumbnail {
    public FillPictureThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }
}
