/*
 * Uploads a picture file as the account's profile photo and, when the server accepts it, sets the
 * configuration's update-profile-picture flag and broadcasts the change. The asynchronous entry
 * point wraps the blocking upload in a Completable, so nothing is sent until it is subscribed.
 * markProfileChanged sets the same flag and broadcasts it without uploading anything. A rejected
 * response or an unsupported call is only logged, so the Completable completes normally in both
 * cases.
 */
package app.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Completable;

import java.io.File;

import app.sapi.SapiError;

public class AccountPictureUploader {

    private final SapiHandler sapiHandler;
    private final Configuration configuration;
    private final String photoFieldName = "input_photo_0";
    private final String mimeType = "image/jpeg";

    public AccountPictureUploader(Configuration configuration) {
        this.configuration = configuration;
        this.sapiHandler = createSapiHandler(configuration);
    }

 //protected/overridable factory
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    public void markProfileChanged() {
        configuration.setUpdateProfilePicture(true);
        configuration.notifyChanged();
    }

    private void runUpload(File file) throws Throwable {
        uploadPhoto(file);
    }

    private void uploadPhoto(File file) throws Exception {
        try {
            // The upload counts as a success when SapiError does not recognise the reply as an
            // error, and only then is the flag raised. The form field name and the JPEG MIME type
            // are sent unchanged for every file.
            if (!SapiError.isErrorResponse(sapiHandler.uploadFile("profile/photo", "photosave", file, photoFieldName, mimeType, "POST"))) {
                configuration.setUpdateProfilePicture(true);
                configuration.notifyChanged();
            } else {
                Logger.errorWith("AccountInformationHandler", AccountPictureUploader::uploadErrorMessage);
            }
        } catch (NotSupportedCallException ex) {
            Logger.errorWithCause("AccountInformationHandler", AccountPictureUploader::unsupportedCallMessage, ex);
        }
    }

    public Completable uploadPhotoAsync(File file) {
        // The action runs on the subscriber's thread, because no scheduler is set here.
        return Completable.fromAction(() -> runUpload(file));

    }

    private static String uploadErrorMessage() {
        return "Error on sapi profile/photo action photosave, uploading new account picture profile";
    }

    private static String unsupportedCallMessage() {
        return "Server doesn't support the SAPI call";
    }
}
