/*
 * Owned share event of event type 1; only the no-argument constructor sets that type, while the
 * other constructor leaves it to ShareFromEvent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

public class ShareFromGroupEvent extends ShareFromEvent {
  public ShareFromGroupEvent() {
    super();

    setEventType(1);
  }

  public ShareFromGroupEvent(long uid, boolean persistent,
                             PropertyMap globalPropertyMap,
                             @NonNull PropertySet propertySet) {
    super(uid, persistent, globalPropertyMap, propertySet);
  }
}
