package com.brironex.idscan.vision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.brironex.idscan.capture.PhotoSource
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Çekilmiş fotoğraftaki belgeyi dikleştirir: belge sınırını küçük bir kopyada
 * bulur, kırpma payıyla genişletir ve projektif dönüşümle düzeltilmiş görüntüyü
 * JPEG olarak yazar.
 *
 * Kurallar:
 * * Motor yoksa veya belge bulunamazsa hiçbir şey yazılmaz, false döner.
 * * Sınır tespiti küçük kopyada yapılır; düzeltme için daha yüksek çözünürlüklü
 *   kopya gerekiyorsa normalize edilmiş sınır o kopyaya ölçeklenir.
 */
object PerspectiveCorrection {

    private const val ANALYSIS_MAX_PX = 1440   // sınır tespiti için küçük kopya
    private const val STRICT_MAX_PX = 3200     // düzeltme kopyası, gerekirse

    /**
     * @param original çekilmiş fotoğraf
     * @param output  sonucun yazılacağı dosya
     * @return gerçekten düzeltilip yazıldıysa true
     */
    fun write(original: File, output: File): Boolean {
        // Without the vision engine nothing is decoded or written, and the caller gets false.
        if (!DocumentVision.available) return false
        val source = PhotoSource.open(original) ?: return false
        val analysis = source.decode(ANALYSIS_MAX_PX) ?: return false
        // Every exit from this block recycles the analysis copy in finally, including the early
        // return when no document is found and the direct write below.
        val quad = try {
            val docQuad = DocumentVision.findDocument(analysis) ?: return false
            // Sınır 0..1 aralığına normalize edilip kırpma payıyla genişletilir.
            val normalized = docQuad.map {
                // Normalizing makes the contour independent of resolution. For example, x = 720 in
                // a 1440-wide copy becomes 0.5, which maps to 1600 in a 3200-wide copy.
                Vertex(it.x / analysis.width, it.y / analysis.height)
            }.withCropMargin()
            val first = source.sampleSize(ANALYSIS_MAX_PX)
            // Equal sample sizes mean the strict decode would give the same pixels, so the
            // analysis copy is rectified and the second decode is skipped.
            if (first == source.sampleSize(STRICT_MAX_PX)) {
                // Yüksek çözünürlüklü kopya aynı olurdu: dönüşüm hemen uygulanır.
                return writeRectified(analysis, normalized.map {
                    Vertex(it.x * analysis.width, it.y * analysis.height)
                }, output)
            }
            normalized
        } finally {
            analysis.recycle()
        }
        // The strict copy is decoded only after the analysis copy is recycled, so both bitmaps are
        // never held at once.
        val strict = source.decode(STRICT_MAX_PX) ?: return false
        return try {
            writeRectified(strict, quad.map {
                Vertex(it.x * strict.width, it.y * strict.height)
            }, output)
        } finally {
            strict.recycle()
        }
    }

    private fun writeRectified(source: Bitmap, quad: Quadrilateral, output: File): Boolean {
        val warped = rectify(source, quad) ?: return false
        return try {
            FileOutputStream(output).use { warped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        } finally {
            warped.recycle()
        }
    }

    /**
     * Dörtgenin (saat yönünde sıralı köşeler) kaynaktaki yerinden dikdörtgen
     * bitmap üretir; dörtgen çok küçükse veya dönüşüm kurulamazsa null döner.
     */
    fun rectify(bitmap: Bitmap, quad: Quadrilateral): Bitmap? {
        val rectification = transformation(quad) ?: return null
        val out = Bitmap.createBitmap(rectification.width, rectification.height, Bitmap.Config.ARGB_8888)
        return try {
            val canvas = Canvas(out)
            canvas.drawBitmap(bitmap, rectification.matrix, Paint(Paint.FILTER_BITMAP_FLAG))
            out
        } catch (t: Throwable) {
            out.recycle()
            throw t
        }
    }

    /**
     * Dönüşümün matematiği — bitmap üretmeyen işlem. Hedef boyut karşılıklı
     * kenarların ortalamasıdır; köşeler hedef dikdörtgenin köşelerine eşlenir.
     */
    fun transformation(quad: Quadrilateral): Rectification? {
        val outW = quad.width.roundToInt()
        val outH = quad.height.roundToInt()
        // If either target side is under 32 px, no bitmap is produced.
        if (min(outW, outH) < 32) return null

        val src = FloatArray(8).also { p ->
            quad.corners.forEachIndexed { i, v ->
                p[2 * i] = v.x.toFloat()
                p[2 * i + 1] = v.y.toFloat()
            }
        }
        // The target corners follow the same order as corners (topLeft, topRight, bottomRight,
        // bottomLeft), so each source point lands on its matching rectangle corner.
        val dst = floatArrayOf(0f, 0f, outW.toFloat(), 0f, outW.toFloat(), outH.toFloat(), 0f, outH.toFloat())
        val matrix = Matrix()
        // setPolyToPoly returns false when no mapping exists, for example when the points are
        // collinear.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) return null
        return Rectification(outW, outH, matrix)
    }
}
