package com.gallavio.client.controller.push;

/**
 * The kinds of push message, named as the "type" field of the push payload spells them.
 */
public enum Push {
    subscription,
    highlights,
    label,
    family,
    familystatus,
    potd,
    openurl,
    wakeup
}
