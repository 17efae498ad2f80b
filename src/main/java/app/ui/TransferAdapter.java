/*
 * Shows zero, one or two transfer rows inside a composite recycler adapter, driven by a transfer
 * status stream subscribed at construction. Each status update replaces the stored status and
 * refreshes the list. The status alone decides the row count and which of three views each
 * position gets: the download card, the default transfer view or the backup invite card. Each
 * holder's own subscription is collected once into a shared composite, which is disposed together
 * with the status subscription when the adapter detaches from its RecyclerView.
 */
package app.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsManager;
import app.display.BaseScreen;
import app.gallery.CompositeAdapter;
import app.transfer.DisposableHolder;
import app.transfer.view.BackupModeCardView;
import app.transfer.view.DefaultTransferView;
import app.transfer.view.DownloadCard;
import app.transfer.view.TransferEngines;
import app.transfer.view.TransferViewBase;

import com.gallavio.client.ui.transfer.adapter.TransferViewAdapterStatus;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class TransferAdapter extends CompositeAdapter.TypedAdapter {
    /**
     * Per-instance name-to-number map for the three view types, handed to CompositeAdapter through
     * getViewTypeKey.
     */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    /**
     * Starts Idle, so the adapter shows no rows until the first status arrives.
     */
    private TransferViewAdapterStatus status = TransferViewAdapterStatus.Idle;
    /**
     * Holds the status subscription plus every bound view's subscription; all are disposed
     * together on detach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final BaseScreen screen;

    public TransferAdapter(BaseScreen screen) {
        this.screen = screen;

        viewTypes.put("transfer_viewType_download", 11111111);
        viewTypes.put("transfer_viewType_upload", 22222222);
        viewTypes.put("transfer_viewType_backup_invite", 33333333);

        setHasStableIds(true);

        // register for transfer status updates
        disposables.add(
                TransferEngines.createDownloadHelper(screen.getUiScreen())
                        .observeStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::setStatus, RxUtils.logError)
        );
    }

    /**
     * Every status change triggers a full refresh, since the row count and the row types may both
     * change.
     */
    private void setStatus(TransferViewAdapterStatus status) {
        this.status = status;
        notifyDataSetChanged();
    }

    public static class TransferViewHolder extends RecyclerView.ViewHolder {

        public TransferViewHolder(TransferViewBase itemView) {
            super(itemView);
        }

        public TransferViewHolder(BackupModeCardView t) {
            super(t);
        }

        /**
         * Set once the holder's subscription has been collected, so later binds of the same holder
         * return early.
         */
        boolean bound = false;

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public boolean isBound() {
            return bound;
        }
    }

    @Override
    public int getItemCount() {
        switch (status) {
            case Download:
            case BackupMode:
            case Upload:
                return 1;

            case UploadAndDownload:
                return 2;

            case Idle:
            default:
                return 0;
        }
    }

    @Override
    public int getItemViewType(int cachedPosition) {
        switch (this.status) {
            // There is only an upload: display the default transfer view
            case Upload:
                return 22222222;

            // Backup mode: show the backup invite
            case BackupMode:
                return 33333333;

            // There is only a download in progress, the download card is the relevant UI
            case Download:
                return 11111111;

            // In case we have simultaneous downloads and uploads occurring, the download card is placed in first position,
            // then the default transfer view that will contain info about uploads
            case UploadAndDownload:
                // With UploadAndDownload the count is 2: position 0 gets the download card type
                // and position 1 the default transfer view type.
                return cachedPosition == 0 ? 11111111 : 22222222;

            case Idle:
            default:
                return defaultViewType;
        }
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(viewTypes);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TransferViewHolder vh = (TransferViewHolder) holder;
        // Only the first bind of a holder collects its subscription; later binds, including those
        // after status changes, do nothing.
        if (vh.isBound()) {
            return;
        }

        try {
            // Every view created here must implement DisposableHolder; a null subscription is
            // simply skipped.
            DisposableHolder disposableHolder = (DisposableHolder) vh.itemView;
            Disposable subscription = disposableHolder.getSubscription();

            if (subscription != null) {
                disposables.add(subscription);
            }
        } finally {
            // Placed in finally so the holder is marked bound even if the cast or the lookup
            // throws.
            vh.setBound(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 11111111) {
            DownloadCard card = new DownloadCard(parent.getContext(), screen);
            return new TransferViewHolder(card);
        } else if (viewType == 22222222) {
            DefaultTransferView defaultTransferBar = new DefaultTransferView(parent.getContext(), screen);
            return new TransferViewHolder(defaultTransferBar);
        } else if (viewType == 33333333) {
            BackupModeCardView backupModeCardView = new BackupModeCardView(parent.getContext(), screen, AnalyticsManager.monitor);
            return new TransferViewHolder(backupModeCardView);
        }

        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // A disposed composite stays disposed: status updates stop, and any subscription added by
        // a later bind is disposed immediately.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

}
