// Stands in for the IMG.LY PhotoEditor SDK's BigDecimal comparison that its assets use
// (ly.img.android.pesdk.backend.model.config), which is not served.
package ly.img.android.pesdk.backend.model.config

import java.math.BigDecimal

fun BigDecimal.isLessThan(other: BigDecimal): Boolean = this < other
