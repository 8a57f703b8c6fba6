/*
 * Compression levels with their JPEG quality: stronger compression, lower quality (High uses 70).
 */
package com.brironex.idscan.pdf

enum class PdfCompression(val jpegQuality: Int) {
    High(70),
    Standard(85),
    Low(96)
}
