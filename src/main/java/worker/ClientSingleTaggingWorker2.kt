package worker

import android.net.Uri
import app.syvebex.SyveBexItem
import com.gallavio.tagging.single.ClientSingleTaggingWorkerResult
import io.reactivex.rxjava3.core.Single

/**
 * The work of tagging one new picture on the device: its tags are generated from the local uri and
 * saved for the item on the server. connectionId is the work's attempt count.
 */
internal interface ClientSingleTaggingWorker2 {
    fun process(localItemUri: Uri, syveBexItem: SyveBexItem, connectionId: Int): Single<ClientSingleTaggingWorkerResult>
}
