// Stands in for the IMG.LY PhotoEditor SDK's per-event binding list (ly.img.android.pesdk.backend.model.state.manager,
// named SmsCodeParser by its caller), which is not served: the objects bound to one event, by thread.
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

class SmsCodeParser(private val event: String) {
    private val synchrony = CopyOnWriteArrayList<ObjectEventBinding>()
    private val mainThread = CopyOnWriteArrayList<ObjectEventBinding>()
    private val workerThread = CopyOnWriteArrayList<ObjectEventBinding>()

    fun addSynchronyBinding(binding: ObjectEventBinding) = synchrony.addIfAbsent(binding)
    fun addMainThreadBinding(binding: ObjectEventBinding) = mainThread.addIfAbsent(binding)
    fun addWorkerThreadBinding(binding: ObjectEventBinding) = workerThread.addIfAbsent(binding)

    fun dispatch(isRevert: Boolean) {
        synchrony.forEach { it.callSynchrony(event, isRevert) }
        mainThread.forEach { it.callMainThread(event, isRevert) }
        workerThread.forEach { it.callWorkerThread(event, isRevert) }
    }
}
