package com.altarel.IMP.transfermanager.transfer;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import app.resources.StringIds;

import app.media4.DownloadTask;
import app.media4.FileDownloadTask;
import app.media4.ImageRequest;
import app.media4.MediaFormats;
import app.media4.PathUtils;
import app.media4.RtLog2;
import app.media4.StorageLocator;
import app.media4.TransferTask;

/**
 * PhotoDownload encapsulates the downloading of a video or photo from another device.
 */
public abstract class PhotoDownload extends Transfer implements Device.ItemResultCallback {
    protected URL targetFile;        // Downloaded file
    protected URL partialFile;       // File transfer in progress
    protected int retryCount2;        // Retries after refreshing the source device

    protected DownloadTask downloadTask;
    private boolean discardPartial = false;
    protected boolean allowCached;

    /**
     * Construct a PhotoDownload for the specified item from the specified source device.
     *
     * @param sourceDevice the source device
     * @param ati          the item to download
     */
    public PhotoDownload(Device sourceDevice, MediaItem ati) {
        super(sourceDevice, ati);

        initState();
    }

    /**
     * Stop the transfer and clean up files
     */
    private void cancelCleanup() {
        // The task is cancelled before its files are deleted. This cleanup runs for restart,
        // abort, retry and failWithCode, but not for cancel, pause or queue, which keep the
        // partial file so the transfer can resume.
        if (downloadTask != null)
            downloadTask.cancel();

        if (partialFile != null) {
            RtLog2.debug("RP-Transfer", "cancel cleanup; deleting " + partialFile.getParentPath());
            File cf = partialFile.toFile();
            if (cf != null) {
                if (cf.exists()) {
                    cf.delete();
                }
                else {
                    RtLog2.debug("RP-Transfer", "Content file " + cf.getName() + " does not exist");
                }
            }
        }

        if (artworkUrl != null) {
            File af = artworkUrl.toFile();
            if (af != null)
                af.delete();
        }
    }

    /**
     * Start/resume the transfer
     *
     * @param restart if clearing state
     */
    private void resumeTransfer(boolean restart) {
        super.start();
        startFetch(restart);
    }

    /**
     * The server answered with 412. Show a dialog and restart the transfer when it is dismissed.
     */
    private void presentRangeDialog() {
        OptionDialogController.showFromResources(StringIds.downloadErrorTitle, StringIds.downloadErrorMessage, StringIds.downloadErrorButton, new ViewController.PresentationCompletionHandler() {
            // The transfer restarts whichever option is chosen.
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int optionIndex) {
                // Retry the transfer, deleting any cached file/chunks
                restart();
            }
        });
    }

    /**
     * Initialize state
     */
    private void initState() {
        // All counters start at 1. partCount 1 is the fetch stage, which resume maps to
        // resumeTransfer(false).
        this.retryCount = 1;
        setFlags(2);
        // Tasks are given this listener, so their progress, completion and failure arrive in
        // onStarted, onCompleted and onFailed below.
        this.listener = this;
        this.partCount = 1;
        this.retryCount2 = 1;
    }

    /**
     * Delete the cached file if it exists.
     */
    private void deletePartialFile() {
        RtLog2.debug("RP-Transfer", "deleting partial download: " + partialFile.getParentPath());
        if (partialFile != null) {
            File chunkFile = partialFile.toFile();
            if (chunkFile.exists())
                chunkFile.delete();
        }
    }

    /**
     * Attach the artwork to the media item, depending on the source device.
     *
     * @param targetItem media item to receive artwork
     */
    protected void applyArtwork(MediaItem targetItem) {
        // Either the container type comes from the source file name's extension (0 when there is
        // no name), or the item is renamed to a jpg.
        if ((mediaItem.getDeviceTypeMask() & 0x200) != 0) {
            targetItem.setContainerFileType(mediaItem.getFileName() != null ? MediaFormats.getExtensionType(mediaItem.getFileName()) : 0);
        } else {
            // Default metadata
            targetItem.setContainerFileType(14);
            targetItem.setFileName(PathUtils.replaceExtension(targetFile.getFileName(), "jpg"));
            // The asset URL and the artwork URL get the same spec, as separate URL instances.
            String temp = PathUtils.replaceExtension(targetItem.getAssetUrl().getSpec(), "jpg");
            targetItem.setAssetUrl(new URL(temp));
            URL url = new URL(temp);
            targetItem.setArtworkURL(url);
        }
    }

    @Override
    public void queue() {
        if (downloadTask != null)
            downloadTask.cancel();
        // The running task is cancelled first, so a requeued transfer does not keep writing to the
        // partial file.
        super.pauseWithFlag(false);
    }

    @Override
    public void pauseInternal() {
        super.pauseInternal();
        if (downloadTask != null)
            downloadTask.cancel();
    }

    @Override
    public void start() {
        resumeTransfer(true);
    }

    /**
     * Fetch the item from the source device.
     *
     * @param restart restart if true, resume if false.
     */
    protected void startFetch(boolean restart) {
        // fetchItem answers through onResult, so the restart flag is kept here for that callback.
        // With restart the partial file is deleted there; with resume it is kept.
        discardPartial = restart;
        sourceDevice.fetchItem(mediaItem, 33795, null, allowCached, this);
    }

    @Override
    public void restart() {
        cancelCleanup();
        super.restart();
    }

    @Override
    public void cancel() {
        if (downloadTask != null)
            downloadTask.cancel();

        super.cancel();
    }

    @Override
    public void abort(int reason) {
        cancelCleanup();
        super.abort(reason);
    }

    @Override
    public void retry() {
        cancelCleanup();
        super.retry();
    }

    @Override
    public void onResult(Device device, HashMap<MediaProperty, Object> properties, boolean cached, Exception e) {
        if (e == null) {
            if (properties != null && properties.containsKey(MediaItem.assetUrl))
                sourceUrl = (URL)properties.get(MediaItem.assetUrl);
            else
                sourceUrl = mediaItem.getAssetUrl();
            requestType = Device.requestTypeFor(device.getType(), mediaItem.getMediaType());
            // partialFile is only recomputed when canResume() is false. Otherwise the existing
            // partial file and target are reused.
            if (!canResume()) {
                targetUrl = createTargetUrl(sourceUrl);
                File cacheDir = getCacheDir();
                String filename = targetUrl.getFileName() + ".tmp";
                partialFile = URL.fromFile(new File(cacheDir, filename));
                if (discardPartial)
                    deletePartialFile();
            }

            if (!canResume())
                RtLog2.warn("RP-Transfer", "Downloading from " + sourceUrl.getHost() + " (" + device.getDisplayName() + ")");
            startDownload();
        }
        else {
            retry();
        }
    }

    protected void startDownload() {
        downloadTask = new FileDownloadTask(sourceUrl, partialFile);
        File tmpFile = partialFile.toFile();
        if (tmpFile.exists()) {
            // The existing partial file's length is the resume offset. For example, 5000 bytes on
            // disk gives the header "bytes=5000-".
            long resumeOffset = tmpFile.length();
            downloadTask.setResumeOffset(resumeOffset);
            this.setResumeOffset(resumeOffset);
            downloadTask.setBaseBytes(resumeOffset);
            downloadTask.putHeader("Range", "bytes=" + resumeOffset + "-");
            progressTracker.setLastBytes(resumeOffset);
        }
        applyRequestHeaders(downloadTask);
        downloadTask.setTransfer(this);
        downloadTask.setListener(listener);
        // partCount 3 marks the content download stage, which onCompleted, resume and stopOrPause
        // act on. Set before the task is queued: a small file's download may complete at once.
        partCount = 3;
        downloadTask.requeue();
    }

    protected void startImageRequest() {
        if (thumbUrl != null && artworkUrl != null) {
            FileDownloadTask markerFetchTask = new FileDownloadTask(thumbUrl, artworkUrl);
            downloadTask = markerFetchTask;
            applyRequestHeaders(markerFetchTask);
            markerFetchTask.setTransfer(this);
            markerFetchTask.setListener(listener);
            partCount = 2;
            markerFetchTask.requeue();
        }
    }

    protected File getCacheDir() {
        return targetDevice.getCacheDirectory(true);
    }

    protected abstract void handleArtworkFailure();

    @Override
    public void failWithCode(int code) {
        cancelCleanup();
        super.failWithCode(code);
    }

    protected boolean hasEnoughProgress() {
        float progress = getResumeOffset();
        float firstByte = getFirstByteTime();
        // False whenever the first-byte time is not positive, so there is no division by zero. The
        // threshold is a ratio of 0.8.
        return (firstByte > 0 && progress / firstByte  >= 0.8f);
    }

    @Override
    public void onFailed(TransferTask transferTask, Exception error) {
        // Late callbacks after the transfer finished or was paused are ignored, so they cannot
        // requeue it.
        if (isDone() || isPaused())
            return;

        if (partCount == 2 && error == null) {
            // Failure downloading artwork
            handleArtworkFailure();
            return;
        }

        if (error != null) {
            // A missing file is retried, a socket error requeues the transfer.
            if (error instanceof FileNotFoundException) {
                retry();
                return;
            }
            else if (error instanceof SocketException) {
                queue();
                return;
            }
        }

        int responseCode = transferTask.getResponseCode();
        if (responseCode == 403 && requestType == RequestType.DOWNLOAD_PHOTO) {
            boolean supported = sourceDevice.supportsMediaType(responseCode);
            // retryCount2 limits source-device refreshes. initState sets it to 1, so at most one
            // refresh before falling back to retry.
            if (!supported || retryCount2 <= 0) {
                retry();
                return;
            }

            // Refresh the source device and requeue.
            try {
                retryCount2--;
                sourceDevice.refresh();
                queue();
                return;
            } catch (IOException e) {
                // Error refreshing the source device.
                retry();
                return;
            }
        }

        // The dialog's handler calls restart, which deletes the partial file before starting over.
        if (responseCode == 412) {
            presentRangeDialog();
            return;
        }

        // Deleting the partial file makes the next attempt send no Range header and start from
        // byte 0.
        if (responseCode == 416) {
            deletePartialFile();
        }

        queue();
    }

    @Override
    public void onCompleted(TransferTask transferTask) {
        if (isDone() || isPaused())
            return;

        switch (partCount) {
            case 2:
                // Completion of the artwork task is routed to handleArtworkFailure as well.
                handleArtworkFailure();
                break;

            case 3:
                // When the progress test fails, retry runs cancelCleanup, which deletes the
                // partial file.
                if (hasEnoughProgress()) {
                    loadArtwork();
                }
                else {
                    // Not enough of the asset has been downloaded; retry while keeping the resume state.
                    retry();
                }
                break;
        }
    }

    @Override
    public void onStarted(TransferTask transferTask) {
        if (this.partCount == 2) {
            progress = 1.0f;
            notifyProgress();
            return;
        }

        if (this.partCount == 6 || this.partCount == 10)
            return;

        long totalBytes = transferTask.getBytesDone();
        // The ratio is 0 when no bytes are done, which avoids dividing by zero. It is capped at
        // 0.99, so only the artwork stage (partCount 2) reports 1.0.
        float sourceProgress = (totalBytes > 0 ? ((float)this.resumeOffset)/totalBytes : 0.0f);
        this.progress = sourceProgress;
        this.progress = Math.min(sourceProgress, 0.99f);
    }

    /**
     * Fetch the item's artwork from the source device, or finish without artwork.
     */
    protected void loadArtwork() {
        if (mediaItem.getMediaType() != 65536) {
            ImageRequest imageRequest = sourceDevice.fetchArtwork(mediaItem.getArtworkURL(), -1, -1, true);
            if (imageRequest != null)
                onArtworkReceived(imageRequest.getUrl());
            else
                handleArtworkFailure();
        }
        else {
            handleArtworkFailure();
        }
    }

    /**
     * Estimate the time to transfer this media
     *
     * @return transfer time in seconds, or a large number if unknown.
     */
    @Override
    public int getTransferType() {
        int time = 86400;
        long bytesLeft = 0;
        int bytesPerSec = 0;
        if (downloadTask != null) {
            bytesLeft = (downloadTask.getBytesSinceBase());
            bytesPerSec = Math.round(progressTracker.getLongTermSpeed());
        }

        if (bytesPerSec > 0) {
            // Rounds up: 1000 bytes at 300 bytes/s gives (1000 + 299) / 300 = 4 seconds. With no
            // rate known, 86400 is returned.
            time = (int)((bytesLeft + bytesPerSec - 1) / bytesPerSec);
        }

        return time;
    }

    @Override
    public String toString() {
        if (sourceUrl != null)
            return "Download from " + sourceUrl.getSpec();
        else
            return super.toString();
    }

    /**
     * Create a target url based on the media item filename
     *
     * @param assetUrl url of source asset.
     * @param fileSize size of asset
     * @return target url (local file)
     */
    protected URL buildTargetUrl(URL assetUrl, long fileSize) {
        File targetDir = getCacheDir();

        String rootName;
        if (mediaItem.getMediaType() != 1)
            rootName = assetUrl.getDecodedPath();
        else
            rootName = "rta";

        String targetName = PathUtils.replaceExtension(mediaItem.getFileName(), rootName);
        int fieldLength = 5;
        targetName = Transfer.trimFileName(targetName, fieldLength);
        File output = new File(targetDir, targetName);
        // targetFile always holds the unsuffixed name, even when the returned URL carries the size
        // suffix.
        targetFile = URL.fromFile(output);

        if (!output.exists())
            return URL.fromFile(output);

        // File exists at target location. Create a unique filename with fileSize in name.
        String ext = PathUtils.getExtension(targetName);
        // Room is left for the extension, the underscore and the size. For example, an existing
        // "clip.x" with fileSize 12345 becomes "clip_12345.x".
        rootName = Transfer.trimFileName(PathUtils.replaceExtension(targetName, null), ext.length() + 5 + 5);
        targetName = rootName + "_" + fileSize + "." + ext;

        output = new File(targetDir, targetName);
        return URL.fromFile(output);
    }

    /**
     * Attach the asset's release date to the target meta data.
     *
     * @param outputProperties destination for asset's release date
     */
    protected void applyReleaseDate(MediaItem outputProperties) {
        if (mediaItem.getReleaseDate() != null)
            outputProperties.setReleaseDate(mediaItem.getReleaseDate());
        else
            outputProperties.setReleaseDate(mediaItem.getLibraryInsertionDate());
    }

    @Override
    public void reset() {
        super.reset();
    }

    protected void applyRequestHeaders(DownloadTask httpTransfer) {
        // Headers are looked up with thumbUrl even when they are applied to the content download.
        Map<String, String> headers = sourceDevice.getHeaders(thumbUrl);
        for (String key: headers.keySet()) {
            httpTransfer.putHeader(key, headers.get(key));
        }
    }

    @Override
    public void resume() {
        super.resume();

        switch (this.partCount) {
            case 1:
                // Renew URL, media item and restart content transfer, but maintain the save state
                resumeTransfer(false);
                break;

            case 2:
                loadArtwork();
                break;

            case 3:
                // Resume into the original chunk file, and maintain the save state
                requestType = Device.requestTypeFor(sourceDeviceType, mediaItem.getMediaType());
                startDownload();
                break;

            default:
                RtLog2.verbose("RP-Transfer", "unhandled download restart substate " + this.partCount);
        }
    }

    /**
     * Start downloading the artwork from the given url, or finish without artwork if there is none.
     *
     * @param url full url of image
     */
    public void onArtworkReceived(URL url) {
        if (url != null) {
            thumbUrl = url;
            artworkUrl = buildArtworkUrl();
            startImageRequest();
        }
        else {
            RtLog2.error("RP-Transfer", "image not downloaded");
            handleArtworkFailure();
        }
    }

    /**
     * Compute the marker URL
     */
    protected URL buildArtworkUrl() {
        URL url = null;

        // Returns null when canResume() is true, and startImageRequest then starts no task.
        if (!canResume()) {
            // Get extension from thumbUrl
            String ext = this.thumbUrl.getDecodedPath();
            // Falls back to "jpg" when the thumbnail path is null or empty.
            if (ext == null || ext.isEmpty())
                ext = "jpg";
            String name = targetUrl.getFileName();
            String rootName;
            String assetPath = this.targetUrl.getDecodedPath();
            rootName = name;
            int targetLength = assetPath.length();
            rootName = Transfer.trimFileName(rootName, targetLength);
            String targetName = rootName + "_" + assetPath;
            targetName += "." + ext;
            File root = StorageLocator.getInstance().getAppMediaDir();
            url = URL.fromFile(new File(root, targetName));
        }

        return url;
    }

    @Override
    public void stopOrPause() {
        super.stopOrPause();
        switch (this.partCount) {
            case 3:
                startFetch(false);
                break;
            default:
                RtLog2.verbose("RP-Transfer", "unhandled download resume substate " + this.partCount);
        }
    }

    protected URL createTargetUrl(URL assetUrl) {
        return buildTargetUrl(assetUrl, mediaItem.getFileSize());
    }

    /**
     * Workaround for mp4 edit lists (edts).
     * Scans the file segment by segment for "edts" boxes; when an "elst" box follows,
     * the "edts" box type is overwritten with "free".
     * Scanning stops at the "mdat" box, at the end of the file or after 20 MB.
     */
    public static class EditListFixer {
        private static final byte[] edtsTag = {0x65, 0x64, 0x74, 0x73};
        private static final byte[] mdatTag = {0x6d, 0x64, 0x61, 0x74};
        private static final byte[] freeTag = {0x66, 0x72, 0x65, 0x65};
        private static final byte[] elstTag = {0x65, 0x6c, 0x73, 0x74};

        private RandomAccessFile file = null;

        final private static int SegmentSize = 10 * 1024;
        private byte[] currentBuffer = new byte[SegmentSize];
        private byte[] previousBuffer = new byte[SegmentSize];
        private int segmentIndex = -1;
        // sometimes we read only couple of bytes from file, so we have to have size saved
        private int bytesRead = 0;

        private static class ScanState {
            int edtsMatch = 0;
            int mdatMatch = 0;
            long position = 0;
        }

        /**
         * Big-endian combination of exactly four bytes. Any other length throws.
         */
        private int bytesToInt(byte[] bytes) throws IOException {
            if (bytes.length != 4)
                throw new IOException("Expected (working only with) byte[4] array.");

            int result = (((int)bytes[0] << 24) + ((int)bytes[1] << 16) + ((int)bytes[2] << 8) + (int)bytes[3]);
            RtLog2.verbose("RP-Transfer", "{" + bytes[0] + "," + bytes[1] + "," + bytes[2] + "," + bytes[3] +  "} = " + result);
            return result;
        }

        private void readNextSegment() throws IOException {
            // Only the bytesRead valid bytes are carried into previousBuffer. The first call has
            // nothing to carry.
            if (segmentIndex != -1)
                System.arraycopy(currentBuffer, 0, previousBuffer, 0, bytesRead);

            ++segmentIndex;
            // read returns -1 at end of file, which ends the loop in fixEditList.
            bytesRead = file.read(currentBuffer);
        }

        /**
         * Scans the current segment, starting at the last found position, for the "edts" or "mdat" tag.
         * Past 20 MB the scan stops and is treated as if "mdat" was found.
         */
        private void scanForBoxes(ScanState data) {
            // data.position only moves on an edts match, so after newer segments are read it lies
            // behind the current segment. The offset is then clamped to 0 and the whole segment is
            // scanned. The partial-match counters carry over between calls, so a tag split across
            // two segments is still found.
            int offsetInCurrent = (int) (data.position - segmentIndex * SegmentSize);
            if (offsetInCurrent < 0)
                offsetInCurrent = 0;

            long tempPosCurrentByte = (long) segmentIndex * SegmentSize + offsetInCurrent;
            while (offsetInCurrent < bytesRead) {
                // 20971520 is 20 * 1024 * 1024. Beyond it, mdatMatch is forced to full length, so
                // fixEditList stops as if mdat were found.
                if (tempPosCurrentByte > 20971520L) {
                    data.mdatMatch = 4;
                    break;
                }

                if (currentBuffer[offsetInCurrent] == edtsTag[data.edtsMatch]) {
                    ++data.edtsMatch;
                    if (data.edtsMatch == edtsTag.length) {
                        data.position = tempPosCurrentByte;
                        RtLog2.debug("RP-Transfer", "found edts at " + data.position + "(" + offsetInCurrent + ")");
                        break;
                    }
                } else {
                    data.edtsMatch = 0;
                }

                if (currentBuffer[offsetInCurrent] == mdatTag[data.mdatMatch]) {
                    ++data.mdatMatch;
                    if (data.mdatMatch == mdatTag.length) {
                        RtLog2.debug("RP-Transfer", "found mdat at " + tempPosCurrentByte);
                        break;
                    }
                } else {
                    data.mdatMatch = 0;
                }

                ++offsetInCurrent;
                ++tempPosCurrentByte;
            }
        }

        /**
         * WARNING
         * This interface won't read across all segments (as it is,
         * read can begin/end up to previous and one next to "current" loaded data segment)
         */
        private byte[] readBytesAt(long position, int length) throws IOException {
            if (length == 0)
                throw new IOException("Must at least return 1 byte.");

            // Only the previous, current and next segments are reachable. Anything else throws
            // instead of seeking.
            int byteOffsetSegmentIndex = (int)(position / (long)SegmentSize);
            if (byteOffsetSegmentIndex < segmentIndex - 1)
                throw new IOException("Expecting to get data from previous segment (and not earlier).");

            if ((int)((position + length) / (long)SegmentSize) > segmentIndex + 1)
                throw new IOException("Expecting to get data from next segment (and not later).");

            int byteOffset =  (int) (position - byteOffsetSegmentIndex * SegmentSize);
            int byteOffsetEnd = byteOffset + length;

            // A segment shorter than SegmentSize is the end of the file; do not read past it.
            if (bytesRead != SegmentSize) {
                if (position + length > segmentIndex * SegmentSize + bytesRead)
                    throw new IOException("Too much bytes are requested (more than the EOF).");
            }

            byte[] resultBuffer = new byte[length];
            if (byteOffsetEnd < SegmentSize) {
                // from the current one
                if (byteOffsetSegmentIndex == segmentIndex) {
                    System.arraycopy(currentBuffer, byteOffset, resultBuffer, 0, length);
                }
                // or from previous inserted one
                else if (byteOffsetSegmentIndex == segmentIndex - 1) {
                    // from previously scanned
                    System.arraycopy(previousBuffer, byteOffset, resultBuffer, 0, length);
                }
                else {
                    // or from some future one
                    readNextSegment();
                    if (length < bytesRead)
                        System.arraycopy(currentBuffer, byteOffset, resultBuffer, 0, length);
                    else
                        throw new IOException("Requested more bytes than read.");
                }
            } else {
                // Straddling read: if the start lies in the current segment, the next segment is
                // read first, so the start moves into previousBuffer. For example, with
                // SegmentSize 10240, position 10238 and length 4, two bytes come from
                // previousBuffer and two from currentBuffer.
                if (byteOffsetSegmentIndex == segmentIndex)
                    readNextSegment();
                // join previous buffer, starting with byteOffset
                int bytesFromFirstBuffer = SegmentSize - byteOffset;
                if (bytesFromFirstBuffer < bytesRead)
                    System.arraycopy(previousBuffer, byteOffset, resultBuffer, 0, bytesFromFirstBuffer);
                else
                    throw new IOException("Requested more bytes than read.");

                System.arraycopy(currentBuffer, 0, resultBuffer, bytesFromFirstBuffer, length - bytesFromFirstBuffer);
            }
            return resultBuffer;
        }

        /**
         * Fix broken edit list.
         * @param fileToFix - java file instance of file that needs to be modified
         */
        public void fixEditList(File fileToFix) {
            try {
                file = new RandomAccessFile(fileToFix, "rw");

                ScanState fixState = new ScanState();

                byte[] box4B;
                readNextSegment();
                while (bytesRead != -1) {
                    scanForBoxes(fixState);
                    if (fixState.edtsMatch == edtsTag.length) {
                        fixState.edtsMatch = 0;

                        // fixState.position is the offset of the last byte of the matched tag, so
                        // position - 7 is the first of the four bytes just before the tag. For
                        // example, a tag at bytes 100..103 gives position 103, and bytes 96..99
                        // are read. A match closer than that to the file start is skipped without
                        // reading a new segment, and the scan resumes in the same segment.
                        long foundPosition = fixState.position - 7;
                        if (foundPosition < 0)
                            continue; // ignore a match too close to the beginning of the file

                        int editListVersion = bytesToInt(readBytesAt(foundPosition, 4));
                        RtLog2.debug("RP-Transfer", "edts = " + editListVersion);

                        // stepOver is 5, or 13 when editListVersion is 1. For position 103 the
                        // check reads bytes 108..111 (or 116..119), which skips the four bytes
                        // right after the tag.
                        int offset = mdatTag.length + 1;
                        int stepOver = offset + (editListVersion == 1 ? 8 : 0);
                        box4B = readBytesAt(fixState.position + stepOver, 4);
                        if (box4B[0] == elstTag[0]
                                && box4B[1] == elstTag[1]
                                && box4B[2] == elstTag[2]
                                && box4B[3] == elstTag[3]) {
                            // elst follows: overwrite the edts box type with free
                            long tmpPosition = file.getFilePointer();
                            // Same arithmetic as above: position - edtsTag.length + 1 is the tag's
                            // first byte, so for position 103 the four tag bytes at 100..103 are
                            // overwritten in place.
                            file.seek(fixState.position - edtsTag.length + 1);
                            file.write(freeTag);
                            RtLog2.warn("RP-Transfer", "FIX: overwritting \"edts\" box with \"free\" at position: " + (fixState.position - edtsTag.length + 1));

                            // restore the read position
                            file.seek(tmpPosition);
                        } else {
                            RtLog2.warn("RP-Transfer", "skipped next " + stepOver + "bytes, next box is not elst, but {" + box4B[0] + "," + box4B[1] + "," + box4B[2] + "," + box4B[3] +  "}");
                        }
                    } else if (fixState.mdatMatch == mdatTag.length) {
                        // break on mdat
                        RtLog2.debug("RP-Transfer", "mdat found - fix is completed.");
                        break;
                    } else {
                        // read another segment
                        readNextSegment();
                    }
                }
            } catch (FileNotFoundException e) {
                RtLog2.errorWithStackTrace("RP-Transfer","File doesn't exist.", e);
            } catch (IOException e) {
                RtLog2.errorWithStackTrace("RP-Transfer","Exception encountered:", e);
            } finally {
                try {
                    if (file != null) {
                        file.close();
                    }
                } catch (IOException e) {
                    RtLog2.errorWithStackTrace("RP-Transfer","Exception encountered:", e);
                }
            }
        }
    }
}
