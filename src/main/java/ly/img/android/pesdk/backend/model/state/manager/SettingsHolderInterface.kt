/*
 * Gives access to settings instances by class, resets them by class, and exposes the product and
 * its feature checks.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature
import ly.img.android.IMGLYProduct

interface SettingsHolderInterface : IDocumentSettings {
  fun resetSettings(settingsClass: Class<out Settings<*>>)
  fun <StateClass : Settings<*>> getSettings(stateClass: Class<StateClass>): StateClass

  val product: IMGLYProduct
  fun hasFeature(feature: Feature): Boolean
}
