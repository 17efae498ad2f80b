/*
 * Main-thread task that calls invalidate on the GlGround it holds; GroundEventCalls.onInit posts
 * it.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.pesdk.utils.ThreadUtils;

class Invalidate extends ThreadUtils.MainThreadTask {
    final GlGround ground;

    Invalidate(GlGround ground) {
        this.ground = ground;
    }

    @Override
    public void run() {
        ground.invalidate();
    }
}
