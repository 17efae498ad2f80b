/*
 * Main-thread task that calls updateVideoParts on the VideoCompositionSettings it was constructed
 * with.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.utils.ThreadUtils;

class VideoCompositionSettingsTask extends ThreadUtils.MainThreadTask {
    final VideoCompositionSettings self;

    VideoCompositionSettingsTask(VideoCompositionSettings self) {
        this.self = self;
    }

    @Override
    public void run() {
        self.updateVideoParts();
    }
}
