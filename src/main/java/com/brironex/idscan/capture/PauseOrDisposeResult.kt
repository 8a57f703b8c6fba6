/*
 * Supplies the step a resume/pause lifecycle effect runs when the lifecycle pauses or the effect
 * leaves composition.
 */
package com.brironex.idscan.capture

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Keeps the effect's scope, which is only read back during that step.
 */
class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
        scope as LifecycleOwner
    }
}
