package widget;

/**
 * A widget that may handle the back button before its host does.
 */
public interface BackPressHandler {

    /** Returns true when the back press was handled. */
    boolean onBackPressed();
}
