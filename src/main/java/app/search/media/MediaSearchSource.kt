/*
 * Supplies the sort order and the search filter for a media query. A search constraint is split
 * into terms, and for each term the guids of matching items are gathered from the file name,
 * parent folder names, stored metadata paths, the dropbox origin, labels of enabled origins and
 * any subclass extras. Only guids found for every term are kept. They become a guid IN clause, or
 * a fixed guid = -1 clause when no guid is common to all terms.
 */
package app.search.media

import app.mediametadata.MediaMetadataUtils
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.BaseSource
import com.gallavio.client.source.FolderSource
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.SqlInClause
import com.gallavio.search.SearchTermSplitter
import com.gallavio.util.StringUtil
import dropbox.DropboxMetadataTable

open class MediaSearchSource(sourcePlugin: BaseSource, controller: Controller, private val criterion: OrderingCriterion) : MediaQueryBuilder(sourcePlugin, controller) {

    override fun getOrdering(): OrderingCriterion {
        return criterion
    }

    /**
     * Hook for subclasses to add guids for one search term; it receives the term, not the whole
     * constraint, and its result joins the per-term union.
     */
    protected open fun extraGuids(ignoredConstraint: String): List<String> {
        return emptyList()
    }

    override fun getSortOrder(): String {
        // Ties on the sort column fall back to the guid read as an integer, or the id when guid is
        // null. Example: column "date" with a blank direction gives "date DESC, COALESCE(CAST(guid
        // AS INTEGER),id) DESC".
        return criterion.column + this.orderClause() + ", COALESCE(CAST(guid AS INTEGER),id) DESC"
    }

    protected override fun buildSearchSelection(constraint: String?): MediaQueryBuilder.Selection2? {
        var selection: MediaQueryBuilder.Selection2? = null

        // A null or empty constraint leaves the selection null, so no search filter is built.
        if (constraint != null && constraint.length != 0) {
            val guidsForTerms = SearchTermSplitter(constraint).splitTerms().map { term -> guidsForSearchTerm(term) }
            // Terms are combined with AND semantics: "beach" giving {1,2,3} and "2020" giving
            // {2,3,5} leaves {2,3}.
            val guidsCommonToAllSearchTerms: List<String> = guidsForTerms.reduce { acc, other ->
                acc.intersect(other.toHashSet()).toList()
            }

            if (guidsCommonToAllSearchTerms.isNotEmpty()) {
                val clause = SqlInClause.stringInClause("guid", guidsCommonToAllSearchTerms)
                selection = MediaQueryBuilder.Selection2(clause, null)
            } else {
                // Used when no guid matches every term.
                selection = MediaQueryBuilder.Selection2("guid = ?", arrayOf("-1"))
            }

        }

        return selection
    }

    private fun guidsForSearchTerm(term: String): List<String> {
        // Union removes duplicates across sources and keeps first-seen order, so a guid matched by
        // both name and folder appears once.
        val nameQueryUnion = nameGuids(term).union(localGuids(term))
        val q2Union = nameQueryUnion.union(metadataGuids(term))
        val q3Union = q2Union.union(dropboxGuids(term))
        val guidsFromDatasourceItems = q3Union.union(originGuids(term))
        val guidsFromOtherTables = guidsFromDatasourceItems.union(extraGuids(term))

        return guidsFromOtherTables.toList()
    }

    private fun orderClause(): String {
        // An explicit ASC or DESC suffix on the column wins and nothing is added; otherwise the
        // criterion's direction is used, defaulting to DESC. The suffix check is case-sensitive,
        // so "size asc" still gets a direction appended.
        return if (!this.criterion.column.endsWith("DESC") && !this.criterion.column.endsWith("ASC")) {
            if (!StringUtil.isBlank(this.criterion.getDirection())) " " + this.criterion.getDirection() else " DESC"
        } else {
            ""
        }
    }

    // Search filename
    private fun nameGuids(term: String) = MediaMetadataUtils.findGuidsMatching(term, dataSource.table, "name")

    // Search in every parent folder
    private fun localGuids(term: String): List<String> {
        val folderIds = FolderSource().searchFolderIds(term)
        // A null or empty folder id list skips the guid lookup and yields no guids.
        return folderIds?.takeIf { it.isNotEmpty() }
            ?.let { l -> MediaMetadataUtils.getGuidsByParentFolderIds(l, dataSource.table) }
            ?: emptyList()
    }

    private fun metadataGuids(term: String): List<String> {
        // Item ids whose stored path matches the term are mapped to guids in this source's table.
        val idListFromMetadata = DropboxMetadataTable(dataSource).findItemIdsByPath(term)
        return idListFromMetadata?.takeIf { it.isNotEmpty() }
            ?.let { l -> MediaMetadataUtils.getGuidsByIdList(l, dataSource.table) }
            ?: emptyList()
    }

    // Match items with the "dropbox" origin when the term mentions it
    private fun dropboxGuids(term: String) = if (term.contains("dropbox", ignoreCase = true)) {
        // The match is case-insensitive, so a term such as "MyDropbox" also selects every
        // dropbox-origin item.
        MediaMetadataUtils.getGuidsByOrigin("dropbox", dataSource.table)
    } else {
        emptyList()
    }

    // Search labels of the enabled origins
    private fun originGuids(term: String): List<String> {
        // Labels are searched only within the origins listed by originLabels, then mapped to item
        // guids; null or empty results give no guids.
        return labels.searchLabelIds(originLabels(), term)
            ?.takeIf { it.isNotEmpty() }
            ?.let { l -> tableInfo.getItemGuidsForLabels(l) }
            ?: emptyList()
    }

    // Label origins searched for this source
    private fun originLabels(): List<String> {
        return mutableListOf<String>().apply {
            // DEFAULT is always searched; face, tagged and geo origins are added only when the
            // data source enables them.
            add(Labels.Origin.DEFAULT.toString())
            if (dataSource.isFaceLabelsEnabled())
                add(Labels.Origin.FACE.toString())
            if (dataSource.isTaggedLabelsEnabled())
                add(Labels.Origin.TAGGED.toString())
            if (dataSource.isGeoLabelsEnabled())
                add(Labels.Origin.GEOLOCALIZED.toString())
        }
    }

    companion object
}
