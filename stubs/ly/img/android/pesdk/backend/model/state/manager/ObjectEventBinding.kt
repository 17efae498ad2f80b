// Stands in for the IMG.LY PhotoEditor SDK's ObjectEventBinding (ly.img.android.pesdk.backend.model.state.manager),
// which is not served: binds one object to its call table, runs its calls on the right thread and its init call
// once for the events already raised.
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.model.CallRegistry
import ly.img.android.pesdk.backend.model.EditorContext

class ObjectEventBinding(
    obj: Any,
    private val callTable: CallRegistry,
    private val dispatchedEvents: Set<String>,
    private val stateHandler: StateHandler
) : EditorContext {
    private val ref = WeakReference(obj)
    @Volatile
    private var released = false

    init {
        callTable.getInitCall().call(this, obj, false)
    }

    override fun <T : StateObservable<*>> getStateModel(stateClass: Class<T>): T = stateHandler.getStateModel(stateClass)

    override fun hasEvent(event: String) = dispatchedEvents.contains(event)

    override fun post(delayMillis: Long, obj: Any, action: EditorContext.Action) {
        mainHandler.postDelayed({ if (!released) action.run(this, obj) }, delayMillis)
    }

    fun callSynchrony(event: String, isRevert: Boolean) = call(callTable.getSynchronyCalls()[event], isRevert)

    fun callMainThread(event: String, isRevert: Boolean) {
        val call = callTable.getMainThreadCalls()[event] ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) call(call, isRevert) else mainHandler.post { call(call, isRevert) }
    }

    fun callWorkerThread(event: String, isRevert: Boolean) {
        val call = callTable.getWorkerThreadCalls()[event] ?: return
        worker.execute { call(call, isRevert) }
    }

    private fun call(call: CallRegistry.EventCall?, isRevert: Boolean) {
        val obj = ref.get()
        if (call != null && obj != null && !released) call.call(this, obj, isRevert)
    }

    fun release() {
        released = true
        ref.clear()
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val worker = Executors.newSingleThreadExecutor()
    }
}
