package cards;

import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.NotificationTriggerFactory;

import analytics.AnalyticsManager;
import io.reactivex.rxjava3.core.Observable;

/**
 * A card of the highlights feed: a picture (a drawable or a remote image), a title and a
 * description (fixed or live), what a tap on it and on its dismiss button do, and the events
 * reported when it is shown, tapped and dismissed.
 */
public class HighlightCard {

    private final NotificationTriggerFactory.Type type;
    private final Integer imageRes;
    private final String imageUrl;
    private final Observable<String> title;
    private final Observable<String> description;
    private final Runnable clickAction;
    private final Runnable dismissAction;
    private final NotificationAnalytics.CardEvents events;

    public HighlightCard(NotificationTriggerFactory.Type type, Integer imageRes, Observable<String> title,
                         Observable<String> description, Runnable clickAction, Runnable dismissAction,
                         NotificationAnalytics.CardEvents events, String imageUrl) {
        this.type = type;
        this.imageRes = imageRes;
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.clickAction = clickAction;
        this.dismissAction = dismissAction;
        this.events = events;
    }

    public HighlightCard(NotificationTriggerFactory.Type type, int imageRes, String title, String description,
                         Runnable clickAction, Runnable dismissAction, NotificationAnalytics.CardEvents events) {
        this(type, imageRes, Observable.just(title), Observable.just(description), clickAction, dismissAction,
                events, null);
    }

    public HighlightCard(NotificationTriggerFactory.Type type, String imageUrl, String title, String description,
                         Runnable clickAction, Runnable dismissAction, NotificationAnalytics.CardEvents events) {
        this(type, null, Observable.just(title), Observable.just(description), clickAction, dismissAction,
                events, imageUrl);
    }

    public Integer getImageRes() {
        return imageRes;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Observable<String> getTitle() {
        return title;
    }

    public Observable<String> getDescription() {
        return description;
    }

    public Runnable getClickAction() {
        return clickAction;
    }

    public Runnable getDismissAction() {
        return dismissAction;
    }

    public void onDisplayed() {
        AnalyticsManager.monitor.trackEvent(events.getShow());
    }

    public void trackClick() {
        AnalyticsManager.monitor.trackEvent(events.getClick());
    }

    public void trackDismiss() {
        AnalyticsManager.monitor.trackEvent(events.getDismiss());
    }
}
