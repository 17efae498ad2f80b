/*
 * Debounces search-text changes: each change replaces the pending timer, so the wrapped listener
 * only sees a query that stays unchanged for the whole delay.
 */
package com.gallavio.android.activities.view;

import androidx.appcompat.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedSearchListener implements SearchView.OnQueryTextListener {

    private Timer timer = new Timer();
    private SearchView.OnQueryTextListener listener;

    public DelayedSearchListener(SearchView.OnQueryTextListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String query) {

        // Forwards the query to the wrapped listener after a quiet period of 800 ms
        final Timer newTimer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                listener.onQueryTextChange(query);
                newTimer.cancel();
            }
        };

        // Cancelling the old timer drops its unfired task, so typing "ca" then "cat" within 800 ms
        // forwards only "cat". The task runs on the timer's own thread, not the UI thread.
        timer.cancel();
        timer = newTimer;
        timer.schedule(timerTask, 800);

        return true;
    }
}
