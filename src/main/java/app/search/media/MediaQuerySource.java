/*
 * Declares the media query contract: a full query with every filter, a short default query, and
 * the ordering criterion the source sorts by.
 */
package app.search.media;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.FolderData;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;

import java.io.IOException;
import java.util.Map;

import app.dropped.ExternalService;

public interface MediaQuerySource {
    /**
     * Null or false arguments leave their filters out; a non-null label limits results to that
     * label's members.
     */
    Cursor2 query(String[] columns,
                  Map<String, String> columnsAlias,
                  String limit,
                  Label label,
                  FolderData folderData,
                  ExternalService externalService,
                  String search,
                  String mediaType,
                  boolean favoritesOnly,
                  String fileFilters,
                  String artistName,
                  boolean localFileOnly,
                  DateRange dateRange,
                  boolean filterByUploadContentState) throws IOException;

    /**
     * Same as query with every extra filter left off.
     */
    Cursor2 queryDefault(String[] columns,
                         Map<String, String> columnsAlias,
                         String limit,
                         Label label,
                         FolderData folderData,
                         ExternalService externalService,
                         String search) throws IOException;

    /**
     * Reports the column and direction this source sorts by.
     */
    OrderingCriterion getOrdering();
}
