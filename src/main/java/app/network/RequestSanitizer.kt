package app.network

import okhttp3.t_2
import okhttp3.y_2

// Removes every name except "action"
fun t_2.keepOnlyAction(): t_2 =
    k()
        .apply { this@keepOnlyAction.r().filterNot { it == "action" }.forEach { A(it) } }
        .d()

/**
 * Without an Authorization entry, the receiver itself is returned rather than a rebuilt copy.
 */
fun y_2.maskAuthorization(): y_2 =
    if (d("Authorization") != null)
        i().f("Authorization", "********").b()
    else
        this
