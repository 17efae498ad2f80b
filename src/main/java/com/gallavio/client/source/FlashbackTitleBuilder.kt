/*
 * Produces localized titles for Flashback labels of two label types through one path: a mode is
 * chosen from the label's id, then buildTitleText turns that mode into a string resource. Only the
 * N-years mode reads the label's range start, which it compares with the injected clock to count
 * years. Missing ids, dates or quantity strings fall back to the remember-when text.
 */
package com.gallavio.client.source

import com.gallavio.label.model.Label as ModelLabel
import app.localization.MessageResolver
import org.joda.time.DateTime
import org.joda.time.Period

/**
 * Builds titles of Flashback labels. The title mode is picked from the label id:
 * "Remember when", "On this day" or "n year(s) ago".
 */
class FlashbackTitleBuilder(
  private val localization: MessageResolver,
  private val currentTimeSupplier: () -> Long = { System.currentTimeMillis() }
) {

  // Returns an empty string when the model label has no range or no start.
  fun formatRangeStart(label: ModelLabel): String = label.range?.start?.let { format ->
    localization.formatDate(format)
  } ?: ""

  fun buildTitle(label: Label): String {
    val mode = pickTitleMode(label)
    return buildTitleWithMode(label, mode)
  }

  // The year count is passed as a lambda, so the range start is read only when the mode is
  // NYearsAgo.
  fun buildTitleWithMode(label: Label, mode: FlashbackTitleMode) = buildTitleText(mode) {
    label.getYearsSinceRangeStart()
  }

  fun buildModelTitle(label: ModelLabel): String {
    val mode = pickModelTitleMode(label)
    return buildModelTitleWithMode(label, mode)
  }

  fun buildModelTitleWithMode(label: ModelLabel, mode: FlashbackTitleMode) = buildTitleText(mode) {
    label.getYearsSinceModelRangeStart()
  }

  private fun buildTitleText(
    titleMode: FlashbackTitleMode,
    yearsToNowSupplier: () -> Int?
  ): String = when (titleMode) {
    FlashbackTitleMode.RememberWhen -> localization.getString("highlight_flashback_title_remember_when")

    FlashbackTitleMode.OnThisDay -> localization.getString("highlight_flashback_title_on_this_day")

    // Counts of zero or less are shown as one: a start five months ago gives 0 years and so a
    // one-year title.
    FlashbackTitleMode.NYearsAgo ->
      yearsToNowSupplier()?.let { yearsToNowNumber ->
        localization.getQuantityString(
          "highlight_flashback_title_n_years_ago",
          if (yearsToNowNumber > 0) yearsToNowNumber else 1,
        ) ?: localization.getString("highlight_flashback_title_remember_when")
      } ?: localization.getString("highlight_flashback_title_remember_when")
  }

  private fun Label.getRangeStart() = this.range?.first

  private fun ModelLabel.getModelRangeStart() = this.range?.start?.let { start -> DateTime(start) }

  private fun pickTitleMode(label: Label): FlashbackTitleMode {
    return pickTitleModeFromId { label.guid.toLong() }
  }

  private fun pickModelTitleMode(label: ModelLabel): FlashbackTitleMode {
    return pickTitleModeFromId { label.labelid }
  }

  private fun pickTitleModeFromId(labelIdSupplier: () -> Long): FlashbackTitleMode {
    // Any failure while reading or converting the id falls back to the default mode.
    return try {
      val labelId = labelIdSupplier()
      // The id modulo the three modes picks one: id 7 gives 7 % 3 = 1, OnThisDay, while a negative
      // id such as -4 gives -1, which fromId maps to the default.
      return FlashbackTitleMode.fromId((labelId % FlashbackTitleMode.values().size).toInt())
    } catch (t: Throwable) {
      FlashbackTitleMode.defaultMode()
    }
  }

  // Rounds to the nearest year by months: 2 years 7 months gives 3, and 2 years 6 months gives 2.
  private fun DateTime.getYearsSince() = Period(this, DateTime(currentTimeSupplier()))
    .let { period -> if (period.months > 6) period.years + 1 else period.years }

  private fun Label.getYearsSinceRangeStart(): Int? = getRangeStart()?.getYearsSince()

  private fun ModelLabel.getYearsSinceModelRangeStart(): Int? = getModelRangeStart()?.getYearsSince()
}
