package com.brironex.idscan.vision

import android.graphics.Matrix

/** Dikleştirme: hedef boyut ve dönüşüm matrisi. */
data class Rectification(val width: Int, val height: Int, val matrix: Matrix)
