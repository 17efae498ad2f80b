/*
 * Concrete card for uploads: builds an UploadTransferManager from the context and this view's
 * intents stream, and getSubscription renders that manager's states through subscribeTo.
 */
package app.transfer.view;

import android.content.Context;

import app.display.BaseScreen;

import io.reactivex.rxjava3.disposables.Disposable;

import app.transfer.UploadTransferManager;

public class DefaultTransferView extends TransferViewBase {

    private final UploadTransferManager presenter;

    public DefaultTransferView(Context context, BaseScreen controller) {
        super(context, controller);
        presenter = TransferEngines.createUploadPresenter(context, intents());
    }

    @Override
    public Disposable getSubscription() {
        return subscribeTo(presenter);
    }
}
