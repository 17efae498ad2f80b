package app.view;

/**
 * A screen that hosts source views (the main screen, a filtered source screen). Callers reach the
 * hosted views through the screen's own interface; this type only marks the role.
 */
public interface ViewHost {
}
