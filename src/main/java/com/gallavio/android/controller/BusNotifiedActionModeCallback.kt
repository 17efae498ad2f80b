/*
 * Posts a bus message when an action mode is created and another when it is destroyed, and leaves
 * menu handling to subclasses, since every callback here returns false.
 */
package com.gallavio.android.controller

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import app.bus.MessageBus
import com.gallavio.util.bus.BusMessage

open class BusNotifiedActionModeCallback : ActionMode.Callback {
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false

    /**
     * Android aborts the action mode when this returns false, so the created message is posted
     * whether or not the mode actually starts.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        MessageBus.getInstance().post(ActionModeCreatedBusMessage)
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        MessageBus.getInstance().post(ActionModeDestroyedBusMessage)
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }


    /**
     * These singleton messages carry no data, so subscribers tell them apart by type.
     */
    object ActionModeCreatedBusMessage : BusMessage()
    object ActionModeDestroyedBusMessage : BusMessage()
}
