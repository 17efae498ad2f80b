/*
 * Downloads the resource at url over HTTP into the local file named by altUrl's path, and resumes
 * from resumeOffset with a Range header. start and requeue hand the task to scheduler. run then
 * connects, follows at most one 301, 302 or 303 redirect, and copies the body in 16 KiB chunks,
 * recording each written position on the owning transfer. Every path through run removes the task
 * from scheduler and notifies the listener, and the finally block releases the file, the stream
 * and the connection.
 */
package app.media4;

import android.util.Base64;

import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

public class FileDownloadTask extends DownloadTask {

    @Override
    public void requeue() {
        scheduler.queueDownload(this);
    }

    /** Hands this task to the download manager, which runs it when a slot is free. */
    public void start() {
        scheduler.queueDownload(this);
    }

    /** A task started on its own (no transfer, e.g. the asset cache's) waits for the network alone. */
    @Override
    public boolean isReadyToDownload() {
        return transfer == null ? NetworkMonitor.getInstance().isConnected4() : super.isReadyToDownload();
    }

    protected FileDownloadTask() {

    }

    /**
     * Called once per chunk from run, so it fires the listener's onStarted again and again while
     * the task is not cancelled. Anything the listener throws is swallowed, so it cannot stop the
     * copy loop.
     */
    protected void reportProgress() {
        if (this.listener != null) {
            boolean canceled = isCancelled();
            if (!canceled) {
                try {
                    this.listener.onStarted(this);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * url is the download source. Only altUrl's path is used, and run opens it as the destination
     * file.
     */
    public FileDownloadTask(URL url, URL altUrl) {
        this.setUrl(url);
        this.setAltUrl(altUrl);
    }

    InputStream inputStream = null;
    OutputStream outputStream = null;
    HttpURLConnection connection;

    {
        connection = null;
    }

    @Override
    protected void applyHeaders(HashMap<String, String> headers, URLConnection connection) {
        super.applyHeaders(headers, connection);

        // Sent only when resuming. For example, resumeOffset 4096 gives "bytes=4096-", which asks
        // for everything from that byte on.
        if (resumeOffset > 0 ) {
            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
        }
    }

    @Override
    public void startTransfer() {
        super.startTransfer();
    }

    @Override
    public void run() {
        RandomAccessFile r = null;
        try {
            String filename = this.altUrl.getPath();

            // "rw" creates the file if it is absent and does not truncate it. Seeking to
            // resumeOffset makes new bytes land right after those kept from an earlier attempt.
            r = new RandomAccessFile(filename, "rw");

            r.seek(resumeOffset);

            final int BUFF_SIZE = 16384;

            // Tracks the absolute file position rather than this run's byte count, so it can be
            // stored as the transfer's resume offset.
            long total = resumeOffset;

            byte[] data = new byte[BUFF_SIZE];
            int count = 0;

            this.connection = (HttpURLConnection) new URL(this.url.toString()).openConnection2();
            applyHeaders(requestHeaders, connection);
            connection.connect();

            int response = connection.getResponseCode();
            // Only 301, 302 and 303 count as redirects, and only one hop is followed. Any other
            // code goes on to the checks below.
            boolean redirect = (response != HttpURLConnection.HTTP_OK &&
                    (response == HttpURLConnection.HTTP_MOVED_TEMP
                            || response == HttpURLConnection.HTTP_MOVED_PERM
                            || response == HttpURLConnection.HTTP_SEE_OTHER));

            if (redirect) {
                // get redirect url from "location" header field
                String newUrl = connection.getHeaderField("Location");
                // get the cookie if need, for login
                String cookies = connection.getHeaderField("Set-Cookie");

                // open the new connection again
                connection.disconnect();
                // The new connection gets the same request headers, Range included, plus the first
                // reply's Set-Cookie value as Cookie. getResponseCode then connects implicitly.
                this.connection = (HttpURLConnection) new URL(newUrl).openConnection2();

                applyHeaders(requestHeaders, connection);

                connection.setRequestProperty("Cookie", cookies);
                response = connection.getResponseCode();
            }

            // A non-200 code is only logged here, with the URL Base64-encoded, and this includes
            // 206 for a ranged reply. The body is still read below.
            if (response != HttpURLConnection.HTTP_OK) {
                URL url = this.url;
                String urlStr = url != null && url.toString() != null ? url.toString() : "(null url)";
                String str = "rta://RTACloud/" + Base64.encodeToString(urlStr.getBytes(), Base64.DEFAULT);
                RtLog2.error ( "RP-Transfer", "Url: " + str + " code: " + response + " msg: " + connection.getResponseMessage());
            }

            int length = connection.getContentLength();
            // Content length of this reply, or -1 when unknown. With a Range request it counts
            // only the remaining bytes.
            setBytesDone(length);

            inputStream = connection.getInputStream();
            while ((count = inputStream.read(data)) != -1)
            {
                // Checked after each read but before writing, so the chunk just read is dropped
                // once the task is cancelled or completed.
                if (isCancelled() || isCompleted()) {
                    break;
                }

                reportProgress();

                r.write(data, 0, count);
                total += count;
                baseBytes += count;

                if ( transfer != null ) {
                    transfer.setResumeOffset(total);
                }

                if ( length > 0 ) {
                    // A ratio, not a rate: total over the stored content length. For example,
                    // 16384 bytes into a 1,000,000-byte body gives about 0.016. When resuming,
                    // total includes the earlier offset. An unknown length gives 1.0.
                    speed = (float) total / (float) getBytesDone();
                } else {
                    speed = 1.0f;
                }
            }

            // The listener sees cancellation or completion as a failure with a "canceled"
            // exception. The return still runs the finally block, which disconnects.
            if (isCancelled() || isCompleted())
            {
                try {
                    r.close();
                } catch (Exception e) {}
                try {
                    inputStream.close();
                } catch (Exception e) {}

                scheduler.removeDownload(this);
                if ( this.listener != null ) {
                    this.listener.onFailed(this, new Exception("canceled"));
                }
                return;
            }

            responseCode = connection.getResponseCode();
            String responseMessage =  connection.getResponseMessage();

            RtLog2.debug("RP-Transfer", formatMessage("downloaded " + total + " bytes"));

            // close the output stream when complete //
            r.close();

            // closing streams //
            inputStream.close();

            // Codes above 200 other than 206 are reported as a failure with a null exception; 200
            // and 206 complete the task.
            if (responseCode > 200 && responseCode != 206) {
                RtLog2.debug("RP-Transfer", formatMessage("FileDownload response code = " + responseCode));
                RtLog2.debug("RP-Transfer", formatMessage("Download response message = " + responseMessage));

                scheduler.removeDownload(this);
                if ( this.listener != null ) {
                    this.listener.onFailed(this, null);
                }
            } else {
                scheduler.removeDownload(this);
                if ( this.listener != null ) {
                    this.listener.onCompleted(this);
                }
            }

        } catch (Exception e) {
            // Any exception from the connection, stream or file ends here: it is logged, the task
            // is removed and the listener is told. A listener exception is swallowed so it does
            // not escape run.
            RtLog2.errorWithCause ("RP-Transfer", formatMessage("FileDownload error: "), e);
            scheduler.removeDownload(this);
            // notify listener
            if ( this.listener != null ) {
                try {
                    this.listener.onFailed(this, e);
                } catch ( Exception ex ) {
                }
            }
        } finally {
            // Runs on every path, so streams already closed above are closed again; a second close
            // has no effect on them.
            try {
                if (r != null) r.close();
            } catch (IOException ignored) {
            }
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }

            if (connection != null) connection.disconnect();
        }
    }
}
