package changes;

/**
 * A screen whose shown item can be changed in place (OpenItemScreen).
 */
public interface ChangeItem {

    /**
     * Changing items in place has no switch of its own in this build, so it is always on.
     */
    static boolean isEnabled() {
        return true;
    }
}
