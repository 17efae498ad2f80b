package ly.img.android.pesdk.utils;

/**
 * Classes implementing this have internal callbacks.
 */
public interface CallbackRegistry {
  /**
   * Implementers register and unregister DataSourceArrayList callbacks through these methods.
   */
  void addCallback(DataSourceArrayList.Callback select);

  void removeCallback(DataSourceArrayList.Callback select);
}
