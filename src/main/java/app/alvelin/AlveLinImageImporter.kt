package app.alvelin

import com.gallavio.alvelin.CreationDateWriter
import com.gallavio.alvelin.ImageImporter
import com.gallavio.storage.LocalItemHandler
import io.reactivex.rxjava3.core.Maybe
import java.io.File

/**
 * Imports the picture file of the local pic of the day into the gallery, dated with the picture's
 * date. A twin already in the gallery means that the picture was imported before.
 */
class AlveLinImageImporter(@Transient private val localItemHandler: LocalItemHandler) : ImageImporter {

    override fun importImageFile(file: File, creationDate: Long): Maybe<Long> =
        localItemHandler.importFile(file, LocalItemHandler.OperationType.Manual, CreationDateWriter(creationDate))
            .flatMapMaybe { result ->
                when (result) {
                    is LocalItemHandler.ImportResult.Success -> Maybe.just(result.pendingUpload.itemId)
                    is LocalItemHandler.ImportResult.TwinDetected -> Maybe.error(ImageImporter.LocalPictureAlreadyImported())
                    is LocalItemHandler.ImportResult.GenericError -> Maybe.error(result.throwable)
                    else -> Maybe.empty()
                }
            }
}
