/*
 * Holds the shared state of a runnable data transfer: target URLs, request headers, timeout, byte
 * counts, timing and a state code read by isCancelled and isCompleted. Subclasses supply run.
 * startTransfer stamps the start time and notifies the attached Transfer. Byte counts come from
 * that Transfer when one is attached, otherwise from the local field.
 */
package app.media4;

import android.os.SystemClock;

import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.URL;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for a runnable task that transfers data for a {@link Transfer}.
 */
public abstract class TransferTask implements Runnable {

    protected int priority = 1;
    protected TransferListener listener = null;
    protected int timeoutMillis;
    protected int responseCode;
    protected long baseBytes;
    protected long bytesDone;
    protected long totalTime = 0;
    // -1: unspecified, 2: complete, 5: cancelled
    protected int state = -1;
    protected String label;
    protected URL url;
    protected URL altUrl;
    protected HashMap<String, String> requestHeaders;
    protected long startRealtime;
    protected long lastTime;
    protected float speed;
    protected String name;
    protected Transfer transfer;

    /**
     * Every task starts with the minimum timeout of five seconds.
     */
    protected TransferTask() {
        setTimeout(5);
    }

    protected String formatMessage(String message) {
        // A null name prints as "null" in the prefix.
        return getName() + ": " + message;
    }

    /**
     * setState can later overwrite this value, after which isCancelled reports false.
     */
    public void cancel() {
        this.state = 5;
    }

    public boolean isCancelled() {
        return this.state == 5;
    }

    public boolean isCompleted() {
        return this.state == 2;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Also forwards the count to the attached transfer as its start offset, through
     * setStartOffsetIfUnset.
     */
    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;

        if (this.transfer != null) {
            this.transfer.setStartOffsetIfUnset(bytesDone);
        }
    }

    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void putHeader(String field, String value) {
        if (this.requestHeaders == null) {
            // The header map is created on first use, so it stays null when no header was ever
            // added.
            this.requestHeaders = new HashMap<String, String>();
        }
        this.requestHeaders.put(field, value);
    }

    protected void applyHeaders(HashMap<String, String> headers, URLConnection urlConnection) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // addRequestProperty adds rather than replaces, so a field already set on the
                // connection ends up with two values.
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public void pauseTransfer() {
        if (this.transfer != null) {
            this.transfer.onStop();
        }
    }

    protected void setTimeout(int timeoutSeconds) {
        // Clamps to 5 through 18000 seconds and converts to milliseconds: 2 gives 5000, 30 gives
        // 30000 and 20000 gives 18000000.
        if ((timeoutSeconds >= 5) && (timeoutSeconds <= 18000)) {
            this.timeoutMillis = timeoutSeconds * 1000;
        } else if (timeoutSeconds > 18000) {
            this.timeoutMillis = 18000 * 1000;
        } else {
            this.timeoutMillis = 5000;
        }
    }

    public void setBaseBytes(long baseBytes) {
        this.baseBytes = baseBytes;
    }

    public void setAltUrl(URL altUrl) {
        this.altUrl = altUrl;
    }

    public long getBytesSinceBase() {
        // E.g. 1500 bytes done with a base of 1000 gives 500; with a transfer attached, the first
        // term comes from it.
        return this.getBytesDone() - this.baseBytes;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getBytesDone() {
        if (this.transfer != null) {
            return this.transfer.getFirstByteTime();
        } else {
            return this.bytesDone;
        }
    }

    public void startTransfer() {
        // elapsedRealtime keeps counting through deep sleep, so durations measured from this
        // include time the device slept.
        this.startRealtime = SystemClock.elapsedRealtime();

        String signalStatus = SignalMonitor.describeNetwork();
        RtLog2.verbose("RP-Transfer", signalStatus);

        if (this.transfer != null) {
            this.transfer.onStart();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public long getBaseBytes() {
        return this.baseBytes;
    }

    public float getSpeed() {
        return speed;
    }

    public long getLastTime() {
        return lastTime;
    }

    public URL getAltUrl() {
        return this.altUrl;
    }

    public String getName() {
        return this.name;
    }
}
