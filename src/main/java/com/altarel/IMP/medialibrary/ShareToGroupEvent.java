/*
 * Not-owned share event of event type 1; only the no-argument constructor sets that type, while
 * the other leaves it to ShareToEvent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

public class ShareToGroupEvent extends ShareToEvent {
  public ShareToGroupEvent() {
    super();

    setEventType(1);
  }

  public ShareToGroupEvent(long uid, boolean persistent,
                           PropertyMap globalPropertyMap,
                           @NonNull PropertySet propertySet) {
    super(uid, persistent, globalPropertyMap, propertySet);
  }
}
