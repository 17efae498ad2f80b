/*
 * Exception naming a media type that can't be handled as a local item, with its cause.
 */
package com.gallavio.storage

class LocalItemNotSupportedException(cause: String, mediaType: String):
    Exception("Local item not supported (cause: $cause) for: $mediaType")
