package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Push and pop transitions of the story SDK's navigation.
 */
public final class AnimRes {
    public static final int pushEnter = R.anim.imp_push_enter;
    public static final int pushExit = R.anim.imp_push_exit;
    public static final int popEnter = R.anim.imp_pop_enter;
    public static final int popExit = R.anim.imp_pop_exit;
}
