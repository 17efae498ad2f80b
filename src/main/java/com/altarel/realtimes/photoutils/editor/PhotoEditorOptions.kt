/*
 * Holds mutable settings for the photo editor, namely sharing, closing and toast flags, a
 * save-button text id, a custom-action flag and an optional file name and save directory, and
 * carries them across a Parcel. writeToParcel and the creator must list the fields in the same
 * order, so a new field needs a matching write and read at the same position.
 */
package com.altarel.realtimes.photoutils.editor

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/**
 * A set of options that affect photo editor behaviour.
 */
class PhotoEditorOptions(
        var isSharingEnabled: Boolean = true,
        var closeAfterSave: Boolean = false,
        var saveButtonTextOverrideId: Int = 0,
        var showToastAfterSave: Boolean = true,
        var customActionEnabled: Boolean = false,
        var fileName: String? = null,
        var saveDir: File? = null
) : Parcelable {


    fun shouldCloseAfterSave(): Boolean {
        return closeAfterSave
    }

    fun shouldShowToastAfterSave(): Boolean {
        return showToastAfterSave
    }


    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as 1 or 0; on reading, any nonzero int counts as true.
        parcel.writeInt(if (isSharingEnabled) 1 else 0)
        parcel.writeInt(if (closeAfterSave) 1 else 0)
        parcel.writeInt(saveButtonTextOverrideId)
        parcel.writeInt(if (showToastAfterSave) 1 else 0)
        parcel.writeInt(if (customActionEnabled) 1 else 0)
        parcel.writeString(fileName)
        // saveDir goes through Java serialization, so a null directory is written and read back as
        // null.
        parcel.writeSerializable(saveDir)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoEditorOptions> = PhotoEditorOptionsCreator()
    }

    class PhotoEditorOptionsCreator : Parcelable.Creator<PhotoEditorOptions> {
        override fun createFromParcel(parcel: Parcel): PhotoEditorOptions {
            // Arguments are read in exactly the order writeToParcel wrote them, matching the
            // constructor's parameter order.
            return PhotoEditorOptions(
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readSerializable() as File?
            )
        }

        override fun newArray(size: Int): Array<PhotoEditorOptions?> {
            return arrayOfNulls(size)
        }
    }
}
