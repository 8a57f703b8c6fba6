/*
 * A two-valued enum of document sides that gives each side a file name and a way to get the other
 * side.
 */
package com.brironex.idscan.capture

/**
 * A side of the captured document; each side is stored under its own file name.
 */
enum class DocumentSide(val fileName: String) {
  Front("front.photo"),
  Back("back.photo");

  val opposite: DocumentSide get() = if (this == Front) Back else Front
}
