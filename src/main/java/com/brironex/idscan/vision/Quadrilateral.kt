package com.brironex.idscan.vision

import kotlin.comparisons.minOf
import kotlin.math.atan2

/**
 * Belgenin dört köşesi, kayıt sırasıyla:
 *   topLeft → topRight → bottomRight → bottomLeft → (başa döner)
 * [order] sol-üstü x+y toplamı en küçük köşe olarak seçer.
 */
data class Quadrilateral(
    val topLeft: Vertex,
    val topRight: Vertex,
    val bottomRight: Vertex,
    val bottomLeft: Vertex,
) {
    val corners: List<Vertex> get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    private val top get() = topLeft.distanceTo(topRight)
    private val right get() = topRight.distanceTo(bottomRight)
    private val bottom get() = bottomRight.distanceTo(bottomLeft)
    private val left get() = bottomLeft.distanceTo(topLeft)

    /** Yaklaşık belge genişliği/yüksekliği (karşılıklı kenarların ortalaması). */
    val width: Double get() = (top + bottom) / 2
    /**
     * Example: left 60 and right 50 give a height of 55.
     */
    val height: Double get() = (left + right) / 2

    val area: Double
        get() {  // shoelace (yönden bağımsız, mutlak değer)
            var sum = 0.0
            corners.zipWithNext().forEach { (a, b) -> sum += a.x * b.y - b.x * a.y }
            // zipWithNext does not wrap around, so the closing edge from bottomLeft back to
            // topLeft is added here.
            sum += bottomLeft.x * topLeft.y - topLeft.x * bottomLeft.y
            return kotlin.math.abs(sum) / 2
        }

    val shortestSide: Double get() = minOf(top, right, bottom, left)

    /** Karşı kenar oranlarının büyüğü (1 = karşı kenarlar eşit). */
    val skew: Double
        get() = maxOf(
            maxOf(top, bottom) / minOf(top, bottom),
            maxOf(left, right) / minOf(left, right),
        )

    /** En sapık açının kosinüsü (0 = dik açı; 0.3 ≈ 72-108°). */
    fun maxAngleCosine(): Double {
        var worst = 0.0
        for (i in corners.indices) {
            val cur = corners[i]
            // The indices wrap, so topLeft's previous corner is bottomLeft.
            val prev = corners[(i + corners.size - 1) % corners.size]
            val next = corners[(i + 1) % corners.size]
            // abs makes an 80° corner and a 100° corner count the same.
            val cosine = kotlin.math.abs(
                (prev.x - cur.x) * (next.x - cur.x) + (prev.y - cur.y) * (next.y - cur.y)
            ) / (cur.distanceTo(prev) * cur.distanceTo(next))
            worst = maxOf(worst, cosine)
        }
        return worst
    }

    fun map(transform: (Vertex) -> Vertex) = Quadrilateral(
        transform(topLeft), transform(topRight), transform(bottomRight), transform(bottomLeft),
    )

    companion object {
        /**
         * Köşe kümesini kayıt sırasına diz: merkezden saat yönünde sırala, sonra
         * x+y toplamı en küçük olanı sol-üst kabul et.
         */
        fun order(points: List<Vertex>): Quadrilateral {
            require(points.size == 4)
            val cx = points.sumOf { it.x } / 4
            val cy = points.sumOf { it.y } / 4
            // Ekran koordinatlarında (y aşağı) artan açı saat yönüdür.
            val clockwise = points.sortedBy { atan2(it.y - cy, it.x - cx) }
            // This is never null because require guarantees four points. On a tie in x+y, the
            // point that comes first in clockwise order wins.
            val topLeftIndex = clockwise.indices.minByOrNull { clockwise[it].x + clockwise[it].y }!!
            return Quadrilateral(
                clockwise[topLeftIndex],
                clockwise[(topLeftIndex + 1) % 4],
                clockwise[(topLeftIndex + 2) % 4],
                clockwise[(topLeftIndex + 3) % 4],
            )
        }
    }
}
