/*
 * Main-thread task that calls invalidateView on the GlGround it holds; onInit posts it for
 * PREVIEW_IS_READY.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.pesdk.utils.ThreadUtils;

class PreviewReady extends ThreadUtils.MainThreadTask {
    final GlGround ground;

    PreviewReady(GlGround ground) {
        this.ground = ground;
    }

    @Override
    public void run() {
        ground.invalidateView();
    }
}
