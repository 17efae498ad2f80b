/*
 * Two scanner options: scan a document or a photo.
 */
package com.gallavio.montage

enum class PhotoScannerOptions {
  DOCUMENT,
  PHOTO;
}
