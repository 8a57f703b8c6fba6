/*
 * Signals that the settings leave no room to lay out images.
 */
package com.brironex.idscan.pdf

class PdfLayoutException : IllegalArgumentException()
