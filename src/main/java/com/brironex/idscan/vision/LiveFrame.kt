package com.brironex.idscan.vision

import android.graphics.RectF

/**
 * Kamera akışının tek karesi: bulunan belge (tespit yoksa null), sınır
 * dikdörtgeni, kalite raporu ve karenin zamanı.
 */
data class LiveFrame(
    val contour: Quadrilateral?,
    val bounds: RectF,
    val quality: FrameQuality,
    val timeMs: Long
)
