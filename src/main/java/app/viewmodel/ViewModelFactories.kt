/*
 * Adapts a supplier lambda to ViewModelProvider.Factory, creating a new instance on every create
 * call.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactories {
    companion object {
        fun <T : ViewModel> viewModelFactory(supplier: () -> T): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
                    val vm = supplier()
                    // The unchecked cast ignores modelClass, so a type mismatch fails only where
                    // the result is used.
                    return vm as VM
                }
            }
        }
    }
}
