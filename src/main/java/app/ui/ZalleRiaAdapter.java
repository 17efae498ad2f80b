/*
 * Shows at most one invitation row in a composite recycler adapter, with its visibility set by
 * states that a presenter produces. The presenter is built at construction from three inputs: the
 * user-email stream, a customization combining platform settings with profile info, and a
 * device-info store. Its states are observed on the main thread, stored, and followed by a full
 * refresh. A holder's view is bound only once, and the disposable it returns joins the presenter
 * subscription in one composite that is disposed on detach. reload asks for the user emails again
 * only while the row is visible.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.zalleria.ZalleRiaView;
import com.gallavio.util.RxUtils;

import zalleria.ZalleRiaCustomizationImpl;
import zalleria.ZalleRiaPresenter;
import zalleria.ZalleRiaAdapterViewState;

import app.factory.ServiceProvider;
import app.gallery.CompositeAdapter;
import app.store.BaseStore;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ZalleRiaAdapter extends CompositeAdapter.TypedAdapter {
    public class ZalleRiaViewHolder extends RecyclerView.ViewHolder {

        public ZalleRiaViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Marks that the view has been bound, so later binds of this holder skip calling bind
         * again.
         */
        boolean bound = false;
        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public boolean isBound() {
            return bound;
        }
    }

    private final Map<String, Integer> itemTypes = new HashMap<>();
    /**
     * Initial state until the presenter's first emission; getItemCount reads its visibility.
     */
    private ZalleRiaAdapterViewState state = new ZalleRiaAdapterViewState(false);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Activity activity;

    public ZalleRiaAdapter(Activity activity) {
        this.activity = activity;

        // The single view type; getItemViewType returns the same number for every position.
        itemTypes.put("email_invitationType", 999999999);
        setHasStableIds(true);

        Observable status = ServiceProvider.createRemoteSyncManager(activity).observeUserEmails();
        ZalleRiaCustomizationImpl customization = new ZalleRiaCustomizationImpl(
                new AndroidCustomization(activity),
                Controller.getInstance().getProfileInfo());
        BaseStore deviceInfo = ServiceProvider.getDeviceInfo();

        ZalleRiaPresenter presenter = new ZalleRiaPresenter(status, customization, deviceInfo);
        disposables.add(presenter.observeStates().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateStatus, RxUtils.logError));
    }

    private void updateStatus(ZalleRiaAdapterViewState status) {
        state = status;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return state.getVisible() ? 1 : 0;
    }

    @Override
    public int getItemViewType(int cachedPosition) {
        return 999999999;
    }

    @Override
    public CompositeAdapter.ViewTypeKey getViewTypeKey() {
        return new CompositeAdapter.ViewTypeKey(itemTypes);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ZalleRiaViewHolder vh = (ZalleRiaViewHolder) holder;
        if (vh.isBound()) {
            return;
        }

        try {
            ZalleRiaView zalleRiaView = (ZalleRiaView) vh.itemView;
            // Each first bind adds the view's disposable to the composite; after detachment, the
            // disposed composite disposes it at once.
            Disposable disposable = zalleRiaView.bind();
            disposables.add(disposable);
        } finally {
            // Set in finally so a failing cast or bind still marks the holder, and the bind is not
            // retried.
            vh.setBound(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ZalleRiaView zalleRiaView = new ZalleRiaView(activity);
        return new ZalleRiaViewHolder(zalleRiaView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public void reload() {
        if (state != null && state.getVisible()) {
            // The fetched result is discarded; errors go to RxUtils.logError.
            ServiceProvider.createRemoteSyncManager(activity)
                    .getUserEmails().subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
        }
    }
}
