/*
 * Abstract event that carries a payload, an optional code and a datatransport Priority. The
 * factory methods create events with no code at default, very low or highest priority, and a null
 * payload throws NullPointerException.
 */
package transport;

import com.google.android.datatransport.Priority;

public abstract class Event2<T> {

    public static <T> Event2<T> ofDefault(T payload) {
        return new EventImpl<>(null, payload, Priority.DEFAULT);
    }

    public static <T> Event2<T> ofVeryLow(T payload) {
        return new EventImpl<>(null, payload, Priority.VERY_LOW);
    }

    public static <T> Event2<T> ofHighest(T payload) {
        return new EventImpl<>(null, payload, Priority.HIGHEST);
    }

    public abstract Integer getCode();

    public abstract T getPayload();

    public abstract Priority getPriority();
}
