/*
 * Base for parcelable config assets identified by a string id. The public id gains a suffix when a
 * subclass reports a legacy version, while equality and hashing use only the class and the bare
 * id. Assets can be flagged temporary together with an optional resolver. Subclasses parcel their
 * own fields after this base state.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.AssetResolver

abstract class AbstractAsset : Parcelable {

    abstract val configType: Class<out AbstractAsset>

    open val legacyVersion: SemVersion?
        get() = null

    val idWithoutVersion: String

    val id: String
        get() {
            // For example, bare id "abc" with legacy version 1.2.0 gives "abc-v1_2_0".
            legacyVersion?.let {
                return "$idWithoutVersion-v${it.major}_${it.minor}_${it.patch}"
            }
            return idWithoutVersion
        }

    val isTemporary: Boolean
        get() = parcelableIsTemporary

    val resolver: AssetResolver<*>?
        get() = parcelableResolver

    var parentId: String? = null
    private var parcelableIsTemporary: Boolean = false
    private var parcelableResolver: AssetResolver<*>? = null

    constructor(id: String) {
        idWithoutVersion = id
    }

    @JvmOverloads
    protected fun flagAsTemporary(assetsResolver: AssetResolver<*>? = null) {
        this.parcelableResolver = assetsResolver
        this.parcelableIsTemporary = true
    }


    interface AssetList {
        fun getAsset(index: Int): AbstractAsset
        val size: Int
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as AbstractAsset

        return idWithoutVersion == other.idWithoutVersion
    }

    override fun hashCode(): Int {
        return idWithoutVersion.hashCode()
    }

    /**
     * The written order is parentId, bare id, temporary byte, then resolver, and it must match the
     * read order in the parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(parentId)
        dest.writeString(idWithoutVersion)
        dest.writeByte(if (isTemporary) 1.toByte() else 0)
        dest.writeParcelable(parcelableResolver, flags)
    }

    protected constructor(parcel: Parcel) {
        parentId = parcel.readString()
        // A missing id in the parcel throws here.
        idWithoutVersion = parcel.readString()!!
        parcelableIsTemporary = parcel.readByte().toInt() == 1
        parcelableResolver = parcel.readParcelable(AssetResolver::class.java.classLoader!!)
    }
}
