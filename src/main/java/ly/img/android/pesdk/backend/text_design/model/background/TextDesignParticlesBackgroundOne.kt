/*
 * Sets up a particle background that picks from ten drawable images and draws its particles larger
 * than the default radius.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import resources.Drawables

/**
 * Radius 0.06 gives radiusX = round(1000 * 0.06) = 60 units, so each frame spans 120 units and
 * loses 12 per side as padding.
 */
class TextDesignParticlesBackgroundOne : TextDesignParticlesBackground(
    listOf(
        ImageSource.create(Drawables.particlesOneImage1),
        ImageSource.create(Drawables.particlesOneImage2),
        ImageSource.create(Drawables.particlesOneImage3),
        ImageSource.create(Drawables.particlesOneImage4),
        ImageSource.create(Drawables.particlesOneImage5),
        ImageSource.create(Drawables.particlesOneImage6),
        ImageSource.create(Drawables.particlesOneImage7),
        ImageSource.create(Drawables.particlesOneImage8),
        ImageSource.create(Drawables.particlesOneImage9),
        ImageSource.create(Drawables.particlesOneImage10)
    ),
    relativeParticleRadius = 0.06F
)
