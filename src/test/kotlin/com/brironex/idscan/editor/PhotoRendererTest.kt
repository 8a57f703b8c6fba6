/*
 * Checks PhotoRenderer.render on small PNG photos, which keep exact colours for pixel-by-pixel
 * comparison. One test crops the right half and rotates a quarter turn; the output size and where
 * the colours land show that the crop comes before the turn. The other test checks when the
 * separate automatic file is drawn instead of the original.
 */
package com.brironex.idscan.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.brironex.idscan.vision.Quadrilateral
import com.brironex.idscan.vision.Vertex
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoRendererTest {
    @get:Rule val temp = TemporaryFolder()

    private fun photo(name: String, vararg areas: Pair<Int, IntArray>): File = temp.newFile(name).also { file ->
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        areas.forEach { (color, r) -> canvas.drawRect(r[0].toFloat(), r[1].toFloat(), r[2].toFloat(), r[3].toFloat(), Paint().apply { this.color = color }) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // 400×300: left half red, right half blue above yellow.
    private fun original() = photo(
        "original.png",
        Color.RED to intArrayOf(0, 0, 200, 300),
        Color.BLUE to intArrayOf(200, 0, 400, 150),
        Color.YELLOW to intArrayOf(200, 150, 400, 300),
    )

    @Test fun cropThenRotateClockwise() {
        val rightHalf = Quadrilateral(Vertex(0.5, 0.0), Vertex(1.0, 0.0), Vertex(1.0, 1.0), Vertex(0.5, 1.0))
        // Crop coordinates are fractions of the photo, so 0.5 to 1.0 picks pixels 200 to 400 of
        // 400.
        val out = PhotoRenderer.render(EditablePhoto(original(), "1", null, PhotoEdits(crop = rightHalf, rotation = 90)))!!
        // The 200×300 crop turns into 300×200; its blue top ends on the right.
        assertEquals(300 to 200, out.width to out.height)
        // After the clockwise turn the former top sits on the right, at x = 280 of 300, and the
        // former yellow bottom sits on the left, at x = 20.
        assertEquals(Color.BLUE, out.getPixel(280, 100))
        assertEquals(Color.YELLOW, out.getPixel(20, 100))
    }

    @Test fun automaticFileOnlyWhenChosenAndUncropped() {
        val original = original()
        val automatic = photo("automatic.png", Color.GREEN to intArrayOf(0, 0, 400, 300))
        // Samples a pixel near the top-left: green comes from the automatic file, red from the
        // original's left half.
        fun corner(edits: PhotoEdits) =
            PhotoRenderer.render(EditablePhoto(original, "1", automatic, edits))!!.getPixel(10, 10)
        // Only useAutoCrop with no manual crop picks the automatic file.
        assertEquals(Color.GREEN, corner(PhotoEdits(useAutoCrop = true)))
        assertEquals(Color.RED, corner(PhotoEdits()))
        // A manual crop, even one covering the full photo, makes the original win over the
        // automatic file.
        assertEquals(Color.RED, corner(PhotoEdits(crop = fullPhotoCrop, useAutoCrop = true)))
    }
}
