/*
 * Gives a mutable map from tip tag to Long its own type.
 */
package com.gallavio.android

import java.util.HashMap

class TipTagMap : HashMap<JITTipsController.TipTag, Long>()
