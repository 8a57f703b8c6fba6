package com.brironex.idscan

import com.brironex.idscan.stubs.Phone
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val phone = Phone()

    // Job 1: the splash gives way to Home once the preferences are loaded, with the scan button's
    // label and the trust badges.
    @Test fun startShowsHome() {
        val texts = phone.texts()
        assertTrue(texts.toString(), listOf("Scan", "Import photos", "Recent", "Private", "Offline", "PDF").all { it in texts })
    }
}
