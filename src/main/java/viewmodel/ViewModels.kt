package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.viewmodel.ViewModelFactories

/**
 * The owner's view model of the given class, built by the supplier when the owner has none yet.
 */
object ViewModels {

    @JvmStatic
    fun <T : ViewModel> get(owner: ViewModelStoreOwner, modelClass: Class<T>, supplier: () -> T): T =
        ViewModelProvider(owner, ViewModelFactories.viewModelFactory(supplier)).get(modelClass)
}
