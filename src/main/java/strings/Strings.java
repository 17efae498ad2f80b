package strings;

import com.ethiotelecom.androidsync.R;

/**
 * String ids of the photo editor's brush layer: the notice shown when a stroke starts before the
 * painting is ready.
 */
public final class Strings {
    private Strings() {}

    public static final int paintingNotReady = R.string.imgly_painting_not_ready;
}
