/*
 * Runs the app's single Compose screen: it installs the splash screen, clears cached drafts and
 * PDF snapshots on a fresh launch, then renders BrironexApp once the settings preferences are
 * available. The settings and history view models are shared with the whole UI and survive
 * configuration changes. Theme and system bar styling follow the stored theme preference, while
 * the language goes through AppCompat's application locales.
 */
package com.brironex.idscan

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.core.os.LocaleListCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.brironex.idscan.history.HistoryViewModel
import com.brironex.idscan.pdf.PdfSnapshots
import com.brironex.idscan.settings.SettingsViewModel
import com.brironex.idscan.storage.TemporaryFiles
import com.brironex.idscan.ui.BrironexApp
import com.brironex.idscan.ui.BrironexTheme
import com.brironex.idscan.ui.useDarkTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Its preferences state holds the value that gates both the splash screen and the content.
     */
    private val settings: SettingsViewModel by viewModels()
    private val history: HistoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // cleanup is skipped then.
        if (savedInstanceState == null) {
            // Not restored from saved state: clean up leftover drafts and PDF snapshots.
            lifecycleScope.launch(Dispatchers.IO) {
                TemporaryFiles.cleanDrafts(File(cacheDir, TemporaryFiles.DraftDirectory))
                PdfSnapshots(applicationContext).clean()
            }
        }
        // Draw behind the system bars.
        enableEdgeToEdge()
        // Keep the splash screen until the preferences are loaded.
        splash.setKeepOnScreenCondition { settings.preferences.value == null }

        setContent {
            val prefsState by settings.preferences.collectAsStateWithLifecycle()
            // Until preferences arrive, nothing is composed; the splash screen hides the empty
            // frame.
            val preferences = prefsState ?: return@setContent

            val darkTheme = useDarkTheme(preferences.theme)
            BrironexTheme(darkTheme) {
                // Match the transparent system bars to the active theme, and pass
                // the current app language down to the UI.
                SideEffect {
                    val style = if (darkTheme) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.BLACK)
                    }
                    enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
                }
                val language = AppCompatDelegate.getApplicationLocales().toLanguageTags()
                BrironexApp(
                    preferences = preferences,
                    appLanguage = language,
                    settings = settings,
                    history = history,
                    onLanguageChange = { tag ->
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                    },
                )
            }
        }
    }
}
