// Stands in for the IMG.LY PhotoEditor SDK's BigDecimal helper (ly.img.android.pesdk.utils), which is not served:
// the value without trailing zeros.
package ly.img.android.pesdk.utils

import java.math.BigDecimal

fun BigDecimal.normalize(): BigDecimal = stripTrailingZeros()
