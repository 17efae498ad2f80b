/*
 * Carries one immutable flag on the message bus telling listeners whether the action bar is now
 * visible.
 */
package com.gallavio.client.ui;

import com.gallavio.util.bus.BusMessage;

public class ActionBarVisibilityChangedMessage extends BusMessage {
   private final boolean visible;

   public ActionBarVisibilityChangedMessage(final boolean visible) {
      super();
      this.visible = visible;
   }

   public boolean isVisible() {
      return visible;
   }
}
