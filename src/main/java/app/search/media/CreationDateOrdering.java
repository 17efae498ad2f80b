/*
 * Builds a media search source sorted by creation date, in either direction, through two factory
 * methods over a private constructor, so callers never pass a raw direction string.
 */
package app.search.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;

public class CreationDateOrdering extends MediaSearchSource {

    private CreationDateOrdering(BaseSource baseSource,
                                 Controller controller,
                                 String direction) {
        super(baseSource, controller, criterion(direction));
    }

    public static CreationDateOrdering ascending(BaseSource baseSource,
                                                 Controller controller) {
        return new CreationDateOrdering(baseSource, controller, "ASC");
    }

    public static CreationDateOrdering descending(BaseSource baseSource,
                                                 Controller controller) {
        return new CreationDateOrdering(baseSource, controller, "DESC");
    }

    /**
     * Pairs the creation_date column with the given direction text, "ASC" or "DESC" when it comes
     * from the factories above.
     */
    public static OrderingCriterion criterion(String direction) {
        return new OrderingCriterion("creation_date", direction);
    }
}
