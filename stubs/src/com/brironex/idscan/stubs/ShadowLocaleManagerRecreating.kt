// Stands in for the system's per-app language service (android.app.LocaleManager, API 33+): after
// setApplicationLocales the system gives the app the new locale and relaunches its activities.
// Robolectric's own shadow only stores the list.
package com.brironex.idscan.stubs

import android.app.LocaleManager
import android.os.LocaleList
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33)
class ShadowLocaleManagerRecreating : ShadowLocaleManager() {
    @Implementation override fun setApplicationLocales(pkg: String, locales: LocaleList, fromDelegate: Boolean) {
        super.setApplicationLocales(pkg, locales, fromDelegate)
        val l = if (locales.isEmpty) java.util.Locale.US else locales[0]  // empty = follow the system (Robolectric's en-rUS)
        RuntimeEnvironment.setQualifiers("+" + l.language + (if (l.country.isNotEmpty()) "-r" + l.country else ""))
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toList().forEach { it.recreate() }
    }
}
