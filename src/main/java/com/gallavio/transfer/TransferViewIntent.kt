package com.gallavio.transfer

import java.io.Serializable

/**
 * A user's command to a transfer view (play, pause, retry, force play); it travels in a
 * notification's intent extras.
 */
interface TransferViewIntent : Serializable
