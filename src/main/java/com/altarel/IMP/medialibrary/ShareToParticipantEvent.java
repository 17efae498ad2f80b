/*
 * Not-owned share event of event type 2; only the no-argument constructor sets that type, while
 * the other leaves it to ShareToEvent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

public class ShareToParticipantEvent extends ShareToEvent {
  public ShareToParticipantEvent() {
    super();

    setEventType(2);
  }

  public ShareToParticipantEvent(long uid, boolean persistent,
                                 PropertyMap globalPropertyMap,
                                 @NonNull PropertySet propertySet) {
    super(uid, persistent, globalPropertyMap, propertySet);
  }
}
