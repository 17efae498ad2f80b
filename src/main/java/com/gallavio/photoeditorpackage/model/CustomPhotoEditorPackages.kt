/*
 * Root JSON object holding the package list, which is declared nullable so it may be null.
 */
package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

class CustomPhotoEditorPackages(
    @field:SerializedName("packages")
    val packages: List<CustomPhotoEditorPackage>?
) : Serializable
