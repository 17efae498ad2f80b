/*
 * Shows a backup-mode hint card. getSubscription inflates the shared transfer layout, fills it
 * through TransferViewHolder, logs the show event and attaches it. Taps lead through
 * onBackupModeSelected to analytics and the device backup selection screen.
 */
package app.transfer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;

import app.display.BaseScreen;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import kotlin.Unit;

import app.transfer.DisposableHolder;

import analytics.Analytics2;

/**
 * 功能描述：备份模式卡
 */
public class BackupModeCardView extends FrameLayout implements DisposableHolder {

    private final BaseScreen model;
    private final Analytics2 analytics;

    public BackupModeCardView(Context context, BaseScreen model, Analytics2 analytics) {
        super(context);
        this.model = model;
        this.analytics = analytics;
    }

    /**
     * Its shape matches an RxJava 3 Consumer, whose accept may throw Throwable, so it can be
     * subscribed as a method reference. The Unit tap value is ignored.
     */
    private void onBackupModeSelected(Unit unit) throws Throwable {
        analytics.trackEvent(Event.CARD_BACKUP_MODE_SELECTION_OPEN);
        Controller.getInstance().getConnectionProvider().goToScreen(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
    }

    @Override
    public Disposable getSubscription() {
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given at inflation; the root view is attached later with addView.
        View view = inflater.inflate(R.layout.vwtransfer, null);

        TransferViewHolder holder = new TransferViewHolder(model, view);
        holder.setTitle(getContext().getString(R.string.backup_mode_hint_card_title));
        holder.setSubtitle(getContext().getString(R.string.backup_mode_hint_card_subtitle));
        holder.setDetails(getContext().getString(R.string.backup_mode_hint_card_detail));
        holder.setProgressVisible(false);
        holder.setOverlayVisible(true);
        holder.setErrorImage(2131232667);
        holder.setErrorVisible(true);

        // Card taps and resume taps are merged, so one subscription handles both, and disposing
        // the returned composite stops both.
        Disposable subscription = holder.cardClicks()
            .mergeWith(holder.resumeClicks())
            .subscribe(this::onBackupModeSelected);

        analytics.trackEvent(Event.CARD_BACKUP_MODE_SELECTION_SHOW);

        addView(holder.getView());

        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(subscription);
        return disposables;
    }
}
