package ly.img.android.pesdk.ui.activity;

import ly.img.android.IMGLYProduct;

/**
 * Use this Activity to let the user make some Photo Editor actions to an image.<br>
 */
public class PhotoEditorActivity extends EditorActivity {

    /**
     * Fixes the product to PESDK, so readStateHandler uses the product-aware StateHandler
     * constructor.
     */
    @Override
    protected final IMGLYProduct getProduct() {
        return IMGLYProduct.PESDK;
    }
}
