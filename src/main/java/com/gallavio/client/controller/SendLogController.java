/*
 * Builds a diagnostic text report and POSTs it to the sync server, then reports the outcome to a
 * listener. Each send call starts a new SendLogHandler thread, whose run calls notifyStarted, then
 * sendRequest, then notifyCompleted. The report is a header with device, app, battery, storage and
 * crash-report details, followed by the log text, which is either streamed from a file or appended
 * inline. The result is 0 for HTTP 200, -2 for 404 or 501, and -1 for any other status or any
 * thrown error.
 */
package com.gallavio.client.controller;

import app.codec.Base642;
import app.dialog.DeviceInfo;
import app.dialog.PlatformLocator;
import app.dialog.PreferenceStore;
import app.localization.MessageResolver;
import app.transfer3.Transfer2;
import app.transfer3.TransferFactory;
import auth.AuthManager;

import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.Logger;
import com.gallavio.util.Storage;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

public class SendLogController {

    private final MessageResolver localizer;
    private final Configuration configuration;
    private final Customization customization;
    private final ProfileHelper profileHelper;
    private final TransferFactory httpClientFactory;
    private final Storage mediaStorage;

    public SendLogController(Controller configuration) {
        this.localizer = configuration.getStorage();
        this.configuration = configuration.getConfiguration();
        this.customization = configuration.getCustomization();
        this.profileHelper = configuration.getProfileHelper();
        this.httpClientFactory = TransferFactory.getInstance();
        this.mediaStorage = configuration.getMessageHelper();
    }

    /**
     * Each call starts its own thread with nothing coordinating them, and the listener callbacks
     * run on that worker thread.
     */
    public void send(SendLogListener listener) {
        new SendLogHandler(listener).start();
    }

    /**
     * Pairs the body stream with its exact byte count, which sendRequest uses for the headers and
     * the upload length.
     */
    private static class LogContent {
        public LogContent(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }

        public InputStream stream;
        public long length;
    }

    private class SendLogHandler extends Thread {

        private final SendLogListener listener;

        public SendLogHandler(SendLogListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Catching Throwable means a failure anywhere, including while building the content,
            // still ends in notifyCompleted(-1), so onStarted is always followed by exactly one
            // onCompleted.
            try {
                notifyStarted();
                int result = sendRequest();
                notifyCompleted(result);
            } catch (Throwable t) {
                Logger.errorWithCause("SendLogHandler", () -> "Error sending the log", t);
                notifyCompleted(-1);
            }
        }


        private int sendRequest() throws Exception {
            Logger.info("SendLogHandler", () -> "Sending log");
            // Stays -1 for any status other than 200, 404 or 501.
            int result = -1;
            LogContent content = buildLogContent();

            String server = buildLogUrl();
            String deviceId = configuration.loadDeviceId();
            // The same byte count goes into Content-Length and x-gallavio-file-size, and it must
            // equal the number of bytes content.stream yields.
            String contentLength = String.valueOf(content.length);
            String auth = buildAuthorization();

            Transfer2 transfer = httpClientFactory.createUpload(server);
            transfer.setMethod("POST");
            transfer.setHeader("Content-Type", "text/plain");
            transfer.setHeader("Content-Length", contentLength);
            transfer.setHeader("Authorization", auth);
            transfer.setHeader("Accept", "*/*");
            transfer.setHeader("x-gallavio-file-size", contentLength);
            transfer.setHeader("x-gallavio-syncdeviceid", deviceId);

            int responseCode;

            // The finally block closes the transfer and the stream even if the upload throws.
            // Close failures are only logged, so the original exception still reaches run.
            try {
                transfer.uploadStream(content.stream, content.length);
                responseCode = transfer.getStatusCode();
                final int responseCodeValue = responseCode;
                Logger.debugWith("SendLogHandler", () -> "Response code is: " + responseCodeValue);
            } finally {
                try {
                    transfer.close();
                } catch (IOException e) {
                    Logger.errorWith("SendLogHandler", () -> "Error closing connection");
                }
                try {
                    content.stream.close();
                } catch (IOException e) {
                    Logger.errorWith("SendLogHandler", () -> "Error closing log stream");
                }
            }
            // For example, a 200 gives 0, a 404 gives -2, and a 500 keeps -1.
            if (responseCode == 200) {
                result = 0;
            } else if (responseCode == 404 || responseCode == 501) {
                result = -2;
            }
            return result;
        }

        private String buildLogUrl() {
            StringBuilder url = new StringBuilder();
            // Appends "/client-log" to whatever StringUtil.getOrigin returns for the configured
            // sync URL.
            url.append(StringUtil.getOrigin(configuration.getSyncUrl()))
                    .append("/client-log");
            return url.toString();
        }

        private String buildAuthorization() {
            StringBuilder auth = new StringBuilder();
            String userId = profileHelper.getUserId();
            AuthManager authConfig = configuration.buildSyncConfig();

            String password = null;

            // A blank user ID gets a fixed "<unknown user>:" pair encoded with Base642, so the
            // header is always sent.
            if (StringUtil.isBlank(userId)) {
                auth = new StringBuilder();
                auth.append("Basic ")
                        .append(new String(Base642.encode("<unknown user>:".getBytes())));
            } else {

                // The branch on the auth type chooses what goes after the colon in the pair built
                // below.
                if (authConfig.isBasic()) {
                    password = authConfig.getCredentials().getUser();
                } else if (authConfig.isOAuth2()) {

                } else {
                    Logger.errorWith("SendLogHandler", () -> "Unknown credentials type: " + authConfig.getAuthType());
                }

                // Creates the authorization header value
                auth.append("Basic ").
                        append(new String(Base642.encode((userId + ":" + password).getBytes())));
            }
            return auth.toString();
        }


        private LogContent buildLogContent() throws IOException {
            DeviceInfo platformServices = configuration.getStore();

            // The header lines are written in this fixed order, and each value is appended with no
            // escaping.
            StringBuilder content = new StringBuilder();
            content.append(localizer.getString("app_name"));
            content.append(" Log");
            content.append("\n\nDevice model: ");
            content.append(platformServices.getModel());
            content.append("\nDevice manufacturer: ");
            content.append(platformServices.getManufacturer());
            content.append("\nOS version: ");
            content.append(platformServices.getOsVersion());
            content.append("\nTimezone: ");
            content.append(platformServices.getTimezone());
            content.append("\nApp version: ");
            content.append(customization.getVersion());
            content.append("\nServer url: ");
            content.append(configuration.getSyncUrl());
            BatteryLevelControllerI batteryLevelController = BatteryLevelController.getInstance(configuration.getContext(), customization.getBatteryLevelThreshold());
            content.append("\nBattery saver status: ");
            content.append(batteryLevelController.getSaverStatus());
            content.append("\nBattery status: ");
            content.append(batteryLevelController.getBatteryStatus());

            PreferenceStore preferenceStoreService = PlatformLocator.getPreferenceStoreService();
            content.append("\n\nSD Card available: ");
            content.append(preferenceStoreService.isSdCardAvailable());
            // The SD card path line is added only when a root is reported.
            if (preferenceStoreService.getSdCardRoot() != null) {
                content.append("\nSD Card path: ");
                content.append(preferenceStoreService.getSdCardRoot());
            }

            Vector<String> mediaDirsVector = mediaStorage.getSelectedPaths();
            content.append("\n\nAvailable storages:");
            // A null path list still writes its heading, just with no entries under it.
            if (mediaDirsVector != null) {
                for (String path : mediaDirsVector) {
                    content.append("\n - ").append(path);
                }
            }

            Vector<String> dcimDirsVector = mediaStorage.getLegacyPaths();
            content.append("\n\nDCIM Buckets");
            if (dcimDirsVector != null) {
                for (String path : dcimDirsVector) {
                    content.append("\n - ").append(path);
                }
            }

            Vector<String> filesStorages = mediaStorage.getAllPaths();
            content.append("\n\nDCIM directories");
            if (filesStorages != null) {
                for (String path : filesStorages) {
                    content.append("\n - ").append(path);
                }
            }

            String crashReport = configuration.getLastCrashReport();
            content.append("\n\nLast crash report: ");
            // A missing crash report is written as "none".
            content.append((crashReport == null) ? "none" : crashReport);
            content.append("\n\n");
            com.gallavio.util.LogContent log = Logger.getLogFile();
            // When getSize reports 0, getContent is used as a file path, and the header is chained
            // before the file's bytes without loading the file into memory. Otherwise the log text
            // is appended inline.
            if (log.getSize() == 0) {
                File file = new File(log.getContent());
                InputStream fileInputStream = new FileInputStream(file);

                // getBytes uses the platform default charset. The length is taken from this same
                // array, so the header count matches what the stream yields.
                byte[] headerBytes = content.toString().getBytes();
                InputStream headerInputStream = new ByteArrayInputStream(headerBytes);

                InputStream stream = new SequenceInputStream(headerInputStream, fileInputStream);
                // For example, a 1,200-byte header followed by a 50,000-byte file gives 51,200.
                long length = headerBytes.length + file.length();
                return new LogContent(stream, length);
            }
            content.append(log.getContent());
            byte[] contentBytes = content.toString().getBytes();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contentBytes);
            return new LogContent(byteArrayInputStream, contentBytes.length);
        }

        private void notifyStarted() {
            Logger.info("SendLogHandler", () -> "Send log started");
            if (listener != null) {
                listener.onStarted();
            }
        }

        private void notifyCompleted(int result) {
            final int resultCode = result;
            Logger.info("SendLogHandler", () -> "Send log completed with status: " + resultCode);
            if (listener != null) {
                listener.onCompleted(result);
            }
        }

    }


    /**
     * For each send, onStarted is called once, then onCompleted once with 0, -1 or -2, both on the
     * worker thread.
     */
    public interface SendLogListener {

        void onStarted();

        void onCompleted(int result);
    }
}
