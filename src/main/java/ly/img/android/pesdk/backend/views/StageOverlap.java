/*
 * Main-thread task that calls resetZoomIfNearOne on the GlGround it holds; onInit posts it for
 * STAGE_OVERLAP.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.pesdk.utils.ThreadUtils;

class StageOverlap extends ThreadUtils.MainThreadTask {
    final GlGround ground;

    StageOverlap(GlGround ground) {
        this.ground = ground;
    }

    @Override
    public void run() {
        ground.resetZoomIfNearOne();
    }
}
