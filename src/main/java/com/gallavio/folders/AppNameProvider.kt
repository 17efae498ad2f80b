/*
 * Function object that reads the "app_name" string from controller storage on each call.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller

class AppNameProvider : () -> String {
    override fun invoke(): String {
        return Controller.getInstance().storage.getString("app_name")
    }
}
