package app.label

import app.folderutil.checkResponse
import app.folderutil.checkSuccess
import app.http.ServiceCreator
import com.gallavio.label.model.GetLabelRequest
import com.gallavio.label.model.Label
import com.gallavio.label.model.RemoveLabelShareRequest
import com.gallavio.label.model.RemoveLabelsShareRequest
import com.gallavio.label.model.SetLabelCollaborativeRequest
import com.gallavio.label.sapi.LabelSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * A label's sharing on the server: removing the share of one or several labels, and reading or
 * setting whether a label is collaborative.
 */
class LabelRepository(authenticatedRestProvider: ServiceCreator) {

    private val labelService: LabelSapi = authenticatedRestProvider.createService(LabelSapi::class.java)

    fun removeLabelShare(labelId: Long): Completable =
        labelService.removeLabelShare(BaseApiWrapper(RemoveLabelShareRequest(labelId)))
            .map { it.checkResponse() }
            .ignoreElement()

    fun removeLabelsShare(labelsIds: List<Long>): Completable =
        labelService.removeLabelsShare(BaseApiWrapper(RemoveLabelsShareRequest(labelsIds)))
            .map { it.checkResponse() }
            .ignoreElement()

    /**
     * Emits whether the label of the given origin is collaborative, or nothing when the server
     * does not know the label.
     */
    fun isCollaborative(labelId: Long, origin: String): Observable<Boolean> =
        labelService.getLabel(BaseApiWrapper(GetLabelRequest(listOf(labelId), listOf(origin))))
            .map { it.checkSuccess() }
            .flatMapObservable { response -> Observable.fromIterable(response.data.labels.map { it.collaborative }) }

    /**
     * The server's labels of the given ids and origins.
     */
    fun getLabels2(labelIds: List<Long>, origins: List<String>): Single<List<Label>> =
        labelService.getLabel(BaseApiWrapper(GetLabelRequest(labelIds, origins)))
            .map { it.checkSuccess() }
            .map { it.data.labels }

    fun setLabelCollaborative(labelId: Long, collaborative: Boolean): Completable =
        labelService.setLabelCollaborative(BaseApiWrapper(SetLabelCollaborativeRequest(labelId, collaborative)))
            .map { it.checkResponse() }
            .ignoreElement()
}
