/*
 * Export quality levels, each carrying a maxEdge limit of 1,200, 2,000 or 3,200.
 */
package com.brironex.idscan.pdf

enum class PdfQuality(val maxEdge: Int) {
    Light(1_200),
    Balanced(2_000),
    Maximum(3_200),
}
