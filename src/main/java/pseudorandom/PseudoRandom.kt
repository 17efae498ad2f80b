package pseudorandom

import java.util.Random

/** Something that draws pseudo random values and is reseeded, so that one seed gives one layout. */
interface SeedConsumer {
    fun applySeed(seed: Long)
}

/** Adds this randomizer to the set that the layout reseeds, and returns it. */
fun <T : SeedConsumer> T.registerIn(randomizers: MutableCollection<in T>): T {
    randomizers.add(this)
    return this
}

/** Base of the seeded randomizers. */
abstract class PseudoRandom : SeedConsumer {
    protected var random = Random(0)

    override fun applySeed(seed: Long) {
        random = Random(seed)
    }
}

/** Picks one item of the array that the source gives at each call. */
class RandomFontSource<T>(private val source: () -> Array<T>) : PseudoRandom() {
    fun next(): T = source().let { it[random.nextInt(it.size)] }
}

/** Picks one item of the list that the source gives at each call. */
class PseudoRandomList<T>(private val source: () -> List<T>) : PseudoRandom() {
    fun next(): T = source().let { it[random.nextInt(it.size)] }
}

/** True in trueCount of outOf cases. */
class PseudoRandomBoolean(private val outOf: Int = 2, private val trueCount: Int = 1) : PseudoRandom() {
    fun next(): Boolean = random.nextInt(outOf) < trueCount
}

/** An index below the count that the source gives at each call. */
class IndexRandom(private val count: () -> Int) : PseudoRandom() {
    fun nextIndex(): Int = random.nextInt(count())
}
