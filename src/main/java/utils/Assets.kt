package utils

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig

/** The asset of that type and id; throws when it is not configured. */
fun <T : AbstractAsset> AssetConfig.getAssetById(type: KClass<T>, id: String): T = requireAsset(type.java, id)
