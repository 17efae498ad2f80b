/*
 * Implements media link retrieval and deletion over one DorleVanSapi service created at
 * construction. Each call sends a single request and passes the response through a check helper.
 * It then maps the result to the interface's type: a list built by createCursorList, or plain
 * completion.
 */
package data.dorlevan

import app.folderutil.checkResponse
import app.folderutil.checkSuccess
import app.http.ServiceCreator
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.dorlevan.sapi.DeleteMediaLinksRequest
import com.gallavio.dorlevan.sapi.DorleVanSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class MediaSharedLinkRepositoryImpl(
    authenticatedRestProvider: ServiceCreator
) : MediaSharedLinkRepository {

    /**
     * The service is created once per repository, so every call on this instance shares it.
     */
    private var api: DorleVanSapi =
        authenticatedRestProvider.createService(DorleVanSapi::class.java)

    /**
     * Kotlin gives this override the interface's defaults, so an omitted limit is 100 and an
     * omitted cursor is null.
     */
    override fun getDorleVan(limit: Int, cursor: String?): Single<List<MediaSharedLink>> {
        return api.getMediaLinks(limit, cursor)
            .map { it.checkSuccess() }
            .map { it.data.createCursorList() }
    }

    override fun deleteLinks(linkIds: List<Long>): Completable {
        // ignoreElement drops the checked response, so the caller sees only completion or an
        // error.
        return api.deleteMediaLinks(BaseApiWrapper(DeleteMediaLinksRequest(linkIds)))
            .map { it.checkResponse() }
            .ignoreElement()
    }
}
