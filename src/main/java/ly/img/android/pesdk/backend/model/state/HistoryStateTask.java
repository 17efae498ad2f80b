/*
 * Main-thread task that calls onSourceChanged on the HistoryState it was built with.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.utils.ThreadUtils;

class HistoryStateTask extends ThreadUtils.MainThreadTask {
    final HistoryState self;

    HistoryStateTask(HistoryState self) {
        this.self = self;
    }

    @Override
    public void run() {
        self.onSourceChanged();
    }

}
