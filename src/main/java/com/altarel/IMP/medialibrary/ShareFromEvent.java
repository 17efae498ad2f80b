/*
 * Share event for shares the user owns: its entity count and shared count are read from and
 * written to two long media properties, and isShareOwned always returns true. Subclasses fix the
 * event type in their no-argument constructors.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

abstract public class ShareFromEvent extends ShareEvent {
  public static final MediaProperty itemsSharedFromProperty = new MediaProperty(
      "ITEMSSHAREDFROM", 1L);

  public static final MediaProperty sharedFromProperty = new MediaProperty("SHAREDFROM", 1L);

  @Override
  public long getEntityCount() {
    return getValueForLongProperty(ShareFromEvent.itemsSharedFromProperty);
  }

  @Override
  public long getSharedCount() {
    return getValueForLongProperty(ShareFromEvent.sharedFromProperty);
  }

  public void setItemsSharedFrom(long itemCount) {
    setValueForLongProperty(ShareFromEvent.itemsSharedFromProperty, itemCount);
  }

  public void setSharedFrom(long itemCount) {
    setValueForLongProperty(ShareFromEvent.sharedFromProperty, itemCount);
  }

  @Override
  public boolean isShareOwned() {
    return true;
  }

  public ShareFromEvent() {
    super();
  }

  /**
   * Passes every argument to ShareEvent unchanged and sets no event type.
   */
  public ShareFromEvent(long uid, boolean persistent,
                        PropertyMap globalPropertyMap,
                        @NonNull PropertySet propertySet) {
    super(uid, persistent, globalPropertyMap, propertySet);
  }
}
