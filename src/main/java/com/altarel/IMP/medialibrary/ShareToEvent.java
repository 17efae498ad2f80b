/*
 * Share event whose isShareOwned always returns false. Its entity count and shared count are read
 * from and written to two long media properties. Subclasses fix the event type in their
 * no-argument constructors.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

abstract public class ShareToEvent extends ShareEvent {
  public static final MediaProperty itemsSharedToProperty = new MediaProperty(
      "ITEMSHAREDTO", 1L);

  public static final MediaProperty sharedToProperty = new MediaProperty("SHAREDTO", 1L);

  @Override
  public long getEntityCount() {
    return getValueForLongProperty(ShareToEvent.itemsSharedToProperty);
  }

  @Override
  public long getSharedCount() {
    return getValueForLongProperty(ShareToEvent.sharedToProperty);
  }

  public void setItemsSharedTo(long itemCount) {
    setValueForLongProperty(ShareToEvent.itemsSharedToProperty, itemCount);
  }

  public void setSharedTo(long itemCount) {
    setValueForLongProperty(ShareToEvent.sharedToProperty, itemCount);
  }

  @Override
  public boolean isShareOwned() {
    return false;
  }

  public ShareToEvent() {
    super();
  }

  /**
   * Passes every argument to ShareEvent unchanged and sets no event type.
   */
  public ShareToEvent(long uid, boolean persistent,
                      PropertyMap globalPropertyMap,
                      @NonNull PropertySet propertySet) {
    super(uid, persistent, globalPropertyMap, propertySet);
  }
}
