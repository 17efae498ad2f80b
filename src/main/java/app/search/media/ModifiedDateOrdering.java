/*
 * Builds a media search source ordered by modification_date, giving no direction.
 */
package app.search.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;

public class ModifiedDateOrdering extends MediaSearchSource {
    public ModifiedDateOrdering(BaseSource baseSource,
                                Controller controller) {
        super(baseSource, controller, criterion());
    }

    /**
     * Uses the single-argument constructor, so the direction is an empty string.
     */
    public static OrderingCriterion criterion() {
        return new OrderingCriterion("modification_date");
    }
}
