package com.gallavio.photoeditorpackage.model

import java.io.Serializable
import qg.c_2

/**
 * packages is nullable, so callers must handle a missing list.
 */
class CustomPhotoEditorPackages(
    @field:c_2("packages")
    val packages: List<CustomPhotoEditorPackage>?
) : Serializable
