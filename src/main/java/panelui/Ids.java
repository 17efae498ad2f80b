package panelui;

import com.ethiotelecom.androidsync.R;

/**
 * View ids shared by the photo editor's tool panels.
 */
public final class Ids {
    private Ids() {}

    public static final int optionList = R.id.optionList;
}
