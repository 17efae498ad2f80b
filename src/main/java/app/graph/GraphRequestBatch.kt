package app.graph

import android.os.Handler
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import java.util.AbstractList
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Behaves as a mutable list of requests. get, size, set, add, removeAt and clear go straight to
 * requests, and AbstractList builds the remaining list operations on top of them.
 */
class GraphRequestBatch : AbstractList<GraphRequest> {
    val requests: MutableList<GraphRequest>
    val timeout = 0
    val tag: String? = null
    /**
     * Each instance takes the next value of one shared counter, so ids are distinct within the
     * process: the first batch gets "1", the next "2".
     */
    val batchId = idCounter.incrementAndGet().toString()
    val callbacks: MutableList<Callback> = ArrayList()
    var callbackHandler: Handler? = null

    fun addCallback(callback: Callback) {
        // Registering the same callback again (by equals) is ignored, so it is held only once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    /**
     * Constructor. Creates a batch with the specified elements.
     *
     * @param requests a Collection of the requests to execute in the batch
     */
    constructor(requests: Collection<GraphRequest>) {
        // Copies the given collection, so later changes to the caller's collection do not reach
        // the batch.
        this.requests = ArrayList(requests)
    }

    /**
     * Constructor. Creates a batch with the specified elements.
     *
     * @param requests the requests to execute in the batch
     */
    constructor(vararg requests: GraphRequest) {
        this.requests = mutableListOf(*requests)
    }

    /**
     * Computed on every read, not stored.
     */
    val responses: List<GraphResponse>
       get() = GraphRequest.executeBatchAndWait(this)

    /**
     * A callback that is called when a batch execution has completed.
     */
    interface Callback {
        /**
         * Called when processing of a batch has completed.
         *
         * @param batch        the batch that has completed processing
         */
        fun onBatchCompleted(batch: GraphRequestBatch)
    }

    /**
     * A callback that is called to provide updates on status of a batch execution.
     */
    interface ProgressCallback : Callback {

        /**
         * Called during processing of a batch to provide information on progress.
         *
         * @param batch        the batch being processed
         * @param current      the number of requests completed so far
         * @param max          the total number of requests to be processed
         */
        fun onBatchProgress(batch: GraphRequestBatch, current: Long, max: Long)
    }

    val executionResult: GraphRequestAsyncTask
       get() = GraphRequest.executeBatchAsync(this)



    // region Abstract Overrides
    fun indexOfRequest(element: GraphRequest): Int {
        return super.indexOf(element)
    }

    override fun indexOf(element: GraphRequest): Int {
        return indexOfRequest(element)
    }

    fun lastIndexOfRequest(element: GraphRequest): Int {
        return super.lastIndexOf(element)
    }

    override fun lastIndexOf(element: GraphRequest): Int {
        return lastIndexOfRequest(element)
    }

    fun removeRequestAt(index: Int): GraphRequest {
        return requests.removeAt(index)
    }

    override fun removeAt(index: Int): GraphRequest {
        return removeRequestAt(index)
    }

    fun removeRequest(element: GraphRequest): Boolean {
        // AbstractList finds the element by iterating and removes it through the iterator, which
        // calls the overridden removeAt. Without that override, removal would throw.
        return super.remove(element)
    }

    override fun remove(element: GraphRequest): Boolean {
        return removeRequest(element)
    }

    fun containsRequest(element: GraphRequest): Boolean {
        return super.contains(element)
    }

    override fun contains(element: GraphRequest): Boolean {
        return containsRequest(element)
    }

    override fun get(index: Int): GraphRequest {
        return requests[index]
    }

    override val size: Int
        get () {
            return requests.size
        }


    override fun set(index: Int, element: GraphRequest): GraphRequest {
        return requests.set(index, element)
    }

    override fun add(element: GraphRequest): Boolean {
        return requests.add(element)
    }

    override fun add(index: Int, element: GraphRequest) {
        return requests.add(index, element)
    }

    override fun clear() {
        requests.clear()
    }

    companion object{
        private val idCounter = AtomicInteger()
    }

}
