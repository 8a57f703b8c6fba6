package com.brironex.idscan.capture

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class CameraPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val resumedDelegate: MutableState<Boolean>,
) : LifecyclePauseOrDisposeEffectResult {

    /**
     * Runs on pause and again on dispose, so the panel is never left marked as resumed after it
     * leaves composition.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Marks the panel as no longer resumed.
        setResumed(resumedDelegate, false)
    }
}
