/*
 * Sets up a particle background with ten drawable images and a particle radius of 0.06 of the row
 * width.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.decoder.ImageSource
import resources.Drawables

/**
 * With radius 0.06, radiusY = round(60 * size.scale), so the frame height follows the row scale
 * while its width stays 120 of the 1000 units.
 */
class TextDesignParticlesBackgroundTwo : TextDesignParticlesBackground(
    listOf(
        ImageSource.create(Drawables.particlesTwoImage1),
        ImageSource.create(Drawables.particlesTwoImage2),
        ImageSource.create(Drawables.particlesTwoImage3),
        ImageSource.create(Drawables.particlesTwoImage4),
        ImageSource.create(Drawables.particlesTwoImage5),
        ImageSource.create(Drawables.particlesTwoImage6),
        ImageSource.create(Drawables.particlesTwoImage7),
        ImageSource.create(Drawables.particlesTwoImage8),
        ImageSource.create(Drawables.particlesTwoImage9),
        ImageSource.create(Drawables.particlesTwoImage10)
    ),
    relativeParticleRadius = 0.06F
)
