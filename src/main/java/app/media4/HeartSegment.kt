/*
 * Draws six tinted hearts centered on the origin and then one pulsing heart, all from a single
 * quad mesh. The six hearts share the inverted texture and are filtered by isStarted against their
 * delay. The final heart uses the plain texture and is drawn last, so it sits on top. Every
 * keyframe keeps position and rotation at zero, so only the scale argument varies.
 */
package app.media4

import android.graphics.PointF

class HeartSegment(
    shaderProgram: TexturedConfettiProgram,
    private val textureWhiteHearth: Int,
    private val textureWhiteHearthInverted: Int
): Effect<TexturedConfettiProgram, QuadVertexDef>(
    shaderProgram
) {
    override val mesh: MeshBatch<QuadVertexDef>

    private val hearts: List<FlashScene.Puff>
    private val finalHeart: FlashScene.Puff

    init {
        val meshBuilder = MeshBuilder(QuadVertexDef())
        val quad: VertexShape<QuadVertexDef> = RotatedRectShape(-1f, -1.0f, 2f, 2f, 0.0f, -1.5f, 2.5f)
        meshBuilder.addShape(quad)
        mesh = meshBuilder.build()

        val heartColors = listOf<Int>(
            0xed456a or 0xFF000000.toInt(),
            0xfaa4b8 or 0xFF000000.toInt(),
            0xfdd2dd or 0xFF000000.toInt(),
            0xFFFFFFFF.toInt(),
            0xfdd2dd or 0xFF000000.toInt(),
            0xfaa4b8 or 0xFF000000.toInt()
        )

        // Colors are taken from the palette in reverse order, so the last and largest heart, which
        // is drawn over the others, gets heartColors[0].
        this.hearts = listOf(
            createHeart(delay = 0.0f, color = heartColors[5], finalFallScale = 7.3f, scale1 = 2.0f, scale2 = 3.0f, scale3 = 1.5f),
            createHeart(delay = 0.01f, color = heartColors[4], finalFallScale = 7.4f, scale1 = 2.5f, scale2 = 3.5f, scale3 = 2.0f),
            createHeart(delay = 0.02f, color = heartColors[3], finalFallScale = 7.5f, scale1 = 3.0f, scale2 = 4.0f, scale3 = 2.5f),
            createHeart(delay = 0.03f, color = heartColors[2], finalFallScale = 7.6f, scale1 = 3.5f, scale2 = 4.5f, scale3 = 3.0f),
            createHeart(delay = 0.04f, color = heartColors[1], finalFallScale = 7.8f, scale1 = 4.1f, scale2 = 5.0f, scale3 = 3.5f),
            createHeart(delay = 0.05f, color = heartColors[0], finalFallScale = 8.0f, scale1 = 4.5f, scale2 = 6.0f, scale3 = 4.0f)
        )

        // The scale runs 0, 2, 1.8, 2, 1.6, 2, 2.2, 0, so the heart grows in, dips twice, swells
        // to 2.2 and shrinks to nothing at 1.00.
        this.finalHeart = FlashScene.Puff(
            index = 0, startTime = 0f, color = 0xff0027 or 0xFF000000.toInt(), cx = 0f, cy = 0f,
            animation = listOf(
                AnimationWaypoint(0.00f, PointF(0f, 0f), 0f, 0f),
                AnimationWaypoint(0.15f, PointF(0f, 0f), 2f, 0f),
                AnimationWaypoint(0.25f, PointF(0f, 0f), 1.8f, 0f),
                AnimationWaypoint(0.35f, PointF(0f, 0f), 2f, 0f),
                AnimationWaypoint(0.43f, PointF(0f, 0f), 1.6f, 0f),
                AnimationWaypoint(0.50f, PointF(0f, 0f), 2f, 0f),
                AnimationWaypoint(0.7f, PointF(0f, 0f), 2.2f, 0f),
                AnimationWaypoint(1.00f, PointF(0f, 0f), 0f, 0f)
            )
        )
    }

    override fun onDraw(transitionTime: Float) {
        shaderProgram.bindTexture(textureWhiteHearthInverted)
        // Hearts are drawn in list order, so later hearts cover earlier ones.
        val activeHearts = hearts.filter { it.isStarted(transitionTime) }
        for (heartEffect in activeHearts) {
            val matrix = heartEffect.computeMatrix(matrix, transitionTime, true)
            shaderProgram.setMatrix(matrix)
            shaderProgram.setColor(heartEffect.color)
            mesh.drawAll()
        }

        // The texture has to be rebound here because the loop left the inverted texture bound.
        shaderProgram.bindTexture(textureWhiteHearth)
        val matrix = finalHeart.computeMatrix(matrix, transitionTime, true)
        shaderProgram.setMatrix(matrix)
        shaderProgram.setColor(finalHeart.color)
        mesh.drawAll()
    }

    companion object {
        private fun createHeart(delay: Float, color: Int, finalFallScale: Float, scale1: Float, scale2: Float, scale3: Float): FlashScene.Puff {
            val waypoints = buildWaypoints(delay, finalFallScale, scale1, scale2, scale3)

            return FlashScene.Puff(index = 0, startTime = delay, color = color,
                cx = 0f, cy = 0f, animation = waypoints)
        }

        private fun buildWaypoints(
            staggerDelay: Float,
            finalFallScale: Float,
            scale1: Float,
            scale2: Float,
            scale3: Float
        ): List<AnimationWaypoint> {
            val basePos = PointF(0f, 0f)
            return ArrayList<AnimationWaypoint>().apply {
                // For the first heart (delay 0, finalFallScale 7.3), the scale holds at 7.3 at
                // time 0, shrinks to 2.0 at 0.15, grows to 3.0 at 0.30, eases to 1.5 at 0.6 and
                // returns to 7.3 at 1.00.
                add(AnimationWaypoint(0.00f, basePos, finalFallScale, 0f))
                add(AnimationWaypoint(staggerDelay, basePos, finalFallScale, 0f))

                // The 0.6 + staggerDelay keyframe stays before 1.00 only while staggerDelay is
                // below 0.4; the largest delay used here is 0.05.
                add(AnimationWaypoint(0.15f + staggerDelay, basePos, scale1, 0.0f))
                add(AnimationWaypoint(0.30f + staggerDelay, PointF(0f, 0f), scale2, 0.0f))
                add(AnimationWaypoint(0.6f + staggerDelay, PointF(0f, 0f), scale3, 0.0f))
                add(AnimationWaypoint(1.00f, basePos, finalFallScale, 0f))
            }
        }
    }
}
