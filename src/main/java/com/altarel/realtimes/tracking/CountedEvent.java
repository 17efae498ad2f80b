package com.altarel.realtimes.tracking;

/**
 * A count of calls or results of the story builder.
 */
public class CountedEvent extends SDKEvent {

    public enum CountedEventType {
        CREATE_STORIES_CALLS_COUNT,
        TOTAL_STORIES_COUNT,
        CREATE_FLASHBACKS_IN_TIME_CALLS_COUNT,
        TOTAL_FLASHBACKS_IN_TIME_COUNT
    }

    private final CountedEventType type;
    private int count = 1;

    public CountedEvent(CountedEventType type) {
        this.type = type;
    }

    public CountedEventType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getName() {
        return type.name();
    }
}
