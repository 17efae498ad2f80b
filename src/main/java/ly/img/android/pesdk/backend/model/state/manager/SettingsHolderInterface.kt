package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature
import ly.img.android.IMGLYProduct

/**
 * Holds settings by class and answers feature checks for product.
 */
interface SettingsHolderInterface : IDocumentSettings {
  fun addSettings(settingsClass: Class<out Settings<*>>)
  fun <StateClass : Settings<*>> getState(stateClass: Class<StateClass>): StateClass

  val product: IMGLYProduct
  fun hasFeature(feature: Feature): Boolean
}
