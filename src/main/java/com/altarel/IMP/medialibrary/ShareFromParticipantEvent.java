/*
 * Owned share event of event type 2; only the no-argument constructor sets that type, while the
 * other constructor leaves it to ShareFromEvent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

public class ShareFromParticipantEvent extends ShareFromEvent {
  public ShareFromParticipantEvent() {
    super();

    setEventType(2);
  }

  public ShareFromParticipantEvent(long uid, boolean persistent,
                                   PropertyMap globalPropertyMap,
                                   @NonNull PropertySet propertySet) {
    super(uid, persistent, globalPropertyMap, propertySet);
  }
}
