/*
 * Holds one tag's id, translated text and float confidence.
 */
package app.syvebex

data class TagInfo(
  val id: String,
  val translated: String,
  val confidence: Float
)
