/*
 * Routes state change events to the objects registered with a state handler. When an object is
 * added, a call table for its class is built from the generated accessors of that class and its
 * superclasses, and then cached per class. An ObjectEventBinding for the object is attached to one
 * SmsCodeParser per event name it handles, split into synchrony, main thread and worker thread
 * bindings. onChanged records the event name in a set shared with every binding and then
 * dispatches that event, while onRemoved releases the object's binding. A fair lock guards the
 * bindings and the dispatched set, and read-write locks guard the event and class caches.
 */
package ly.img.android.pesdk.backend.model.state.manager

import androidx.annotation.Keep
import generated.EventAccessorRegistry
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import ly.img.android.pesdk.backend.model.EditorContext
import ly.img.android.pesdk.backend.model.CallRegistry as EventAccessorInterface

class ImglyEventDispatcher
@Keep
constructor(private val stateHandler: StateHandler) : StateListener {

    // Fair lock, so waiting threads acquire it in arrival order; it guards objectBindings and
    // dispatchedEvents.
    private var lock = ReentrantLock(true)

    // Names of every event passed to onChanged; this same set instance is handed to each
    // ObjectEventBinding, so all bindings see later additions.
    private val dispatchedEvents = HashSet<String>()
    private val eventsByName = HashMap<String, SmsCodeParser>()
    private val eventsLock = ReentrantReadWriteLock()

    // Weak keys, so a bound object that becomes unreachable loses its entry even without
    // onRemoved.
    private val objectBindings = WeakHashMap<Any, ObjectEventBinding>()

    // Merged call table for one class: three maps keyed by event name, one per target thread, plus
    // a single init call.
    class EventCallTable(instanceClass: Class<*>): EventAccessorInterface {


        private val synchronyCalls = HashMap<String, EventAccessorInterface.EventCall>()
        private val mainThreadCalls = HashMap<String, EventAccessorInterface.EventCall>()
        private val workerThreadCalls = HashMap<String, EventAccessorInterface.EventCall>()
        override fun getMainThreadCalls() = mainThreadCalls
        override fun getSynchronyCalls() = synchronyCalls
        override fun getWorkerThreadCalls() = workerThreadCalls
        // Always assigned in init, either from the nearest accessor or as a no-op, so getInitCall
        // never reads an uninitialized value.
        private lateinit var initCall: EventAccessorInterface.EventCall
        override fun getInitCall(): EventAccessorInterface.EventCall {
            return initCall
        }

        fun setInitCall(
            initCall: EventAccessorInterface.EventCall
        ) {
            this.initCall = initCall
        }

        init {
            // Walks up from the given class; calls declared closer to it take precedence over inherited ones.
            var clazz: Class<*> = instanceClass
            var hasCalls = false
            // The walk stops at the root type, matched by simple name. For example, if C extends B
            // extends A, and B and A both map event x, the table keeps B's x call and B's init
            // call.
            while (clazz.simpleName != "Object" && clazz.simpleName != "Any") {
                val current = eventAccessors[clazz]
                if (current != null) {
                    if (!hasCalls) {
                        this.setInitCall(current.getInitCall())
                        hasCalls = true
                    }

                    current.getSynchronyCalls().forEach {
                        if (this.synchronyCalls[it.key] == null) {
                            this.synchronyCalls[it.key] = it.value
                        }
                    }
                    current.getMainThreadCalls().forEach {
                        if (this.mainThreadCalls[it.key] == null) {
                            this.mainThreadCalls[it.key] = it.value
                        }
                    }
                    current.getWorkerThreadCalls().forEach {
                        if (this.workerThreadCalls[it.key] == null) {
                            this.workerThreadCalls[it.key] = it.value
                        }
                    }
                }
                clazz = clazz.superclass
            }

            // A class with no generated accessor anywhere in its hierarchy gets a no-op init call.
            if (!hasCalls) {
                setInitCall(object : EventAccessorInterface.EventCall {
                    override fun call(caller: EditorContext, rawObject: Any, isRevert: Boolean) = Unit
                })
            }
        }

    }

    override fun onAdded(obj: Any) {
        // Built outside the lock, because the table depends only on the class and is shared
        // through the static cache.
        val callTable = getOrCreateClassCalls(obj.javaClass)

        lock.withLock {
            // An object that is already bound is left unchanged, so a duplicate onAdded creates no
            // second binding.
            objectBindings[obj] ?: let {
                val bindObject = ObjectEventBinding(obj, callTable, dispatchedEvents, stateHandler)
                callTable.getSynchronyCalls().keys.forEach {
                    getOrCreateEvent(it).addSynchronyBinding(bindObject)
                }

                callTable.getMainThreadCalls().keys.forEach {
                    getOrCreateEvent(it).addMainThreadBinding(bindObject)
                }

                callTable.getWorkerThreadCalls().keys.forEach {
                    getOrCreateEvent(it).addWorkerThreadBinding(bindObject)
                }

                objectBindings[obj] = bindObject

                bindObject
            }
        }

    }

    override fun onChanged(event: String, isRevert: Boolean) {
        lock.withLock {
            // The event is recorded under the same lock that guards the bindings, before dispatch
            // begins.
            dispatchedEvents.add(event)
        }

        // The per-event entry is created on demand, so an event that no object handles still gets
        // an entry before it is dispatched.
        getOrCreateEvent(event).dispatch(isRevert)
    }

    override fun onRemoved(obj: Any) {
        lock.withLock {
            // Objects that were never added are ignored; a binding that is found is released after
            // it leaves the map.
            objectBindings.remove(obj)?.release()
        }
    }

    // Looks up under the read lock first and only takes the write lock to create a missing entry.
    private fun getOrCreateEvent(event: String): SmsCodeParser {
        return eventsLock.read {
            eventsByName[event]
        } ?: eventsLock.write {
            eventsByName.getOrPut(event) { SmsCodeParser(event) }
        }
    }

    // Same read-then-write pattern as getOrCreateEvent, applied to the class cache that every
    // dispatcher instance shares.
    private fun getOrCreateClassCalls(instanceClass: Class<*>): EventCallTable {
        return classMapLock.read {
            classCallsCache[instanceClass]
        } ?: classMapLock.write {
            classCallsCache.getOrPut(instanceClass) { EventCallTable(instanceClass) }
        }
    }

    companion object {
        private val classMapLock = ReentrantReadWriteLock()
        private var classCallsCache = HashMap<Class<*>, EventCallTable>()
        /**
         * Loaded once when the companion initializes; if the generated registry class is missing,
         * the NoClassDefFoundError is turned into the SDK setup error.
         */
        private var eventAccessors: HashMap<Class<*>, EventAccessorInterface> =
            try {
                EventAccessorRegistry.eventAccessors as HashMap<Class<*>, EventAccessorInterface>
            } catch (ncdfe: NoClassDefFoundError) {
                throw buildSdkError()
            }

        private fun buildSdkError(): RuntimeException {
            return RuntimeException(
                "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n\u2502 Unable to find autogenerated SDK classes!                             \u2502 \n\u2502 This might be due to some Gradle mis-configuration.                   \u2502\n\u2502 Please follow our Getting Started guide to properly setup the SDK.    \u2502\n\u2502 If this issue persists,                                               \u2502\n\u2502 please contact Support with information about your project structure. \u2502\n\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518"
            )
        }

        /**
         * Hands the settings holder to the generated registry, with the same conversion of a
         * missing class into the setup error.
         */
        @JvmStatic
        fun registerSettingsHolder(settingsHolder: SettingsHolderInterface) {
            try {
                EventAccessorRegistry.initSettingsHolder(settingsHolder)
            } catch (ncdfe: NoClassDefFoundError) {
                throw buildSdkError()
            }
        }

    }
}
