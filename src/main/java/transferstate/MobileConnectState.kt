/*
 * A closed set of screen states, each a ViewState, for one transfer item. Most variants carry the
 * same nullable text fields (title, subtitle, details) plus file name, size, media type and
 * thumbnail path, so a renderer can read them the same way across states. Because the interface is
 * sealed, a when over it can be exhaustive without an else branch, and adding a variant forces
 * each such when to handle it. Three variants also need a non-null TransferRouteToScreen and have
 * no defaults.
 */
package transferstate

import app.transfer.TransferRouteToScreen
import com.gallavio.util.DownloadProgress
import transfer.ViewState

sealed interface MobileConnectState : ViewState {
    /**
     * All seven properties default to null, so AutoPaused() with no arguments is valid, and
     * readers must null-check every field.
     */
    data class AutoPaused(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    data class Failed(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    /**
     * An object rather than a data class: it holds no fields and has one instance, so both `is`
     * and `==` match it.
     */
    object IdleViewState : MobileConnectState

    data class MandatoryEmailNotSet(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    /**
     * Unlike the defaulted variants, every property must be passed, even when null, and
     * routeToScreen cannot be null, so a call takes eight arguments.
     */
    data class NeedStorage(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen,
    ) : MobileConnectState

    /**
     * Same fields as NeedStorage, yet a distinct type, so data-class equality never treats a
     * NeedStorage and a NeedStorageNoUpgrade with equal fields as equal.
     */
    data class NeedStorageNoUpgrade(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen,
    ) : MobileConnectState

    data class NeedWifi(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    data class NoConnection(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    data class Paused(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    /**
     * Has no subtitle, as with Running and Validating, so code reading subtitle across variants
     * must branch on type.
     */
    data class Pending(
        val title: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    /**
     * Like NeedStorage, every argument is required, including a non-null routeToScreen.
     */
    data class Roaming(
        val title: String?,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
        val routeToScreen: TransferRouteToScreen,
    ) : MobileConnectState

    /**
     * The only variant with a DownloadProgress; it is nullable and defaults to null, so Running
     * can be built with no progress value.
     */
    data class Running(
        val title: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val progress: DownloadProgress? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    data class TermsAndConditionsNotAccepted(
        val title: String? = null,
        val subtitle: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState

    /**
     * Has exactly Pending's fields, without subtitle; only the type tells the two apart.
     */
    data class Validating(
        val title: String? = null,
        val details: String? = null,
        val fileName: String? = null,
        val fileSize: Long? = null,
        val mediaType: String? = null,
        val thumbnailPath: String? = null,
    ) : MobileConnectState
}
