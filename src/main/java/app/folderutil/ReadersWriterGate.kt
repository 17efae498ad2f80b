package app.folderutil

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Small helper class for multithreaded access to a critical section.
 *
 * Implements thread safe access to some task, that must not run multiple times concurrently, but multiple tasks,
 * that would like to wait in a sane manner for some other task to finish.
 *
 * You can use this class to provide a read lock for tasks that can run concurrently (conditions allowing) and a
 * write lock for tasks that need exclusive access.
 */
class ReadersWriterGate {
    private var isWriting = false
    private var readerCount = 0

    private val writingMonitor = ReentrantLock()
    private val readerCountMonitor = ReentrantLock()

    private val whileWriting = writingMonitor.newCondition()
    private val whileReading = readerCountMonitor.newCondition()

    fun acquireRead() {
        writingMonitor.withLock {
            while (isWriting) {
                // Waiting cannot be interrupted; only releaseWrite ends it.
                whileWriting.awaitUninterruptibly()
            }

            readerCountMonitor.withLock {
                ++readerCount
            }
        }
    }

    fun acquireWrite() {
        writingMonitor.withLock {
            while (isWriting) {
                whileWriting.awaitUninterruptibly()
            }

            // isWriting is set before waiting for readers, so new readers block while readers
            // already inside finish.
            isWriting = true
        }

        readerCountMonitor.withLock {
            while (readerCount > 0) {
                // The writer holds the gate until every counted reader has called releaseRead.
                whileReading.awaitUninterruptibly()
            }
        }
    }

    fun releaseRead() {
        readerCountMonitor.withLock {
            --readerCount

            if (readerCount <= 0) {
                // Wakes a writer waiting for the reader count to reach zero.
                whileReading.signalAll()
            }
        }
    }

    fun releaseWrite() {
        writingMonitor.withLock {
            // Calling this when no write is held does nothing.
            if (isWriting) {
                isWriting = false
                whileWriting.signalAll()
            }
        }
    }

    /**
     * Waits for any writer to finish without registering as a reader, so a writer may start right
     * after this returns.
     */
    fun awaitNotWriting() {
        writingMonitor.withLock {
            while (isWriting) {
                whileWriting.awaitUninterruptibly()
            }
        }
    }
}
