package com.gallavio.client.source

class LabelTitleFormatter {

  companion object {
    /**
     * Returns the display name of [label]: the part before the first comma for GEOLOCALIZED labels,
     * the tagged form of the name for TAGGED labels, and the name unchanged otherwise.
     */
    fun getDisplayName(label: Label): String = when (label.origin) {
      Labels.Origin.GEOLOCALIZED.toString() -> {
        // A name without a comma is returned whole.
        label.name.split(",").first()
      }
      Labels.Origin.TAGGED.toString() -> {
        label.name.toTaggedTitle()
      }
      else -> {
        label.name
      }
    }

    /**
     * Returns the tagged form of [title] for TAGGED labels, the title unchanged otherwise.
     */
    @JvmStatic
    fun formatTaggedTitle(title: String, origin: String): String = if (origin == Labels.Origin.TAGGED.toString()) {
      title.toTaggedTitle()
    } else {
      title
    }

    fun formatLabelTitle(title: String, origin: String): String = if (origin == Labels.Origin.TAGGED.toString()) {
      title.toTaggedTitle()
    } else {
      title
    }
  }
}

/**
 * Tag names come from the tagger in lower case ("beach"); as a title they start with a capital
 * letter ("Beach").
 */
private fun String.toTaggedTitle(): String = replaceFirstChar { it.titlecase() }
