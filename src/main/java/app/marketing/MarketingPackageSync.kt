/*
 * Facade over the repository and asset loader. updateFromRemote preloads the assets of the fetched
 * packages, even when the result is the empty fallback, while getPackages returns stored data
 * without preloading.
 */
package app.marketing

import com.gallavio.marketingpackage.model.MarketingPackages
import io.reactivex.rxjava3.core.Single
import java.io.File

class MarketingPackageSync(
    private val repository: MarketingPackageRepository,
    private val assetLoader: AssetLoader,
) {

    fun loadAssetFile(uriString: String): File {
        return assetLoader.getAssetFile(uriString)
    }

    fun getPackages(): Single<MarketingPackages> = repository.getPackages()

    fun updateFromRemote(): Single<MarketingPackages> {
        return repository
            .updateFromRemote()
            .doOnSuccess { assetLoader.preloadAssets(it) }
    }

}
