/*
 * Runs the Recent history screen through the UI in one long test. It turns history on in settings
 * and saves two PDFs from the app, then searches, sorts, opens, shares, renames with an invalid
 * and a valid name, and deletes. names keeps the on-screen texts that end in .pdf in display
 * order, so each assertion checks both which entries show and how they are ordered.
 */
package com.brironex.idscan.history

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import com.brironex.idscan.R
import com.brironex.idscan.stubs.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryJobTest {
    @get:Rule val phone = Phone()
    @get:Rule val temp = TemporaryFolder()

    private fun photo(name: String, color: Int) = temp.newFile("$name.jpg").apply {
        val bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        // Each photo is a coloured rectangle inside a dark gray frame.
        Canvas(bitmap).apply { drawColor(Color.DKGRAY) }.drawRect(200f, 200f, 1000f, 700f, Paint().apply { this.color = color })
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun names() = phone.texts().filter { it.endsWith(".pdf") }

    private fun text(id: Int) = phone.activity.getString(id)

    @Test fun recentListsSearchesSortsOpensRenamesAndDeletes() {
        val front = photo("front", Color.WHITE)
        val back = photo("back", Color.YELLOW)
        // History is off at first: Recent says so and leads to the settings, where it is turned on.
        phone.run("tap home_recent")
        assertTrue(text(R.string.history_disabled) in phone.texts())
        phone.run("tap history_settings", "tap settings_section_Privacy", "tap settings_history", "back", "back")
        // Two PDFs saved from the app: the first, then the same one renamed.
        phone.run(
            "tap home_import", "tap import_pick", "pick $front", "tap import_pick", "pick $back",
            "tap continue_pdf", "type pdf_filename Álpha card", "tap generate_pdf", "tap history_save",
            "tap pdf_rename", "type pdf_rename_name zeta card", "tap pdf_confirm_rename", "tap history_save",
            "back", "back", "back", "tap discard_confirm", "tap home_recent",
        )
        // The default order is newest first, so the later save comes first.
        assertEquals(listOf("zeta card.pdf", "Álpha card.pdf"), names())
        // Search ignores case and accents: ALPHA matches Álpha.
        phone.run("type history_search ALPHA")
        assertEquals(listOf("Álpha card.pdf"), names())
        // Typing an empty query clears the search; sorting by name puts Álpha before zeta.
        phone.run("type history_search ", "tap history_sort_name")
        assertEquals(listOf("Álpha card.pdf", "zeta card.pdf"), names())

        phone.run("tap history_open")
        assertTrue("Álpha card.pdf" in phone.texts() && phone.texts().any { text(R.string.pdf_classic) in it })
        phone.run("tap history_detail_share")
        // Sharing goes out through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(phone.activity).nextStartedActivity.action)

        // A name with | is refused: the confirm button is disabled and the invalid-name message
        // shows.
        phone.run("back", "tap history_rename", "type history_rename_name a|b")
        phone.rule.onNodeWithTag("history_confirm_rename").assertIsNotEnabled()
        assertTrue(text(R.string.pdf_invalid_name) in phone.texts())
        phone.run("type history_rename_name Card 2024", "tap history_confirm_rename")
        // Under name order, Card 2024 still sorts before zeta card.
        assertEquals(listOf("Card 2024.pdf", "zeta card.pdf"), names())

        // Narrowing the list to one entry means history_delete belongs to zeta card.
        phone.run("type history_search zeta", "tap history_delete")
        assertTrue(text(R.string.history_delete_title) in phone.texts())
        phone.run("tap history_confirm_delete", "type history_search ")
        assertEquals(listOf("Card 2024.pdf"), names())
    }
}
