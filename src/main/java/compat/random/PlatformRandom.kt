package compat.random

import kotlin.random.Random
import modern.ModernRandom
import platform.RandomProvider

public open class PlatformRandom : RandomProvider() {
  private val isAtLeastApi34: Boolean
    get() {
      val sdkInt = SdkVersion.sdkInt
      // A missing SDK version means the code is not running on Android.
      return sdkInt == null || sdkInt >= 34
    }

  /**
   * API 34 or higher, or no readable SDK version, selects ModernRandom. Otherwise the
   * RandomProvider default is used.
   */
  override fun createRandom(): Random = when {
    isAtLeastApi34 -> ModernRandom()
    else -> super.createRandom()
  }

  private object SdkVersion {
    // Read reflectively; only positive values are accepted.
    val sdkInt: Int? = try {
      // Any reflection failure, or a non-Int value, becomes null. The value is read once, when
      // SdkVersion is initialised.
      Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
    } catch (e: Throwable) {
      null
    }?.takeIf { it > 0 }
  }

}
