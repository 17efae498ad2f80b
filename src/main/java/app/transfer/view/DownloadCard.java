/*
 * Download card view. Its base class supplies the view intents, the constructor feeds them into a
 * download presenter from TransferEngines, and subscribing binds this view to that presenter.
 */
package app.transfer.view;

import android.content.Context;

import com.gallavio.transfer.TransferViewIntent;

import app.display.BaseScreen;

import app.transfer.DownloadTransferManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

public class DownloadCard extends TransferViewBase {

    private final DownloadTransferManager presenter;

    public DownloadCard(Context context, BaseScreen model) {
        super(context, model);
        Observable<TransferViewIntent> intents = intents();
        this.presenter = TransferEngines.createDownloadPresenter(context, intents);
    }

    @Override
    public Disposable getSubscription() {
        return subscribeTo(presenter);
    }
}
