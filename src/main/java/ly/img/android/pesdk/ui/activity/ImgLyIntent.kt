/*
 * Wraps an Android Intent that launches an editor activity, storing a SettingsList inside it as a
 * Bundle under a named extra and reading it back on demand. The wrapper is itself Parcelable by
 * writing only the inner intent, and the companion's CREATOR and createFromIntent rebuild it
 * through a private concrete subclass. Launching goes through requestPermissionsThenStart, which
 * filters the requested permissions down to those not yet held. It starts the activity at once
 * when PermissionUtils reports them held, and otherwise requests them with a callback that starts
 * the activity on grant. Delegator routes these calls to whichever activity or fragment the caller
 * supplied.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.utils.PermissionUtils

abstract class ImgLyIntent : Parcelable {

    /**
     * The real internal intent
     */
    protected val intent: Intent

    /**
     * Creates an Intent that will start the given activity.
     */
    protected constructor(activity: Activity, activityClass: Class<out Activity>) {
        intent = Intent(activity, activityClass)
    }

    protected constructor(intent: Intent) {
        this.intent = intent
    }

    protected enum class Extra {
        SETTINGS_LIST
    }

    /**
     * The settings are parsed again from the stored Bundle on every read, and the getter throws if
     * the extra is absent or holds no settings list, as with an intent never passed through
     * setSettingsList.
     */
    open protected val settingsList: SettingsList
        get() = extractSettingsList(intent.getBundleExtra(Extra.SETTINGS_LIST.name))
                ?: throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")


    open protected fun setSettingsList(settingsList: SettingsList): ImgLyIntent {
        // Drops any earlier settings bundle before storing the new one, so repeated calls keep
        // only the latest list.
        intent.removeExtra(Extra.SETTINGS_LIST.name)
        intent.putExtra(Extra.SETTINGS_LIST.name, toBundle(settingsList))
        return this
    }

    protected open fun extractSettingsList(bundle: Bundle?): SettingsList? {
        if (bundle != null) {
            // Reads the same "BUNDLE" key that toBundle writes, so the two methods must keep using
            // the same key.
            return bundle.getParcelable("BUNDLE")
        }
        return null
    }

    protected open fun toBundle(parcelable: Parcelable): Bundle {
        val bundle = Bundle()
        bundle.putParcelable("BUNDLE", parcelable)
        return bundle
    }

    /**
     * Nothing in this class writes this extra or the broadcast name, so both are null unless the
     * wrapped intent already carries them.
     */
    open val broadcastPermission: String?
        get() = intent.getStringExtra("BROADCAST_PERMISSION")

    open val broadcastName: String?
        get() = intent.getStringExtra("BROADCAST_NAME")

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the inner intent is written, matching the parcel constructor, which reads it back with
     * the Intent class loader and throws if it is null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intent, flags)
    }

    protected constructor(parcel: Parcel) {
        intent = parcel.readParcelable(Intent::class.java.classLoader)!!
    }


    /**
     * Besides requesting permissions, this also starts the activity, either at once or after the
     * grant, using resultId as the request code.
     */
    open fun requestPermissions(context: Fragment, resultId: Int, permissions: Array<String>) {
        requestPermissionsThenStart(Delegator(context), resultId, permissions)
    }

    protected fun requestPermissionsThenStart(delegator: Delegator, resultId: Int, permissions: Array<String>) {
        // Keeps only permissions not already granted, so the request asks for nothing the app
        // already holds.
        val permissionsToCheck = collectPermissions(delegator.getContext(), permissions)

        if (PermissionUtils.hasPermissions(delegator.getContext(), permissionsToCheck)) {
            delegator.startActivityForResult(intent, resultId)
        } else {
            PermissionUtils.requestPermissions(delegator, permissionsToCheck, PermissionCallback(delegator, this, resultId))
        }
    }

    /**
     * Passes the PermissionUtils result on to the delegator's listener; on grant the listener is
     * notified before the stored intent is launched with the same resultId.
     */
    private class PermissionCallback(val delegator: Delegator, val imgLyIntent: ImgLyIntent, val resultId: Int) : PermissionUtils.Callback {
        override fun onPermissionDenied() {
            delegator.notifyPermissionDenied()
        }

        override fun onPermissionGranted() {
            delegator.notifyPermissionGranted()
            delegator.startActivityForResult(imgLyIntent.intent, resultId)
        }

    }

    /**
     * Each constructor sets exactly one target, and every method dispatches to whichever target
     * field is non-null.
     */
    class Delegator {
        constructor(activity: Activity) {
            this.activity = activity
            fragment = null
            supportFragment = null
            listener = activity as? PermissionUtils.Callback
        }

        constructor(fragment: Fragment) {
            activity = null
            this.fragment = null
            this.supportFragment = fragment
            // Uses the hosting activity as the listener when the fragment itself does not
            // implement the callback; if neither does, the listener stays null and the notify
            // calls do nothing.
            listener = fragment as? PermissionUtils.Callback ?: fragment.activity as? PermissionUtils.Callback
        }

        private val activity: Activity?
        private val fragment: android.app.Fragment?
        private val supportFragment: Fragment?
        private val listener: PermissionUtils.Callback?

        fun getContext(): Context = activity ?: fragment?.activity ?: supportFragment!!.activity!!

        fun notifyPermissionDenied() = listener?.onPermissionDenied()

        fun notifyPermissionGranted() = listener?.onPermissionGranted()

        fun requestPermissions(permissions: Array<String>, requestCode: Int) {
            when {
                activity != null -> activity.requestPermissions(permissions, requestCode)
                fragment != null -> fragment.requestPermissions(permissions, requestCode)
                else -> supportFragment!!.requestPermissions(permissions, requestCode)
            }
        }

        fun startActivityForResult(intent: Intent?, resultId: Int) {
            when {
                activity != null -> activity.startActivityForResult(intent, resultId)
                fragment != null -> fragment.startActivityForResult(intent, resultId)
                else -> supportFragment!!.startActivityForResult(intent!!, resultId)
            }
        }
    }

    /**
     * Concrete subclass that lets the companion instantiate the abstract type when restoring from
     * a parcel or wrapping an existing intent.
     */
    private class AbstractBreak : ImgLyIntent {
        constructor(intent: Intent) : super(intent)
        constructor(parcel: Parcel) : super(parcel)
    }

    companion object {
        /**
         * Exposed from EditorSDKResult.Keys as static fields so Java callers can read result
         * extras.
         */
        @JvmField
        val resultKeyOne = EditorSDKResult.Keys.resultKeyOne

        @JvmField
        val resultKeyTwo = EditorSDKResult.Keys.resultKeyTwo

        @JvmField
        val resultKeyThree = EditorSDKResult.Keys.resultKeyThree

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<ImgLyIntent> = object : Parcelable.Creator<ImgLyIntent> {
            override fun createFromParcel(source: Parcel): ImgLyIntent = AbstractBreak(source)
            override fun newArray(size: Int): Array<ImgLyIntent?> = arrayOfNulls(size)
        }

        /**
         * Wraps the given intent by reference, so later reads see its current extras.
         */
        @JvmStatic
        fun createFromIntent(intent: Intent): ImgLyIntent {
            return AbstractBreak(intent)
        }

        private fun collectPermissions(context: Context, permissions: Array<String>): Array<String> {
            // The list is sized for the case where every permission is missing; for example,
            // [CAMERA, STORAGE] with CAMERA already held yields [STORAGE].
            val list = ArrayList<String>(permissions.size)
            for (permission in permissions) {
                if (!PermissionUtils.hasPermission(context, permission)) list.add(permission)
            }
            return list.toTypedArray()
        }

    }
}
