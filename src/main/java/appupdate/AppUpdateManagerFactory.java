/*
 * Lazily creates one process-wide update component from the first context it is given; later calls
 * return that same instance, whatever context they pass.
 */
package appupdate;

import android.content.Context;

import updatecore.ContextUtils;

/**
 * Builds the app update components in the client app.
 */
public final class AppUpdateManagerFactory {
  private static AppUpdateComponent instance;

  /**
   * Synchronized on the class, so concurrent first calls cannot build two components.
   */
  static synchronized AppUpdateComponent getInstance(Context context) {
    if (instance == null) {
      AppUpdateComponentBuilder builder = new AppUpdateComponentBuilder(null);
      builder.setAppModule(new ContextModule(ContextUtils.resolve(context)));
      instance = builder.build();
    }
    return instance;
  }
}
