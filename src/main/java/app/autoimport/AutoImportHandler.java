/*
 * Decides whether a change to a content URI should lead to an import, and runs the matching import
 * tasks as one RxJava Single. checkImport first gets the Controller from the Context.
 * checkAndImport then reads its Configuration, and buildImportCheck runs the tasks only when no
 * credential check is pending. Image and video tasks are chained and their results ORed, while any
 * other URI gets its own task. The Boolean that comes out tells the caller whether the work must
 * be rescheduled.
 */
package app.autoimport;

import android.content.Context;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

public class AutoImportHandler {

    private final Context context;

    public AutoImportHandler(Context context){
        this.context = context;
    }

    /**
     * Returns false while the configuration reports a pending credential check. The log message is
     * passed as a method reference rather than as a built string.
     */
    private Boolean checkAutoImportEnabled(Configuration conf) {
        if (conf.isCredCheckPending()) {
            //Cannot import if user is not logged in
            Logger.info("AutoImportHandler", AutoImportHandler::getNotLoggedInMessage);
            return false;
        }
        return true;
    }

    /**
     * Maps each of the three known content URIs to a fresh task bound to this context and
     * controller; any other URI yields null.
     */
    private MediaImportTask createImporter(Controller controller, Uri contentUri) {
        if (ImageImportTask.contentUri.equals(contentUri)) {
            return new ImageImportTask(context, controller);
        } else if (VideoImportTask.contentUri.equals(contentUri)) {
            return new VideoImportTask(context, controller);
        } else if (FileImportTask.contentUri.equals(contentUri)) {
            return new FileImportTask(context, controller);
        } else {
            return null;
        }
    }

    /**
     * Single.concat subscribes to the image task and then to the video task, and reduce ORs both
     * results starting from false. Both tasks therefore run even when the first one returns true.
     */
    private Single<Boolean> buildImportCheck(Controller controller, Uri contentUri) {
        if (ImageImportTask.contentUri.equals(contentUri) || VideoImportTask.contentUri.equals(contentUri)) {
            MediaImportTask takePhotoImporter = createImporter(controller, ImageImportTask.contentUri);
            MediaImportTask videoImporter = createImporter(controller, VideoImportTask.contentUri);
            return Single.concat(Single.fromCallable(takePhotoImporter), Single.fromCallable(videoImporter))
                    .reduce(false, (a, b) -> a || b);
        } else {
            MediaImportTask importer = createImporter(controller, contentUri);
            return Single.fromCallable(importer);
        }
    }

    private Controller getController() throws Exception {
        AppInitializer appInitializer = AppInitializer.fromContext(context);
        return appInitializer.getController();
    }

    private SingleSource checkAndImport(Uri contentUri, Controller controller) throws Throwable {
        Configuration conf = controller.getConfiguration();
        if (checkAutoImportEnabled(conf)) {
            return buildImportCheck(controller, contentUri);
        } else {
            return Single.just(false);
        }
    }

    private static String getNotLoggedInMessage() {
        return "Cannot import the item because user is not logged in";
    }

    //Asynchronously handles the items of the content URI that were added or modified since the last import.
    //Image and video URIs are always checked together.
    //The result is true when an item was temporarily invalid and the check has to be rescheduled.
    public Single<Boolean> checkImport(Uri contentUri) {
        return Single.fromCallable(this::getController)
                .flatMap(controller -> checkAndImport(contentUri, controller));
    }

}
