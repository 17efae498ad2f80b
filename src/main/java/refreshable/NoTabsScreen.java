package refreshable;

/**
 * A main-screen widget that keeps the shared tab bar for itself.
 */
public interface NoTabsScreen {
}
