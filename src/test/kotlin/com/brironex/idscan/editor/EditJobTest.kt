/*
 * Checks that edits made in the editor screen reach the generated PDF. The test draws two 1200×900
 * JPEGs and imports them. It rotates the front, raises its contrast and crops it to the right half
 * by moving the two left corners, then generates the PDF. It reads the embedded images back with
 * PDFBox to check their size, orientation and colours.
 */
package com.brironex.idscan.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.brironex.idscan.stubs.Phone
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditJobTest {
    @get:Rule val phone = Phone()
    @get:Rule val temp = TemporaryFolder()

    // 1200×900: left half red, right half blue above olive (190, 190, 60).
    private fun photo(name: String, vararg areas: Pair<Int, FloatArray>) = temp.newFile("$name.jpg").apply {
        val bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Each area pairs a colour with left, top, right and bottom in pixels; later areas paint
        // over earlier ones.
        areas.forEach { (color, r) -> canvas.drawRect(r[0], r[1], r[2], r[3], Paint().apply { this.color = color }) }
        // JPEG at quality 95 shifts colours slightly, which is why the checks below use ranges
        // instead of exact values.
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    // Job 10: edit the front (rotate, contrast, crop by moving corners), then the PDF shows it so.
    @Test fun editedFrontReachesThePdf() {
        val front = photo(
            "front",
            Color.RED to floatArrayOf(0f, 0f, 600f, 900f),
            Color.BLUE to floatArrayOf(600f, 0f, 1200f, 450f),
            Color.rgb(190, 190, 60) to floatArrayOf(600f, 450f, 1200f, 900f),
        )
        val back = photo("back", Color.GRAY to floatArrayOf(0f, 0f, 1200f, 900f))
        // One tap on rotate turns the front 90°, and the contrast slider is set to 50.
        phone.run("tap home_import", "tap import_pick", "pick $front", "tap import_pick", "pick $back", "tap edit_front", "tap editor_rotate",
            "slide editor_contrast 50")
        // The screen texts serve as the failure message, so a mismatch shows what was on screen.
        assertTrue(phone.texts().toString(), listOf("Rotation: 90°", "Contrast: 50", "Edited").all { it in phone.texts() })
        // The left edge moves to the middle: the crop keeps the right half.
        phone.run("tap editor_crop", "tap crop_corner_0", "slide crop_x 0.5", "tap crop_corner_3", "slide crop_x 0.5",
            "tap apply_crop", "tap editor_done", "tap continue_pdf", "tap generate_pdf", "wait 500")

        // The PDF is found by name anywhere under the cache directory.
        val pdf = phone.activity.cacheDir.walk().first { it.name == "generated.pdf" }
        // PDFBox on Android needs its resources initialised before a document is loaded.
        PDFBoxResourceLoader.init(phone.activity)
        val images = PDDocument.load(pdf).use { document ->
            document.pages.flatMap { page ->
                page.resources.xObjectNames.map { (page.resources.getXObject(it) as PDImageXObject).image }
            }
        }
        // The 600×900 right half turned clockwise: its blue top is now on the right, no red is left,
        // and contrast 50 spreads the olive to about (215, 215, 32).
        val edited = images.single { it.width == 900 && it.height == 600 }
        // A clockwise turn maps the crop's top rows to the rightmost columns, so x = 850 of 900
        // falls in the former blue band.
        assertTrue(Color.blue(edited.getPixel(850, 300)) > 200 && Color.red(edited.getPixel(850, 300)) < 60)
        val olive = edited.getPixel(50, 300)
        // Ranges of about ±10 around 215 leave room for JPEG loss.
        assertTrue(Color.red(olive) in 205..225 && Color.green(olive) in 205..225 && Color.blue(olive) < 45)
        // The other image is the untouched back at its full 1200×900 size.
        assertEquals(listOf(1200 to 900), (images - edited).map { it.width to it.height })
    }
}
