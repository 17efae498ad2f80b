package com.gallavio.client.controller

/**
 * Deferred action that is always ready.
 */
class DefaultEnabledController(
    controller: Controller
) : DeferredAction(controller, DeferredAction.RunnableAction { controller.notificationController.showJalriNixNotification() }) {

    // Returns true unconditionally, whatever the controller's state.
    override fun isReady(): Boolean = true

}
