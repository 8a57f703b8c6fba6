package com.brironex.idscan.pdf

/** A width and a height in PDF points. */
data class PdfSize(val width: Double, val height: Double)
