/*
 * One planned page: its size in points and its image placements.
 */
package com.brironex.idscan.pdf

data class PdfPagePlan(val size: PdfSize, val images: List<PdfPlacement>)
