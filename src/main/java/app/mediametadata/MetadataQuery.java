/*
 * Declares a query that takes a root record and a query key and returns related rows, each holding
 * key, value and extra strings. A MessageResolver is passed in for implementations to use.
 */
package app.mediametadata;

import app.localization.MessageResolver;

import com.gallavio.client.storage.Record;

import java.util.List;

public interface MetadataQuery {

    List<QueryRow> queryRelations(Record root,
                                         String queryKey,
                                         MessageResolver messageResolver);

    class QueryRow {

        public String key;
        public String value;
        public String extra;

        public QueryRow(String key, String value, String extra) {
            this.key = key;
            this.value = value;
            this.extra = extra;
        }
    }
}
