/*
 * Builds a media search source sorted by the uploaded column, in either direction, through two
 * factory methods over a private constructor, so callers never pass a raw direction string.
 */
package app.search.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;

public class UploadedOrdering extends MediaSearchSource {
    private UploadedOrdering(BaseSource baseSource,
                             Controller controller,
                             String direction) {
        super(baseSource, controller, criterion(direction));
    }

    public static UploadedOrdering ascending(BaseSource baseSource,
                                             Controller controller) {
        return new UploadedOrdering(baseSource, controller, "ASC");
    }

    public static UploadedOrdering descending(BaseSource baseSource,
                                              Controller controller) {
        return new UploadedOrdering(baseSource, controller, "DESC");
    }


    /**
     * Pairs the uploaded column with the given direction text.
     */
    public static OrderingCriterion criterion(String direction) {
        return new OrderingCriterion("uploaded", direction);
    }
}
