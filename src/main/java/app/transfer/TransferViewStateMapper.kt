/*
 * Turns a transfer state into a MobileConnectState for display. The status picks the subtype,
 * which is then filled with localized strings, item details and navigation targets. toViewState is
 * the single entry point. Each private string getter asks the MessageResolver for a key plus the
 * subclass's transferTag, so one mapper serves several transfer kinds by overriding only
 * transferTag and actionTargets. Nothing is cached: every call reads the strings again and builds
 * fresh route objects.
 */
package app.transfer

import transferstate.MobileConnectState

import app.localization.MessageResolver
import com.gallavio.client.controller.Controller
import com.gallavio.transfer.TransferStatus
import transfer.TransferItemInfo

/**
 * Subclasses supply transferTag and actionTargets, and everything else is shared; the resolver is
 * the only stored field.
 */
abstract class TransferViewStateMapper(
    private val localization: MessageResolver,
) {
    /**
     * Maps one state snapshot and has no side effects beyond string lookups. A null item leaves
     * fileName, fileSize, mediaType and thumbnailPath null in every branch, and a null itemsCount
     * leaves details null. Any status without a branch here reaches the else and throws
     * IllegalArgumentException with the state in its message, so a new status needs its own
     * branch.
     */
    fun toViewState(state: com.gallavio.transfer.TransferState<TransferItemInfo>): MobileConnectState =
        when (state.status) {
            // Pending, Running and Validating use the plain details key and carry no subtitle;
            // every other status apart from Idle uses the noconnection details key and adds a
            // subtitle.
            TransferStatus.Pending ->
                MobileConnectState.Pending(
                    title = titlePending,
                    details = getDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            // Idle maps to a fixed object with no text or item data, so nothing is resolved for
            // it.
            TransferStatus.Idle -> MobileConnectState.IdleViewState

            TransferStatus.TermsAndConditionsNotAccepted ->
                MobileConnectState.TermsAndConditionsNotAccepted(
                    title = titleTermsAndConditions,
                    subtitle = subtitleTermsAndConditions,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            TransferStatus.MandatoryEmailNotSet ->
                MobileConnectState.MandatoryEmailNotSet(
                    title = titleEmailNotSet,
                    subtitle = subtitleEmailNotSet,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            TransferStatus.Failed ->
                MobileConnectState.Failed(
                    title = titleFailed,
                    subtitle = subtitleFailed,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            // Only branch that forwards state.progress; its range and units pass through from
            // TransferState unchanged.
            TransferStatus.Running ->
                MobileConnectState.Running(
                    title = titleRunning,
                    details = getDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    progress = state.progress,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            TransferStatus.Validating ->
                MobileConnectState.Validating(
                    title = titleValidating,
                    details = getDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            // NoConnection, Roaming and NeedWifi share the noconnection details wording, but each
            // resolves its own title and subtitle keys.
            TransferStatus.NoConnection ->
                MobileConnectState.NoConnection(
                    title = titleNoConnection,
                    subtitle = subtitleNoConnection,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            // Roaming offers the home and settings screens, both without extras, through the
            // shared roamingTargets rather than the subclass.
            TransferStatus.Roaming ->
                MobileConnectState.Roaming(
                    title = titleRoaming,
                    subtitle = subtitleRoaming,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                    routeToScreen = roamingTargets,
                )

            TransferStatus.NeedWifi ->
                MobileConnectState.NeedWifi(
                    title = titleNeedWifi,
                    subtitle = subtitleNeedWifi,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            // Both storage branches route through the subclass's actionTargets, so the navigation
            // for these two statuses differs per transfer kind.
            TransferStatus.NeedStorage ->
                MobileConnectState.NeedStorage(
                    title = titleNeedStorage,
                    subtitle = subtitleNeedStorage,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                    routeToScreen = actionTargets,
                )

            // Reuses the NeedStorage title; only the subtitle key, ending in _noupgrade, tells the
            // two states apart on screen.
            TransferStatus.NeedStorageNoUpgrade ->
                MobileConnectState.NeedStorageNoUpgrade(
                    title = titleNeedStorage,
                    subtitle = subtitleNeedStorageNoUpgrade,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                    routeToScreen = actionTargets,
                )

            // Paused and AutoPaused map the same way except for their title and subtitle keys, and
            // neither carries progress.
            TransferStatus.Paused ->
                MobileConnectState.Paused(
                    title = titlePaused,
                    subtitle = subtitlePaused,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            TransferStatus.AutoPaused ->
                MobileConnectState.AutoPaused(
                    title = titleAutoPaused,
                    subtitle = subtitleAutoPaused,
                    details = getNoConnectionDetails(state.itemsCount),
                    fileName = state.item?.name,
                    fileSize = state.item?.size,
                    mediaType = state.item?.mediaType,
                    thumbnailPath = state.item?.thumbnailPath,
                )

            else -> throw IllegalArgumentException("Cannot create view state for: $state")
        }

    // Suffix that selects the transfer-specific localized strings
    abstract val transferTag: String

    /**
     * Each string is a get() property, not a stored value, so it is resolved on every read.
     * transferTag is therefore read only after the subclass is fully constructed, which means the
     * override is already initialised. For UploadViewStateMapper, this requests
     * transferview_title_pending with the suffix upload.
     */
    private val titlePending: String get() = localization.getStringWithSuffix("transferview_title_pending", transferTag)

    private val titleValidating: String get() = localization.getStringWithSuffix("transferview_title_validating", transferTag)

    private val titleRunning: String get() = localization.getStringWithSuffix("transferview_title_running", transferTag)

    private val titlePaused: String get() = localization.getStringWithSuffix("transferview_title_paused", transferTag)

    private val titleFailed: String get() = localization.getStringWithSuffix("transferview_title_failed", transferTag)

    private val titleNoConnection: String get() = localization.getStringWithSuffix("transferview_title_noconnection", transferTag)

    private val titleRoaming: String get() = localization.getStringWithSuffix("transferview_title_roaming", transferTag)

    private val titleNeedWifi: String get() = localization.getStringWithSuffix("transferview_title_needwifi", transferTag)

    private val titleNeedStorage: String get() = localization.getStringWithSuffix("transferview_title_needstorage", transferTag)

    private val titleTermsAndConditions: String get() = localization.getStringWithSuffix("transferview_title_terms_and_condition", transferTag)

    private val titleEmailNotSet: String get() = localization.getStringWithSuffix("transferview_title_email_not_set", transferTag)

    private val titleAutoPaused: String get() = localization.getStringWithSuffix("transferview_title_autopaused", transferTag)

    private val subtitleFailed: String get() = localization.getStringWithSuffix("transferview_subtitle_failed", transferTag)

    private val subtitlePaused: String get() = localization.getStringWithSuffix("transferview_subtitle_paused", transferTag)

    private val subtitleNoConnection: String get() = localization.getStringWithSuffix("transferview_subtitle_noconnection", transferTag)

    private val subtitleRoaming: String get() = localization.getStringWithSuffix("transferview_subtitle_roaming", transferTag)

    private val subtitleNeedWifi: String get() = localization.getStringWithSuffix("transferview_subtitle_needwifi", transferTag)

    private val subtitleNeedStorage: String get() = localization.getStringWithSuffix("transferview_subtitle_needstorage", transferTag)

    private val subtitleNeedStorageNoUpgrade: String
        get() = localization.getStringWithSuffix("transferview_subtitle_needstorage_noupgrade", transferTag)

    private val subtitleTermsAndConditions: String get() = localization.getStringWithSuffix("transferview_subtitle_terms_and_condition", transferTag)

    private val subtitleEmailNotSet: String get() = localization.getStringWithSuffix("transferview_subtitle_email_not_set", transferTag)

    private val subtitleAutoPaused: String get() = localization.getStringWithSuffix("transferview_subtitle_autopaused", transferTag)

    /**
     * Routes used for NeedStorage and NeedStorageNoUpgrade; each subclass decides the screens and
     * extras.
     */
    abstract val actionTargets: TransferRouteToScreen

    /**
     * Returns null when the count is null, otherwise the quantity string for that count. For
     * example, 3 items asks for transferview_details_noconnection with quantity 3. Used by every
     * status outside Pending, Running, Validating and Idle.
     */
    private fun getNoConnectionDetails(transfersCount: Int?) =
        transfersCount?.let { localization.getQuantityString("transferview_details_noconnection", transfersCount) }

    /**
     * Same null rule as getNoConnectionDetails, but with the transferview_details key used while a
     * transfer is pending, validating or running.
     */
    private fun getDetails(transfersCount: Int?) =
        transfersCount?.let { localization.getQuantityString("transferview_details", transfersCount) }

    /**
     * Built anew on each read; the list pairs each screen ID with a null extras value, with home
     * first and settings second.
     */
    private val roamingTargets
        get() =
            TransferRouteToScreen(
                listOf(
                    Controller.ScreenID.HOME_SCREEN_ID to null,
                    Controller.ScreenID.SETTINGS_SCREEN_ID to null,
                ),
            )

    /**
     * Empty companion; it lets other code attach extension members to
     * TransferViewStateMapper.Companion.
     */
    companion object
}
