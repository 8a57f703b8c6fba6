/*
 * The two page orientations passed to paper.dimensions during planning.
 */
package com.brironex.idscan.pdf

enum class PdfOrientation { Portrait, Landscape }
