/*
 * Maps selection types to drawable icons: video and favorite get icons, and every other type
 * returns -1.
 */
package com.gallavio.android.controller;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.TypeSelectionViewController;

public class AndroidTypeSelectionViewController extends TypeSelectionViewController{

    @Override
    protected int getTypeId(Type elem) {
        switch (elem) {
            case VIDEO:
                return R.drawable.ic_video;
            case FAVORITE:
                return R.drawable.ic_star;
        }
        return -1;
    }
}
