package com.gallavio.configuration

/**
 * The count properties are Int, while RemoteConfig.getLong returns Long.
 */
interface RemoteConfigValues {
    val metric1: Double
    val toggle18: Boolean

    val text1: String
    val toggle1: Boolean
    val toggle2: Boolean
    val toggle3: Boolean
    val toggle4: Boolean
    val count1: Int
    val toggle5: Boolean
    val metric2: Double
    val count2: Int
    val toggle6: Boolean
    val toggle7: Boolean
    val toggle8: Boolean
    val toggle9: Boolean
    val toggle10: Boolean
    val text2: String
    val text3: String
    val toggle11: Boolean
    val toggle12: Boolean
    val toggle13: Boolean
    val text4: String
    val toggle14: Boolean
    val toggle15: Boolean
    val toggle16: Boolean
    val text5: String
    val text6: String
    val toggle17: Boolean
}
