/*
 * Builds the ContentUploadTask that runs one pending upload. createStep pairs the item's id,
 * source id and manual flag with an interrupt constraint from TransferEngines and the
 * collaborators held since construction. Content validation, the upload client and analytics come
 * from ServiceProvider afresh for each task.
 */
package app.transfer.view;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.transfer.upload.ContentUploadTask;
import com.gallavio.transfer.upload.PendingUpload;

import app.syvebex.SyveBexApi;

import facedetection.FaceDetectionRequester;

import app.factory.ServiceProvider;

import io.reactivex.rxjava3.core.Maybe;

import transfer.StepFactory;

/**
 * 功能描述：Upload Item Factory
 */
public class UploadItemFactory implements StepFactory<ContentUploadTask, PendingUpload> {

    private final Controller controller;
    private final CurationInfoProvider curationInfoProvider;
    private final SyveBexApi syveBexApi;
    private final FaceDetectionRequester faceDetectionRequester;

    public UploadItemFactory(
            Controller controller,
            CurationInfoProvider curationInfoProvider,
            SyveBexApi syveBexApi,
            FaceDetectionRequester faceDetectionRequester
    ) {
        this.controller = controller;
        this.curationInfoProvider = curationInfoProvider;
        this.syveBexApi = syveBexApi;
        this.faceDetectionRequester = faceDetectionRequester;
    }

    @Override
    public ContentUploadTask createStep(PendingUpload item) {

        // The constraint branches on the item's completed or ready state at the moment the step is
        // created, so the task keeps the inputs chosen then.
        Maybe<Boolean> constraint = TransferEngines.createUploadInterruptConstraint(item);

        // The item id is boxed with Long.valueOf. The refreshable id both identifies the source
        // and keys the content validation created for it.
        return new ContentUploadTask(
            Long.valueOf(item.getItemId()),
            item.getRefreshableId(),
            item.isManual(),
            controller,
            constraint,
            curationInfoProvider,
            ServiceProvider.createContentValidation(item.getRefreshableId()),
            ServiceProvider.createUploadClient(),
            ServiceProvider.getAnalytics(),
            syveBexApi,
            faceDetectionRequester,
            controller.getMessageHelper()
        );
    }
}
