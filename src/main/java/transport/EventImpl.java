/*
 * Immutable implementation of Event2 that holds a code, which may be null, together with a
 * required payload and a required priority. Equality and hashing compare all three values, and
 * equals accepts any Event2, not only this class.
 */
package transport;

import com.google.android.datatransport.Priority;

/* package */
final class EventImpl<T> extends Event2<T> {

    private final Integer code;
    private final T payload;
    private final Priority priority;

    /* package */
    EventImpl(Integer code, T payload, Priority priority) {
        this.code = code;
        // The payload is checked before the priority, so when both are null the error names the
        // payload.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        } else {
            this.payload = payload;
            if (priority == null) {
                throw new NullPointerException("Null priority");
            } else {
                this.priority = priority;
            }
        }
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public T getPayload() {
        return this.payload;
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof Event2) {
                Event2 that = (Event2) o;
                // A null code matches only a null code; otherwise the codes are compared with
                // equals.
                if (this.code == null ? that.getCode() == null : this.code.equals(that.getCode()))
                    if (this.payload.equals(that.getPayload()))
                        return this.priority.equals(that.getPriority());
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash; a null code
        // contributes 0, so equal events hash equally, as equals requires.
        int h = 1;
        h *= 1000003;
        h ^= this.code == null ? 0 : this.code.hashCode();
        h *= 1000003;
        h ^= this.payload.hashCode();
        h *= 1000003;
        h ^= this.priority.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority + "}";
    }
}
