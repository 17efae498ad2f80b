/*
 * Returns random ints from one shared SecureRandom, created when the companion is first used.
 */
package com.gallavio.util

import java.security.SecureRandom

class SecureRandomUtils {

    companion object{
         private val secureRandom: SecureRandom = SecureRandom()


         @JvmStatic
         fun nextRandomInt(): Int {
            return secureRandom.nextInt()
        }
    }
}
