package ly.img.android.pesdk.backend.text_design.type

import java.util.Locale

/**
 * A simple class to represent a list of words.
 */
class Words : ArrayList<String> {
  constructor() : super()
  constructor(initialCapacity: Int) : super(initialCapacity)
  constructor(c: Collection<String>) : super(c)

  /**
   * init runs once per index, in order from 0 to listCount - 1.
   */
  constructor(listCount: Int, init: (Int) -> String) : super(listCount) {
    for (i in 0..(listCount - 1)) {
      add(init(i))
    }
  }

  fun copyInLowerCase(): Words {
    return Words(this.size, { x -> this[x].lowercase(Locale.getDefault()) });
  }

  fun copyInUpperCase(): Words {
    return Words(this.size, { x -> this[x].uppercase(Locale.getDefault()) });
  }

  /**
   * Count the summarized number of letters in all words.
   */
  fun countNumberOfCharacters(): Int {
    var totalCount = 0
    forEach { subString ->
      totalCount += subString.length
    }
    return totalCount
  }

  /**
   * Return list of lines as joined Strings of words.
   */
  fun joined(numberOfLines: Int = 1): List<String> {
    val result = ArrayList<String>(numberOfLines)
    val totalSize = size
    // numberOfLines must be positive, since zero throws ArithmeticException. The first remainder
    // lines get one extra word, e.g. 7 words over 3 lines gives 3, 2, 2.
    val sizePerLine = totalSize / numberOfLines
    val remainder = totalSize % numberOfLines

    var currentIndex = 0
    // When there are more lines than words, the trailing lines are empty strings.
    for (lineNumber in 0..numberOfLines - 1) {
      val lineSize = sizePerLine + (if (lineNumber < remainder) 1 else 0)
      val lineEnd = (currentIndex + lineSize).coerceAtMost(totalSize)
      var s = ""
      for (j in currentIndex..(lineEnd - 1)) {
        s += if (j == currentIndex) {
          this[j]
        } else " ${this[j]}"
      }
      result.add(s)
      currentIndex = lineEnd
    }
    return result
  }

  fun splitIntoWords(text: String) {
    // Appends to the existing words rather than replacing them. Empty pieces from repeated or edge
    // spaces are dropped.
    addAll(text.split(" ").filterNot { subString -> return@filterNot subString == " " || subString == "" })
  }

  /**
   * Join all words into one String, separated by the given separator.
   */
  fun joined(separator: String): String {
    var result = ""
    forEachIndexed { index, word ->
      result = if (index == 0) word else result + separator + word
    }
    return result
  }
}
