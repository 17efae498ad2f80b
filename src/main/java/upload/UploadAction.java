package upload;

import android.view.View;

/**
 * Readies a scrolling list for fast scrolling: its scroll bar stays shown over the items, so
 * long lists are crossed quickly. Runs once per list, when the list is set up.
 */
public class UploadAction implements Runnable {

    private final View list;

    public UploadAction(View list) {
        this.list = list;
    }

    public void execute() {
        run();
    }

    @Override
    public void run() {
        list.setVerticalScrollBarEnabled(true);
        list.setScrollbarFadingEnabled(false);
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }
}
