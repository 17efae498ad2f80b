/*
 * Base for label search screens whose options menu offers an entry that switches a user feature
 * off. Subclasses supply the texts, the log tag and the feature service. The entry's visibility
 * follows the feature's deactivatable flag through a subscription that is renewed on each menu
 * preparation. Choosing the entry opens a confirmation dialog. Confirming shows a progress toast
 * and runs the disable call on the IO scheduler, then finishes the activity on success or logs and
 * shows an error toast on failure.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.SearchLabelFragment;
import com.gallavio.features.model.Feature;
import com.gallavio.util.AppLogger;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;
import app.factory.ServiceProvider;
import app.feature.UserFeatureManager;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Label search screen whose options menu lets the user disable the feature.
 */
abstract public class DeactivatableSearchLabelFragment extends SearchLabelFragment {

    protected abstract String getLogTag();

    protected abstract String getMenuTitle();

    protected abstract String getProgressToastText();

    protected abstract String getErrorToastText();

    protected abstract String getCancelButtonText();

    protected abstract String getConfirmButtonText();

    protected abstract String getDialogTitle();

    protected abstract String getDialogMessage();

    protected abstract UserFeatureManager getFeatureService();

    /**
     * Current visibility subscription, kept so the next onPrepareOptionsMenu can dispose it before
     * subscribing again.
     */
    private Disposable menuVisibilityDisposable;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_labels_disable_feature, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.menuid_disable_feature) {
            showDisableConfirmation();
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // When the disable entry is not in the menu, no title is set and no subscription is made.
        MenuItem item = menu.findItem(R.id.menuid_disable_feature);
        if (item != null) {
            item.setTitle(getMenuTitle());
            // Disposing the previous subscription stops repeated menu preparations from leaving
            // observers attached to stale MenuItem objects.
            if (menuVisibilityDisposable != null) {
                menuVisibilityDisposable.dispose();
            }
            // The filter lets through only emissions that would change the current visibility, and
            // changes are applied on the main thread because MenuItem is UI state.
            menuVisibilityDisposable = getFeatureService().observe()
                    .filter(feature -> needsVisibilityUpdate(item, feature))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(feature -> updateMenuItemVisibility(item, feature),
                            RxUtils.logError);
            // Also added to the fragment's shared container, so disposing that container ends this
            // subscription as well.
            getDisposable().add(menuVisibilityDisposable);
        }
    }

    private static boolean needsVisibilityUpdate(MenuItem item, Feature feature) throws Throwable {
        // Example: the feature is deactivatable (true) while the item is hidden (false); true !=
        // false passes the filter and the item is then shown.
        return feature.isDeactivatableByUser() != item.isVisible();
    }

    private static void updateMenuItemVisibility(MenuItem item, Feature feature) throws Throwable {
        item.setVisible(feature.isDeactivatableByUser());
    }

    private void showDisableConfirmation() {
        String title = getDialogTitle();
        String message = getDialogMessage();
        String cancelText = getCancelButtonText();
        String confirmText = getConfirmButtonText();
        Runnable confirm = this::disableFeature;
        // Cancelling runs a no-op, so the feature and the screen stay as they were.
        Runnable cancel = DeactivatableSearchLabelFragment::doNothing;

        ServiceProvider.getNetworkStack().showConfirmationDialog((BaseScreen) getActivity(), title, message, confirmText, confirm,
                cancelText, cancel);
    }

    private static void doNothing() {
        // Do nothing
    }

    private void disableFeature() {
        String msg = getProgressToastText();
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        // The disable request runs on the IO scheduler while success and error are handled on the
        // main thread, where toasts and finishing the activity are allowed.
        getDisposable().add(getFeatureService().disable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDisableSuccess, this::onDisableError));
    }

    protected void onDisableSuccess() {
        AppLogger.info(getLogTag(), DeactivatableSearchLabelFragment::getDisableSuccessMessage);
        // Closes the hosting activity once the feature is off.
        requireActivity().finish();
    }

    /**
     * On failure the screen stays open; the cause is logged under the subclass's tag before the
     * error toast. Subclasses may override either handler.
     */
    protected void onDisableError(Throwable t) {
        AppLogger.errorWithCause(getLogTag(), DeactivatableSearchLabelFragment::getDisableErrorMessage, t);
        Toast.makeText(getActivity(), getErrorToastText(), Toast.LENGTH_SHORT).show();
    }

    private static String getDisableSuccessMessage() {
        return "Feature disabled";
    }

    private static String getDisableErrorMessage() {
        return "Error disabling feature";
    }
}
