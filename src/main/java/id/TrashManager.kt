package id

import app.sapi.SapiError
import com.gallavio.trash.sapi.TrashSapi
import io.reactivex.rxjava3.core.Completable
import java.io.IOException

/**
 * Empties the account's trash on the server.
 */
class TrashManager(private val trashSapi: TrashSapi) {

    /** Completes once the server has emptied the trash; an error answer fails it. */
    fun emptyTrash(): Completable = trashSapi.emptyTrash().flatMapCompletable { body ->
        if (SapiError.isErrorBody(body.bytes())) Completable.error(IOException("The trash could not be emptied"))
        else Completable.complete()
    }
}
