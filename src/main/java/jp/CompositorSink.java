package jp;

import com.ethiotelecom.androidsync.R;

/**
 * Resource ids of the sprite duration tool, under the names its classes use.
 */
public final class CompositorSink {
    private CompositorSink() {}

    /** Name of the play/pause toggle of the sprite duration tool. */
    public static final int PLAY_PAUSE_LAYOUT = R.string.imgly_p_l_a_y_p_a_u_s_e_l_a_y_o_u_t;
}
