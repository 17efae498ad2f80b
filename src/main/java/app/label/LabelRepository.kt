package app.label

import com.gallavio.label.model.GetLabelRequest
import com.gallavio.label.model.RemoveLabelShareRequest
import com.gallavio.label.model.RemoveLabelsShareRequest
import com.gallavio.label.model.SetLabelCollaborativeRequest
import com.gallavio.label.sapi.LabelSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * The server's label calls (share removal, collaborative flag) over [LabelSapi], by remote label id.
 */
class LabelRepository(private val labelService: LabelSapi) {

    fun removeLabelShare(labelId: Long): Completable =
        labelService.removeLabelShare(BaseApiWrapper(RemoveLabelShareRequest(labelId))).ignoreElement()

    fun removeLabelsShare(labelsIds: List<Long>): Completable =
        labelService.removeLabelsShare(BaseApiWrapper(RemoveLabelsShareRequest(labelsIds))).ignoreElement()

    fun setLabelCollaborative(labelId: Long, collaborative: Boolean): Completable =
        labelService.setLabelCollaborative(BaseApiWrapper(SetLabelCollaborativeRequest(labelId, collaborative)))
            .ignoreElement()

    fun isCollaborative(labelId: Long, origin: String): Observable<Boolean> =
        labelService.getLabel(BaseApiWrapper(GetLabelRequest(listOf(labelId), listOf(origin))))
            .flatMapObservable { response -> Observable.fromIterable(response.data.labels) }
            .filter { it.labelid == labelId }
            .map { it.collaborative }
}
