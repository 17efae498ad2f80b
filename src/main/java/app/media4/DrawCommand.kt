/*
 * Describes one draw call over a stored vertex range: its primitive mode, its vertex count, and a
 * method that issues it.
 */
package app.media4

interface DrawCommand {
    val mode: Int

    val count: Int

    fun draw()
}
