/*
 * Sets up a particle background over ten drawable images that keeps the default radius and
 * particle count.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import resources.Drawables

/**
 * The default radius 0.04 gives radiusX = 40 units, an 80-unit frame with 8 units of padding per
 * side, and at most 50 particles.
 */
class TextDesignParticlesBackgroundThree : TextDesignParticlesBackground(
    listOf(
        ImageSource.create(Drawables.particlesThreeImage1),
        ImageSource.create(Drawables.particlesThreeImage2),
        ImageSource.create(Drawables.particlesThreeImage3),
        ImageSource.create(Drawables.particlesThreeImage4),
        ImageSource.create(Drawables.particlesThreeImage5),
        ImageSource.create(Drawables.particlesThreeImage6),
        ImageSource.create(Drawables.particlesThreeImage7),
        ImageSource.create(Drawables.particlesThreeImage8),
        ImageSource.create(Drawables.particlesThreeImage9),
        ImageSource.create(Drawables.particlesThreeImage10)
    )
)
