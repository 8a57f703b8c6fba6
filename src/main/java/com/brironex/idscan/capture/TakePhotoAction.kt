package com.brironex.idscan.capture

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import java.io.File
import java.util.concurrent.Executor

/**
 * Implements () -> Unit so one instance can be passed wherever a no-argument callback is expected;
 * each call forwards the stored fields to takePhoto.
 */
internal class TakePhotoAction(
    private val haptic: HapticFeedback,
    private val onCapture: ((File, (Boolean) -> Unit) -> Unit) -> Unit,
    private val controllerDelegate: MutableState<LifecycleCameraController?>,
    private val shutterDelegate: MutableIntState,
    private val executor: Executor,
) : () -> Unit {

    override fun invoke() = takePhotoNow()

    private fun takePhotoNow() {
        takePhoto(haptic, onCapture, controllerDelegate, shutterDelegate, executor)
    }
}
