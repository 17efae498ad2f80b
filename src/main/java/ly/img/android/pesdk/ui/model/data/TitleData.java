package ly.img.android.pesdk.ui.model.data;

import androidx.annotation.StringRes;

/**
 * The title shown in the editor's title bar while the tool of the same id is open.
 */
public class TitleData {
    private final String id;
    @StringRes
    private final int titleRes;

    public TitleData(String id, @StringRes int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    public String getId() {
        return id;
    }

    @StringRes
    public int getTitleRes() {
        return titleRes;
    }
}
