package com.gallavio.client.controller

/**
 * Deferred action that is always ready.
 */
class DefaultEnabledController(
    controller: Controller
) : DeferredAction(controller, DeferredAction.RunnableAction { controller.appInitializer.enableDefaults() }) {

    // Returns true unconditionally, whatever the controller's state.
    override fun isReady(): Boolean = true

}
