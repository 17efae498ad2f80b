/*
 * Static wiring for the download and upload pipelines. Each side gets a TransferRunner that turns
 * queued items into steps through its item factory, a per-item interrupt constraint, a presenter
 * that maps streams and view intents to card state, and a TransferTrigger. The constraint,
 * presenter and trigger builders draw on the same inputs: network status, auto-sync and
 * auto-upload settings, a pause status, on-screen control, battery status and a forced-transfer
 * flag. A change to one condition source usually has to be repeated in each builder on that side.
 * Download pause state comes from DownloadTransferControl and upload pause state from
 * TransferControlStore; the class holds no state of its own.
 */
package app.transfer.view;

import android.content.Context;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.controller.SubscriptionFeatures;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.rx.OnScreenControl;

import transfer.Startable;
import transfer.PendingItem;
import transfer.QueueRunner;
import transfer.TransferStep;
import transfer.MyConnectionsView;
import transfer.TransferRunner;
import transfer.TransferTrigger;
import transfer.TransferManager;
import transfer.TransferControlStore;
import transfer.ForcedUploadStore;
import transfer.RetryScheduler;
import transfer.WakeupScheduler;

import app.download.DownloadTransferControl;
import app.download.PendingDownloadStore;

import app.transfer.DownloadTransferManager;
import app.transfer.UploadTransferManager;
import app.transfer.DownloadRoute;
import app.transfer.ThumbnailSource;
import app.transfer.TransferControlHandler;
import app.transfer.UploadControlHandler;
import app.transfer.UploadViewStateMapper;

import app.transfer2.TransferStatusProvider;
import app.network2.NetworkStatusObserver;
import app.localization.MessageResolver;
import app.display.ScreenNavigator;
import app.factory.ServiceProvider;
import app.account.QuotaNotifier;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

import settings.AutoSyncNetworkSetting;
import settings.AutoUploadSetting;

/*
* 传输Engines
* */
public class TransferEngines {

    /**
     * Download engine. The runner gets DownloadItemFactory to build a task for each pending
     * download and PendingDownloadStore as its item store. It also gets the network observer, the
     * auto-sync setting and the retry scheduler passed in.
     */
    public static TransferRunner<? extends TransferStep, ? extends PendingItem> createDownloadEngine(
            Controller controller,
            Context context,
            RetryScheduler retryScheduler
    ) {
        return new TransferRunner<>(
            new DownloadItemFactory(controller),
            PendingDownloadStore.getInstance(context),
            NetworkStatusObserver.getInstance(),
            AutoSyncNetworkSetting.getInstance(),
            retryScheduler,
            "DownloadEngine"
        );
    }

    /**
     * Chooses the inputs by item state, checking isReadyToRun before isCompleted, so an item that
     * reports both takes this branch. A ready item is judged only on network, auto-sync,
     * auto-upload and on-screen control. Pause is pinned to Playing, battery to OK, and the
     * forced-network stream is Observable.empty, which completes without emitting.
     */
    public static Maybe<Boolean> createDownloadInterruptConstraint(PendingItem item) {

        if (item.isReadyToRun()) {

            return new MyConnectionsView(
                NetworkStatusObserver.getInstance().getStatusObservable(),    /* networkStatus */
                AutoSyncNetworkSetting.getInstance().observe(),             /* autoSyncContent */
                AutoUploadSetting.getInstance().observe(),       /* autoUpload */
                Observable.just(TransferControlStatus.Playing),                     /* transferPaused */
                OnScreenControl.observe(),      /* onScreenControl */
                Observable.just(BatteryLevelControllerI.BatteryStatus.OK),          /* batteryStatus */
                Observable.empty(),                                                /* forcedNetwork */
                "DownloadInterrupt"
            ).asMaybe();
        }

        if (item.isCompleted()) {

            // A completed item ignores the auto-sync network choice by fixing it to
            // NetworkConstraint.ANY. Its pause, battery and forced-download streams stay live.
            return new MyConnectionsView(
                    NetworkStatusObserver.getInstance().getStatusObservable(), /* networkStatus */
                    Observable.just(NetworkConstraint.ANY),                                 /* autoSyncContent */
                    AutoUploadSetting.getInstance().observe(),                                 /* autoUpload */
                    DownloadTransferControl.getInstance().getStatusObservable(),        /* transferPaused */
                    OnScreenControl.observe(),            /* onScreenControl */
                ServiceProvider.createBatteryLevel().observeBatteryStatus(),        /* batteryStatus */
                ForcedDownloadStore.getInstance().observeForcedDownload(),          /* forcedNetwork */
                "DownloadInterrupt"
            ).asMaybe();
        }

        // Every other item state is judged on all seven live streams, including the user's
        // auto-sync network setting.
        return new MyConnectionsView(
                NetworkStatusObserver.getInstance().getStatusObservable(), /* networkStatus */
                AutoSyncNetworkSetting.getInstance().observe(),                             /* autoSyncContent */
                AutoUploadSetting.getInstance().observe(),                       /* autoUpload */
                DownloadTransferControl.getInstance().getStatusObservable(),        /* transferPaused */
                OnScreenControl.observe(),            /* onScreenControl */
            ServiceProvider.createBatteryLevel().observeBatteryStatus(),        /* batteryStatus */
            ForcedDownloadStore.getInstance().observeForcedDownload(),          /* forcedNetwork */
            "DownloadInterrupt"
        ).asMaybe();
    }

    /**
     * Builds the presenter for the download card from these inputs: the idle ItemInfo supplier,
     * thumbnails, download monitor events, store state, the seven condition streams, the
     * subscriptions flag, a route mapping state to view state, and the view intents. The last
     * input is a control handler given the navigator, a QueueRunner over the download store and
     * the store itself.
     */
    public static DownloadTransferManager createDownloadPresenter(Context context, Observable<TransferViewIntent> intents) {
        Configuration configuration = Controller.getInstance().getConfiguration();

        // Storage serves as the MessageResolver that DownloadRoute uses when it turns state into
        // view state.
        MessageResolver resolver = Controller.getInstance().getStorage();

        DownloadRoute route = new DownloadRoute(resolver);

        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();

        QueueRunner queueRunner = QueueRunner.create(PendingDownloadStore.getInstance(context));

        PendingDownloadStore downloadStore = PendingDownloadStore.getInstance(context);

        return new DownloadTransferManager(
            () -> idleState(),
            new ThumbnailSource(),
            DownloadMonitor.getInstance().getEvents(),
            downloadStore.observeState(),
            NetworkStatusObserver.getInstance().getStatusObservable(),
            AutoSyncNetworkSetting.getInstance().observe(),
            AutoUploadSetting.getInstance().observe(),
            DownloadTransferControl.getInstance().getStatusObservable(),
            OnScreenControl.observe(),
            ServiceProvider.createBatteryLevel().observeBatteryStatus(),
            ForcedDownloadStore.getInstance().observeForcedDownload(),
            configuration::isSubscriptionsEnabled,
            route::toViewState,
            intents,
            new TransferControlHandler(navigator, queueRunner, downloadStore)
        );
    }

    /**
     * Hands the startable component and the wake-up scheduler to a TransferTrigger that watches
     * the download store and the same condition streams as the presenter. The available-space slot
     * is null here, whereas the upload trigger passes the quota stream.
     */
    public static TransferTrigger createDownloadTrigger(Context context, Startable startable, WakeupScheduler wakeupScheduler) {

        return new TransferTrigger(
                NetworkStatusObserver.getInstance().getStatusObservable(),    /* networkStatus */
                AutoSyncNetworkSetting.getInstance().observe(),             /* autoSyncContent */
                AutoUploadSetting.getInstance().observe(),       /* autoUpload */
                PendingDownloadStore.getInstance(context) ,                         /* repo */
                startable,                                                     /* component */
                wakeupScheduler,                                                    /* wakeup */
                DownloadTransferControl.getInstance().getStatusObservable(),        /* transferPaused */
                OnScreenControl.observe(),      /* onScreenControl */
            ServiceProvider.createBatteryLevel().observeBatteryStatus(),        /* batteryStatus */
            ForcedDownloadStore.getInstance().observeForcedDownload(),          /* forcedNetwork */
                null,                                                               /* availableSpace */
                "DownloadTrigger"
        );
    }

    /**
     * Builds the forced-upload store from device info and a battery level source; each call goes
     * through ForcedUploadStore.getInstance again.
     */
    private static ForcedUploadStore createSharedStrategy() {
        return ForcedUploadStore.getInstance(
                ServiceProvider.getDeviceInfo(),
                ServiceProvider.createBatteryLevel()
        );
    }

    /**
     * Bundles both presenters with the upload scheduler and the quota notifier into one status
     * provider. Both presenters are built with null in place of the intent stream.
     */
    public static TransferStatusProvider createDownloadHelper(Context context) {
        return new TransferStatusProvider(
                createUploadPresenter(context, null),
                createDownloadPresenter(context, null),
                ServiceProvider.createUploadScheduler(context, ServiceProvider.getCustomization()),
            QuotaNotifier.getInstance()
        );
    }

    public static TransferRunner<? extends TransferStep, ? extends PendingItem> createUploadEngine(
            Controller controller,
            Context context,
            RetryScheduler retryScheduler,
            CurationInfoProvider curationInfoProvider
    ) {
        // Mirrors the download engine, but takes its items from PendingUploadRepository and builds
        // steps with UploadItemFactory. That factory also receives the curation provider plus a
        // tagging job runner and face detection logic created for this context.
        return new TransferRunner<>(
                new UploadItemFactory(
                        controller,
                        curationInfoProvider,
                        ServiceProvider.createTaggingJobRunner(context),
                        ServiceProvider.createFaceDetectionLogic(context)
                ),
                PendingUploadRepository.getInstance(context),
                NetworkStatusObserver.getInstance(),
                AutoSyncNetworkSetting.getInstance(),
                retryScheduler,
                "UploadEngine"
        );
    }

    /*
    * 上传的时候检查链接状态
    * */
    public static Maybe<Boolean> createUploadInterruptConstraint(PendingItem item) {

        // Same three-way choice as for downloads, except isCompleted is tested first, so an item
        // that reports both states takes this branch. Completed items fix auto-sync to
        // NetworkConstraint.ANY and keep live pause, battery and forced-upload streams.
        if (item.isCompleted()) {
            return new MyConnectionsView(

                    NetworkStatusObserver.getInstance().getStatusObservable(),    /* networkStatus */
                    Observable.just(NetworkConstraint.ANY),                             /* autoSyncContent */
                    AutoUploadSetting.getInstance().observe(),           /* autoUpload */
                    uploadStrategy().observeStatus(),                              /* transferPaused */
                    OnScreenControl.observe(),          /* onScreenControl */
                ServiceProvider.createBatteryLevel().observeBatteryStatus(),        /* batteryStatus */
                createSharedStrategy().observeForcedUpload(),                       /* forcedUpload */
                "UploadInterrupt"
            ).asMaybe();
        } else if (item.isReadyToRun()) {

            // A ready item pins pause to Playing and battery to OK. Unlike the download
            // constraint, it still reads the live forced-upload stream, from a store built with
            // the same arguments createSharedStrategy uses.
            return new MyConnectionsView(
                NetworkStatusObserver.getInstance().getStatusObservable(),      /* networkStatus */
                AutoSyncNetworkSetting.getInstance().observe(),                  /* autoSyncContent */
                AutoUploadSetting.getInstance().observe(),            /* autoUpload */
                Observable.just(TransferControlStatus.Playing),                              /* transferPaused */
                OnScreenControl.observe(),         /* onScreenControl */
                Observable.just(BatteryLevelControllerI.BatteryStatus.OK),               /* batteryStatus */
                    ForcedUploadStore.getInstance(
                            ServiceProvider.getDeviceInfo(),
                            ServiceProvider.createBatteryLevel()
                    ).observeForcedUpload(),
                "UploadInterrupt"
            ).asMaybe();
        }

        // Any other state uses all live streams, with pause read from TransferControlStore.
        return new MyConnectionsView(
                NetworkStatusObserver.getInstance().getStatusObservable(),    /* networkStatus */
                AutoSyncNetworkSetting.getInstance().observe(),                 /* autoSyncContent */
                AutoUploadSetting.getInstance().observe(),           /* autoUpload */
                uploadStrategy().observeStatus(),                              /* transferPaused */
                OnScreenControl.observe(),         /* onScreenControl */
            ServiceProvider.createBatteryLevel().observeBatteryStatus(),        /* batteryStatus */
            createSharedStrategy().observeForcedUpload(),                       /* forcedUpload */
            "UploadInterrupt"
        ).asMaybe();
    }

    public static UploadTransferManager createUploadPresenter(
            Context context,
            Observable<TransferViewIntent> intents
    ) {
        // Upload counterpart of createDownloadPresenter. Events come from the TransferManager
        // singleton, state from the repository's next-state stream, pause from
        // TransferControlStore and forced state from the shared strategy. The slot that takes the
        // subscriptions flag on the download side gets isPlaybackActive here, and the control
        // handler is also handed the pause and forced-upload stores.
        TransferManager transferManager = TransferManager.Companion.getInstance();

        UploadViewStateMapper viewStateMapper = new UploadViewStateMapper(Controller.getInstance().getStorage());

        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();

        QueueRunner queueRunner = QueueRunner.create(PendingUploadRepository.getInstance(context));

        PendingUploadRepository repository = PendingUploadRepository.getInstance(context);

        return new UploadTransferManager(
                () -> idleUploadState(),
                new ThumbnailSource(),
                transferManager.observeEvents(),
                repository.observeNextState(),
                NetworkStatusObserver.getInstance().getStatusObservable(),
                AutoSyncNetworkSetting.getInstance().observe(),
                AutoUploadSetting.getInstance().observe(),
                uploadStrategy().observeStatus(),
                OnScreenControl.observe(),
            ServiceProvider.createBatteryLevel().observeBatteryStatus(),
            createSharedStrategy().observeForcedUpload(),
            () -> isPlaybackActive(),
            viewStateMapper::toViewState,
            intents,
            new UploadControlHandler(navigator, queueRunner, uploadStrategy(), createSharedStrategy(), repository)
        );
    }

    /**
     * Mirrors createDownloadTrigger over the upload repository. TransferControlStore is the pause
     * source, and QuotaNotifier's available-space stream fills the slot the download trigger
     * leaves null.
     */
    public static TransferTrigger createUploadTrigger(Context context, Startable startable, WakeupScheduler wakeupScheduler) {
        return new TransferTrigger(
                NetworkStatusObserver.getInstance().getStatusObservable(),    /* networkStatus */
                AutoSyncNetworkSetting.getInstance().observe(),                 /* autoSyncContent */
                AutoUploadSetting.getInstance().observe(),           /* autoUpload */
                PendingUploadRepository.getInstance(context),                       /* repo */
                startable,                                                  /* component */
                wakeupScheduler,                                                    /* wakeup */
                uploadStrategy().observeStatus(),                              /* transferPaused */
                OnScreenControl.observe(),         /* onScreenControl */
            ServiceProvider.createBatteryLevel().observeBatteryStatus(),        /* batteryStatus */
            createSharedStrategy().observeForcedUpload(),                       /* forcedUpload */
            QuotaNotifier.getInstance().getAvailableSpaceStream(),                                                           /* availableSpace */
                "UploadTrigger"
        );
    }

    /**
     * Resolves the upload TransferControlStore for the controller's plugin. The upload
     * pause-status streams and UploadControlHandler both obtain it through here.
     */
    private static TransferControlStore uploadStrategy() {
        return TransferControlStore.Companion.getInstance(
                Controller.getInstance().getPlugin()
        );
    }

    /**
     * Idle supplier for the download presenter; the upload side has its own supplier that returns
     * the same ItemInfo.EMPTY.
     */
    private static ItemInfo idleState() {
        return ItemInfo.EMPTY;
    }

    // 检查播放
    private static Boolean isPlaybackActive() {
        // Returns true when either plan-change feature of the photo sync controller is enabled.
        // For example, false for plan change and true for private-cloud plan change yields true. A
        // new features object is requested on every call.
        SubscriptionFeatures features = ServiceProvider.createPhotoSyncController();
        return features.isPlanChangeEnabled() || features.isPrivateCloudPlanChangeEnabled();
    }

    // 空闲状态上传 ItemInfo
    private static ItemInfo idleUploadState() {
        return ItemInfo.EMPTY;
    }
}
