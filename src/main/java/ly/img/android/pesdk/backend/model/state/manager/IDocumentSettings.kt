package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcelable
import kotlin.reflect.KClass

/**
 * Parcelable, so document settings can be written to a Parcel and restored from it.
 */
interface IDocumentSettings: Parcelable {

    /**
     * Returns the state object for the given state class.
     */
    fun <StateClass : StateObservable<*>> getState(stateClass: KClass<StateClass>): StateClass

}
