/*
 * Scanner result types: none, a JPG image, or a PDF.
 */
package com.gallavio.montage

enum class PhotoScannerResultType {
  NONE,
  JPG,
  PDF;
}
