/*
 * Lets a component expose its StateHandler to code that knows only this interface.
 */
package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

interface StateHandlerOwner {
    val stateHandler: StateHandler
}
