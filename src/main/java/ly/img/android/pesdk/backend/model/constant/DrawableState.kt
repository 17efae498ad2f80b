/*
 * Holds an Android drawable state set as an int array, sends it through a Parcel, and picks from a
 * list of candidates the one that fits a given state. writeToParcel writes the array with
 * writeIntArray, and CREATOR rebuilds it through the Parcel constructor, which reads it back in
 * the same form.
 */
package ly.img.android.pesdk.backend.model.constant

import android.R
import android.os.Parcel
import android.os.Parcelable
import android.util.StateSet

class DrawableState(vararg val stateSet: Int) : Parcelable {
    /**
     * Unboxes the Integer array into the primitive vararg, so an empty array gives an empty state
     * set.
     */
    constructor(array: Array<Int>) : this(*array.toIntArray())

    /**
     * Throws a NullPointerException if the parcel yields a null array at the read position.
     */
    constructor(parcel: Parcel) : this(*parcel.createIntArray()!!)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntArray(stateSet)
    }

    companion object {

        @JvmStatic
        fun match(state: DrawableState, available: Array<DrawableState>): DrawableState? {
            return findBestMatch(state.stateSet, available)
        }

        /**
         * Keeps each candidate that StateSet.stateSetMatches accepts for the given states and
         * returns the last one kept, or null when available is empty or none match. Example: for
         * {pressed}, the candidates [{pressed}, {}] both match, so the empty set is returned.
         */
        fun findBestMatch(state: IntArray, available: Array<DrawableState>): DrawableState? {
            val matchers = available.filter {
                StateSet.stateSetMatches(it.stateSet, state)
            }

            // The last matching state set wins.
            var bestMatch: DrawableState? = null
            for (currentMatcher in matchers) {
                for (currentState in currentMatcher.stateSet) {
                    var stateDoesExistsInList = false
                    for (otherState in state) {
                        if (otherState == currentState) {
                            stateDoesExistsInList = true
                            break
                        }
                    }
                    if (!stateDoesExistsInList) {
                        break
                    }
                }
                bestMatch = currentMatcher
            }
            return bestMatch
        }

        @JvmField
        val stateValues: HashMap<String, Int> = run {
            val container = HashMap<String, Int>()
            R.attr::class.java.fields.forEach {
                if (it.name.startsWith("state_")) {
                    container[it.name] = it.getInt(null)
                }
            }
            container
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<DrawableState> {
            override fun createFromParcel(source: Parcel): DrawableState {
                return DrawableState(source)
            }

            override fun newArray(size: Int): Array<DrawableState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
