/*
 * Renders a stream of MobileConnectState values into a card and republishes the user's taps as
 * TransferViewIntent values. subscribeTo observes a StateSource on the Android main thread and
 * calls render for each state. render fetches, per runtime state class, a lazily inflated
 * TransferViewHolder and a lazily chosen EventBinder, lets the binder fill the holder's widgets
 * and wire its clicks, then makes that holder's view the only child. Subclasses supply the
 * StateSource and hand intents() to whatever consumes the taps. Disposing the returned Disposable
 * stops rendering and completes the intents stream.
 */
package app.transfer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.BwsForcePlayIntent;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.util.RxUtils;

import app.display.BaseScreen;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import transfer.StateSource;

import app.transfer.DisposableHolder;
import transferstate.MobileConnectState;

/**
 * Card view that shows one inflated layout per MobileConnectState class and turns clicks on it into
 * TransferViewIntent values on the intents subject. Disposing it completes that subject.
 */
public abstract class TransferViewBase extends FrameLayout implements DisposableHolder, Disposable {

    /**
     * Hot subject with no replay, so taps emitted before anyone subscribes to intents() are
     * dropped. After dispose completes it, it ignores further taps.
     */
    protected final PublishSubject<TransferViewIntent> intents =
            PublishSubject.create();
    /**
     * Passed to every holder, which hands it to the media-type plugin when building thumbnail
     * views.
     */
    private final BaseScreen controller;
    /**
     * One holder per runtime state class, so each class keeps its own inflated layout. A binder
     * therefore only ever sees widget values that it, or its own earlier calls, set. Entries are
     * never removed.
     */
    private final Map<Class<? extends MobileConnectState>, TransferViewHolder> holders =
            new HashMap<>();
    /**
     * Binder cache keyed the same way. A class with no binder is stored as null, so createBinder
     * runs once per class even when it matches nothing.
     */
    private final Map<Class<? extends MobileConnectState>, EventBinder> binders =
            new HashMap<>();

    public TransferViewBase(Context context, BaseScreen controller) {
        super(context);
        this.controller = controller;
    }

    /**
     * Inflates a fresh copy of the transfer card layout with no parent; showView attaches it
     * later.
     */
    private TransferViewHolder createHolder() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new TransferViewHolder(
                controller,
                inflater.inflate(R.layout.vwtransfer, null));
    }

    /**
     * Picks the binder by instanceof tests in a fixed order, and the first match wins, so if one
     * state type extends another, the earlier check takes it. Any other state returns null, which
     * render treats as leaving the current view as it is. For example, a Validating state gets a
     * RunningBinder, not a ProgressBinder.
     */
    private EventBinder createBinder(MobileConnectState state) {
        if (state instanceof MobileConnectState.IdleViewState) {
            return new HiddenBinder();
        }

        if (state instanceof MobileConnectState.Pending) {
            return new PausedBinder();
        }

        if (state instanceof MobileConnectState.Running) {
            return new ProgressBinder();
        }

        if (state instanceof MobileConnectState.Validating) {
            return new RunningBinder();
        }

        if (state instanceof MobileConnectState.Failed) {
            return new FailedBinder();
        }

        if (state instanceof MobileConnectState.NoConnection) {
            return new ErrorBinder();
        }

        if (state instanceof MobileConnectState.Roaming) {
            return new ResumeActionBinder();
        }

        if (state instanceof MobileConnectState.NeedWifi) {
            return new ForcePlayBinder();
        }

        if (state instanceof MobileConnectState.NeedStorage) {
            return new SendIntentBinder();
        }

        if (state instanceof MobileConnectState.NeedStorageNoUpgrade) {
            return new SendActionBinder();
        }

        if (state instanceof MobileConnectState.Paused) {
            return new PlayBinder();
        }

        if (state instanceof MobileConnectState.AutoPaused) {
            return new ForcePlayAltBinder();
        }

        if (state instanceof MobileConnectState.TermsAndConditionsNotAccepted) {
            return new QueuedBinder();
        }

        if (state instanceof MobileConnectState.MandatoryEmailNotSet) {
            return new IdleBinder();
        }

        return null;
    }

    /**
     * Inflates on the first state of a class and returns that same holder for every later state of
     * the class.
     */
    private TransferViewHolder holderFor(Class<? extends MobileConnectState> stateClass) {
        if (holders.containsKey(stateClass)) {
            return holders.get(stateClass);
        }

        TransferViewHolder holder = createHolder();
        holders.put(stateClass, holder);
        return holder;
    }

    /**
     * containsKey is used instead of a null check on get because a cached null binder must count
     * as already resolved.
     */
    private EventBinder binderFor(MobileConnectState state) {
        Class stateClass = state.getClass();

        if (binders.containsKey(stateClass)) {
            return binders.get(stateClass);
        }

        EventBinder binder = createBinder(state);
        binders.put(stateClass, binder);
        return binder;
    }

    /**
     * Runs on the main thread once per emitted state. The holder is fetched before the binder
     * check, so a state class with no binder still inflates a layout. That layout is never bound
     * or shown, and the previously shown card stays in place.
     */
    private void render(MobileConnectState state) {
        TransferViewHolder holder = holderFor(state.getClass());
        EventBinder binder = binderFor(state);
        // The raw EventBinder call is unchecked, but createBinder chose this binder by instanceof
        // on this same class, so the state has the type the binder expects.
        if (binder != null) {
            //noinspection unchecked
            binder.bind(state, holder);
            showView(holder.getView());
        }
    }

    /**
     * Swaps children only when a different holder's view is needed. Re-rendering the same state
     * class, such as repeated Running updates, leaves the attached view in place instead of
     * removing and re-adding it.
     */
    private void showView(View view) {
        if (getChildAt(0) != view) {
            removeAllViews();
            addView(view);
        }
    }

    /**
     * The returned composite owns both the state subscription and this view, so disposing it stops
     * rendering and completes intents. observeOn moves delivery to the main thread because render
     * touches views. Stream errors go to RxUtils.logError rather than being thrown, and an error
     * ends the state subscription.
     */
    protected Disposable subscribeTo(StateSource<MobileConnectState> stateSource) {
        CompositeDisposable disposables = new CompositeDisposable();

        disposables.add(
                stateSource.observeState()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::render, RxUtils.logError));

        // Dispose intents stream when subscription is disposed
        disposables.add(this);

        return disposables;
    }

    /**
     * Completing the subject ends every intents() subscriber. A second call has no effect, since a
     * completed PublishSubject ignores further terminal events.
     */
    @Override
    public void dispose() {
        intents.onComplete();
    }

    /**
     * Exposed as Observable so callers can subscribe but cannot push intents into it.
     */
    public Observable<TransferViewIntent> intents() {
        return intents;
    }

    /**
     * Tied to the subject: true once dispose has completed it.
     */
    @Override
    public boolean isDisposed() {
        return intents.hasComplete();
    }

    /**
     * Fills a holder from one state type and wires its click streams; T lets each implementation
     * call that type's getters without casts.
     */
    protected interface EventBinder<T extends MobileConnectState> {

        void bind(T state, TransferViewHolder holder);
    }

    /**
     * Hides the card with INVISIBLE, so it still takes layout space. The idle class has its own
     * holder, so this never hides a card shown for another state.
     */
    private class HiddenBinder implements EventBinder<MobileConnectState.IdleViewState> {

        @Override
        public void bind(MobileConnectState.IdleViewState state, TransferViewHolder holder) {
            holder.setVisible(false);
        }
    }

    /**
     * Pending shows an indeterminate bar and the pause button, and both the pause button and the
     * whole card emit PauseIntent. The subtitle is the file name, not getSubtitle.
     */
    private class PausedBinder implements EventBinder<MobileConnectState.Pending> {

        @Override
        public void bind(MobileConnectState.Pending state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(true);
            holder.setIndeterminate(true);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorVisible(false);
            holder.showPauseControl();
            holder.pauseClicks().map((unit) -> PauseIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> PauseIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * Running uses the Pending layout with a determinate bar. setProgress runs after
     * setIndeterminate(false) and sets indeterminate again itself when getProgress is null, so a
     * null progress still shows an indeterminate bar at 0.
     */
    private class ProgressBinder implements EventBinder<MobileConnectState.Running> {

        @Override
        public void bind(MobileConnectState.Running state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(true);
            holder.setIndeterminate(false);
            holder.setProgress(state.getProgress());
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorVisible(false);
            holder.showPauseControl();
            holder.pauseClicks().map((unit) -> PauseIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> PauseIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * Validating is bound identically to Pending: an indeterminate bar, with PauseIntent on a
     * pause or card tap.
     */
    private class RunningBinder implements EventBinder<MobileConnectState.Validating> {

        @Override
        public void bind(MobileConnectState.Validating state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(true);
            holder.setIndeterminate(true);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorVisible(false);
            holder.showPauseControl();
            holder.pauseClicks().map((unit) -> PauseIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> PauseIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * Failed shows no bar, the overlay, the error image and only the retry button; retry and card
     * taps emit RetryIntent.
     */
    private class FailedBinder implements EventBinder<MobileConnectState.Failed> {

        @Override
        public void bind(MobileConnectState.Failed state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorVisible(true);
            holder.setErrorImage(2131232664);
            holder.showRetryControl();
            holder.retryClicks().map((unit) -> RetryIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> RetryIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * NoConnection shows the overlay and error image with all buttons hidden, and this binder
     * wires no clicks.
     */
    private class ErrorBinder implements EventBinder<MobileConnectState.NoConnection> {

        @Override
        public void bind(MobileConnectState.NoConnection state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorVisible(true);
            holder.showNoControls();
            holder.setErrorImage(2131232663);
        }
    }

    /**
     * Roaming shows no buttons, and a card tap bypasses intents. Instead, at tap time, it converts
     * the captured state's getRouteToScreen() with toPendingIntent, using the current Context and
     * the Controller singleton's connection provider, then calls send(). It uses the same error
     * image id as NoConnection.
     */
    private class ResumeActionBinder implements EventBinder<MobileConnectState.Roaming> {

        @Override
        public void bind(MobileConnectState.Roaming state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorVisible(true);
            holder.showNoControls();
            holder.setErrorImage(2131232663);
            holder.cardClicks().subscribe(unit ->
                    state.getRouteToScreen()
                            .toPendingIntent(getContext(), Controller.getInstance().getConnectionProvider())
                            .send());
        }
    }

    /**
     * NeedWifi shows the overlay, the error image and the resume button; resume and card taps emit
     * BwsForcePlayIntent, where Paused emits PlayIntent.
     */
    private class ForcePlayBinder implements EventBinder<MobileConnectState.NeedWifi> {

        @Override
        public void bind(MobileConnectState.NeedWifi state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorVisible(true);
            holder.setErrorImage(2131232665);
            holder.showResumeControl();
            holder.resumeClicks().map((unit) -> BwsForcePlayIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> BwsForcePlayIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * NeedStorage routes card taps the same way as Roaming but uses the error image id shared with
     * Failed.
     */
    private class SendIntentBinder implements EventBinder<MobileConnectState.NeedStorage> {

        @Override
        public void bind(MobileConnectState.NeedStorage state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorVisible(true);
            holder.setErrorImage(2131232664);
            holder.showNoControls();
            holder.cardClicks().subscribe(unit ->
                    state.getRouteToScreen()
                            .toPendingIntent(getContext(), Controller.getInstance().getConnectionProvider())
                            .send());
        }
    }

    /**
     * NeedStorageNoUpgrade is bound exactly like NeedStorage, through its own holder and its own
     * state's getters.
     */
    private class SendActionBinder implements EventBinder<MobileConnectState.NeedStorageNoUpgrade> {

        @Override
        public void bind(MobileConnectState.NeedStorageNoUpgrade state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorVisible(true);
            holder.setErrorImage(2131232664);
            holder.showNoControls();
            holder.cardClicks().subscribe(unit ->
                    state.getRouteToScreen()
                            .toPendingIntent(getContext(), Controller.getInstance().getConnectionProvider())
                            .send());
        }
    }

    /**
     * Paused shows the overlay and the resume button; resume and card taps emit PlayIntent. The
     * error image is never set here, and because this holder serves only Paused states, it keeps
     * whatever the freshly inflated layout had.
     */
    private class PlayBinder implements EventBinder<MobileConnectState.Paused> {

        @Override
        public void bind(MobileConnectState.Paused state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showResumeControl();
            holder.resumeClicks().map((unit) -> PlayIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> PlayIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * AutoPaused is bound like Paused, but its taps emit ForcePlayIntent.
     */
    private class ForcePlayAltBinder implements EventBinder<MobileConnectState.AutoPaused> {

        @Override
        public void bind(MobileConnectState.AutoPaused state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showResumeControl();
            holder.resumeClicks().map((unit) -> ForcePlayIntent.INSTANCE).subscribe(intents);
            holder.cardClicks().map((unit) -> ForcePlayIntent.INSTANCE).subscribe(intents);
        }
    }

    /**
     * TermsAndConditionsNotAccepted shows texts, thumbnail and overlay only, with all buttons
     * hidden and no click wiring.
     */
    private class QueuedBinder implements EventBinder<MobileConnectState.TermsAndConditionsNotAccepted> {

        @Override
        public void bind(MobileConnectState.TermsAndConditionsNotAccepted state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showNoControls();
        }
    }

    /**
     * MandatoryEmailNotSet is bound the same display-only way as the terms state.
     */
    private class IdleBinder implements EventBinder<MobileConnectState.MandatoryEmailNotSet> {

        @Override
        public void bind(MobileConnectState.MandatoryEmailNotSet state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetails(state.getDetails());
            holder.setProgressVisible(false);
            holder.setThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showNoControls();
        }
    }
}
