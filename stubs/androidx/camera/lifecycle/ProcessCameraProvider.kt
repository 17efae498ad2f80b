// Stand-in for CameraX (served by Maven Central but not wired in yet); see androidx/camera/core/UseCase.kt. One camera per
// process; binding hands the use cases its feed until they are unbound or the owner is destroyed.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraFeed
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(context: Context) {
    private val feed = CameraFeed(context.applicationContext)
    private val bound = LinkedHashSet<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        for (useCase in useCases) {
            if (useCase != null && bound.add(useCase)) useCase.onBind(feed)
        }
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = unbind(*useCases)
        })
        return object : Camera {}
    }

    fun unbind(vararg useCases: UseCase?) {
        for (useCase in useCases) {
            if (useCase != null && bound.remove(useCase)) useCase.onUnbind()
        }
    }

    fun unbindAll() = unbind(*bound.toTypedArray())

    companion object {
        private var instance: ProcessCameraProvider? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val provider = instance ?: ProcessCameraProvider(context).also { instance = it }
            return Futures.immediateFuture(provider)
        }
    }
}
