// Stands in for the IMG.LY PhotoEditor SDK's stateHandlerResolve delegate (ly.img.android.pesdk.ui.widgets), which
// is not served: a state model of the view's editor, looked up once on first use.
package ly.img.android.pesdk.ui.widgets

import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.views.abstracts.StateView

inline fun <reified T : StateObservable<*>> StateView.stateHandlerResolve(): Lazy<T> =
  lazy { stateHandler.getStateModel(T::class.java) }
