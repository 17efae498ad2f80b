package random

import pseudorandom.PseudoRandom

/** A seeded source of numbers, booleans and list items. */
class SeededRandom : PseudoRandom() {
    fun nextInt(bound: Int): Int = random.nextInt(bound)

    fun nextInt(range: IntRange): Int = range.first + random.nextInt(range.last - range.first + 1)

    fun nextBoolean(): Boolean = random.nextBoolean()

    fun <T> nextItem(items: List<T>): T = items[random.nextInt(items.size)]
}
