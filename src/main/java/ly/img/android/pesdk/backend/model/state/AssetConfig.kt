/*
 * Keeps assets grouped by asset class, one ConfigMap per class, and finds them by class and id.
 * Both maps sit behind ValueDelegate properties of ImglySettings, and the asset map starts with a
 * crop aspect group. Callers add assets through addConfigs or putConfigs, which create groups when
 * needed, then read them with findAsset, requireAsset or getConfigMap.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap

open class AssetConfig constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * The crop aspect group starts with FREE_CROP followed by seven fixed ratios, each given as
   * width and height, such as 16 by 9.
   */
  @Suppress("UNCHECKED_CAST")
  private val assetMapsProperty = ValueDelegate(
      HashMap<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>>().apply {
        put(CropAspectAsset::class.java, ConfigMap(CropAspectAsset::class.java).apply {
          add(CropAspectAsset.FREE_CROP)
          add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
          add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
          add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
          add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
          add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
          add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
          add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))
        } as ConfigMap<in AbstractAsset>)
      },
      HashMap::class.java as Class<HashMap<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>>>,
      RevertStrategy.NONE,
      true,
      arrayOf<String>(),
      null,
      null,
      null,
      null,
      null
  )
  private var assetMaps by assetMapsProperty

  /**
   * Starts empty; resolveAsset reads resolvers from it by id.
   */
  @Suppress("UNCHECKED_CAST")
  private val resolverProperty: ValueDelegate<HashMap<String, AssetResolver<*>>> = ValueDelegate(
      HashMap(),
      HashMap::class.java as Class<HashMap<String, AssetResolver<*>>>,
      RevertStrategy.NONE,
      true,
      arrayOf<String>(),
      null,
      null,
      null,
      null,
      null
  )
  private var resolver by resolverProperty

  @Suppress("UNCHECKED_CAST")
  private fun getOrCreateConfigMap(type: Class<out AbstractAsset>): ConfigMap<in AbstractAsset> {
    // Returns the stored group for the class, or creates an empty one and stores it under the
    // class, so later calls share that group.
    return assetMaps[type] ?: (ConfigMap(type) as ConfigMap<in AbstractAsset>).also { assetMaps[type] = it }
  }

  fun addConfigs(vararg configs: AbstractAsset) = putConfigs(false, *configs)

  /**
   * Each asset goes into the group of its configType. The group is looked up again only when the
   * type differs from the previous asset's, so a run of same-typed assets costs one lookup.
   * overrideExisting chooses addOrReplace over add.
   */
  fun putConfigs(overrideExisting: Boolean, vararg configs: AbstractAsset) {
    var lastMap: ConfigMap<in AbstractAsset>? = null
    configs.forEach {
      val configType = it.configType
      if (lastMap == null || configType != lastMap?.type) {
        lastMap = getOrCreateConfigMap(configType)
      }

      if (overrideExisting) {
        lastMap?.addOrReplace(it)
      } else {
        lastMap?.add(it)
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : AbstractAsset> findAsset(type: Class<T>, id: String?): T? {
    // The key is the exact class, and no group is created here; a class with no group, or an id
    // not in it, gives null.
    return (assetMaps[type] as ConfigMap<T>?)?.findById(id)
  }

  fun <T : AbstractAsset> findAssetByKClass(type: KClass<T>, id: String?) = findAsset(type.java, id)

  @Suppress("UNCHECKED_CAST")
  fun <T : AbstractAsset> getConfigMap(type: Class<T>): ConfigMap<T> {
    // Unlike findAsset, this creates and stores an empty group when the class has none, so the
    // result is never null.
    return assetMaps[type] as? ConfigMap<T> ?: ConfigMap(type).also { assetMaps[type] = it as ConfigMap<in AbstractAsset> }
  }

  fun <T : AbstractAsset> getConfigMapByKClass(type: KClass<T>) = getConfigMap(type.java)

  /**
   * Returns null when no resolver is stored under id.
   */
  fun resolveAsset(id: String, data: Map<String, String>): AssetResolver<*>? = resolver[id]?.resolve(data)

  fun <T : AbstractAsset> requireAsset(type: Class<T>, id: String): T {
    // Throws a RuntimeException naming the id and type when findAsset returns null.
    return (findAsset(type, id) ?: throw RuntimeException("No asset found with ID \"$id\" and type \"$type\""))
  }

  /**
   * Always reports no changes.
   */
  override fun hasChanges() = false

  override fun describeContents() = 0

  override fun clone() = super.clone()

  companion object AssetConfigCompanion {
    @JvmField
    val CREATOR = object : Parcelable.Creator<AssetConfig> {
      override fun createFromParcel(parcel: Parcel) = AssetConfig(parcel)
      override fun newArray(size: Int): Array<AssetConfig?> = arrayOfNulls(size)
    }
  }
}
