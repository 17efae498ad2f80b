/*
 * Gives a mutable hash set of strings its own type.
 */
package com.gallavio.android

import java.util.HashSet

class TipTagSet : HashSet<String>()
