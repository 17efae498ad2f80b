/*
 * Stress-tests the readers-writer gate with eight threads, one writer and seven readers, looping
 * until two seconds pass or an overlap is seen. Shared atomics record the live reader count and
 * whether the writer is inside. Each side reports an overlap when it sees the other inside at the
 * same moment.
 */
package app.folderutil;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ReadersWriterGateTest {

    /** Readers and one writer take turns for two seconds: no reader is ever inside while the writer is. */
    @Test
    public void aWriterNeverRunsWhileAReaderIsInside() throws Exception {
        ReadersWriterGate gate = new ReadersWriterGate();
        AtomicInteger readers = new AtomicInteger();
        AtomicBoolean writing = new AtomicBoolean();
        AtomicInteger overlaps = new AtomicInteger();
        // Shared deadline, two seconds from now, for every thread.
        long end = System.currentTimeMillis() + 2000;
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            // Thread 0 is the only writer; threads 1 to 7 read.
            boolean writer = i == 0;
            threads[i] = new Thread(() -> {
                // All threads stop at the first overlap as well as at the deadline, so a failure
                // ends the run early.
                while (overlaps.get() == 0 && System.currentTimeMillis() < end) {
                    if (writer) {
                        gate.acquireWrite();
                        writing.set(true);
                        // Checked while holding the write side: any live reader at this point
                        // means the gate let both in.
                        if (readers.get() > 0) overlaps.incrementAndGet();
                        writing.set(false);
                        gate.releaseWrite();
                    } else {
                        gate.acquireRead();
                        readers.incrementAndGet();
                        // Checked while holding the read side: a set writing flag means the writer
                        // is inside at the same time.
                        if (writing.get()) overlaps.incrementAndGet();
                        readers.decrementAndGet();
                        gate.releaseRead();
                    }
                }
            });
            threads[i].start();
        }
        // The assert runs only after every thread has finished its loop.
        for (Thread thread : threads) thread.join();
        assertEquals(0, overlaps.get());
    }
}
