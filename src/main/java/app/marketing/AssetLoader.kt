/*
 * Contract for preloading marketing package assets and fetching one asset as a local file.
 */
package app.marketing

import com.gallavio.marketingpackage.model.MarketingPackages
import java.io.File

interface AssetLoader {

    fun preloadAssets(packages: MarketingPackages)

    fun getAssetFile(uriString: String): File
}
