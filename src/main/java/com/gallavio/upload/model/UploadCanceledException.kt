/*
 * Signals a cancelled upload as an IOException, so IOException handlers also catch it.
 */
package com.gallavio.upload.model

import java.io.IOException

class UploadCanceledException(message: String) : IOException(message)
