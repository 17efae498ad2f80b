/*
 * Hands every download stream, store and handler to TransferViewModel unchanged. The only code
 * here is one constructor.
 */
package app.transfer;

import transferstate.MobileConnectState;

import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.network.NetworkConstraint;
import com.gallavio.network.NetworkStatus;
import com.gallavio.network.RoamingConstraint;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferState;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.transfer.TransferViewModel;

import io.reactivex.rxjava3.core.Observable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

import transfer.IntentHandler;
import transfer.ItemHolder;
import transfer.ItemMapper;
import transfer.TransferItemInfo;
import transfer.TransferPendingInfo;

/**
 * Download-side view model. All behaviour comes from TransferViewModel; this class only fixes the
 * type parameters to ItemInfo, TransferItemInfo and MobileConnectState.
 */
public class DownloadTransferManager extends
        TransferViewModel<ItemInfo, TransferItemInfo, MobileConnectState> {
    public DownloadTransferManager(
            @NotNull ItemHolder<ItemInfo> mediaItemHolder,
            @NotNull ItemMapper<ItemInfo, TransferItemInfo> itemMapper,
            @NotNull Observable<TransferEvent<ItemInfo>> transferEvents,
            @NotNull Observable<TransferPendingInfo<ItemInfo>> pendingItems,
            @NotNull Observable<NetworkStatus> networkStatus,
            @NotNull Observable<NetworkConstraint> networkConstraint,
            @NotNull Observable<RoamingConstraint> roamingConstraint,
            @NotNull Observable<TransferControlStatus> transferControlStatus,
            @NotNull Observable<Boolean> offlineMode,
            @NotNull Observable<BatteryLevelControllerI.BatteryStatus> batteryStatus,
            @NotNull Observable<Boolean> credentialCheckPending,
            @NotNull Function0<Boolean> getForced,
            @NotNull Function1<? super TransferState<TransferItemInfo>, ? extends MobileConnectState> transferStateMapper,
            Observable<TransferViewIntent> intents,
            @NotNull IntentHandler intentHandler
    ) {
        // Forwards all fifteen arguments in the declared order. offlineMode and
        // credentialCheckPending are both Observable<Boolean>, so swapping them would still
        // compile but bind each stream to the wrong parameter.
        super(
                mediaItemHolder,
                itemMapper,
                transferEvents,
                pendingItems,
                networkStatus,
                networkConstraint,
                roamingConstraint,
                transferControlStatus,
                offlineMode,
                batteryStatus,
                credentialCheckPending,
                getForced,
                transferStateMapper,
                intents,
                intentHandler);
    }
}
