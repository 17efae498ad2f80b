/*
 * Lists the three Flashback title modes with their numeric ids; an id with no matching mode
 * resolves to RememberWhen, the default.
 */
package com.gallavio.client.source

/**
 * Title modes of Flashback labels.
 */
enum class FlashbackTitleMode(
  val id: Int,
) {
  RememberWhen(0),
  OnThisDay(1),
  NYearsAgo(2),
  ;

  companion object {
    fun defaultMode() = RememberWhen

    fun fromId(id: Int): FlashbackTitleMode = values().find { it.id == id } ?: defaultMode()
  }
}
