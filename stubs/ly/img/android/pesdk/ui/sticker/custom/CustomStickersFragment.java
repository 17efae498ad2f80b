package ly.img.android.pesdk.ui.sticker.custom;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the CustomStickersFragment of the IMG.LY PhotoEditor SDK, which is not served: the base of the
 * fragments that a custom sticker category (CustomStickerCategoryItem) shows in place of the sticker list.
 */
public abstract class CustomStickersFragment extends Fragment {
}
