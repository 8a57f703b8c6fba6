package com.brironex.idscan.capture

import android.view.View
import androidx.camera.core.CameraState
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.brironex.idscan.settings.CameraPreferences
import kotlin.jvm.internal.Ref

/**
 * Binds the camera on the first layout of the preview view, then reports success through the
 * controller state or failure through the failed flag.
 */
class CameraLayoutListener(
    private val active: Ref.BooleanRef,
    private val view: PreviewView,
    private val camera: LifecycleCameraController,
    private val owner: LifecycleOwner,
    private val controllerDelegate: MutableState<LifecycleCameraController?>,
    private val cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    private val preferences: CameraPreferences,
    private val torchState: Ref.ObjectRef<LiveData<Int>?>,
    private val failedDelegate: MutableState<Boolean>,
    private val hasFlashDelegate: MutableState<Boolean>,
    private val cameraObserver: Observer<CameraState>,
    private val torchObserver: Observer<Int>,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed before anything else, so binding is attempted at most once, even if it throws or
        // the effect was already disposed.
        view.removeOnLayoutChangeListener(this)
        // Disposal can happen before the first layout; binding then would leave the camera
        // attached after cleanup.
        if (!active.element) return

        try {
            // Attach the preview, bind the camera, then start observing its state.
            this.view.controller = camera
            camera.bindToLifecycle(owner)
            // The controller is published only after bindToLifecycle returns without throwing.
            setCameraController(controllerDelegate, camera)
            observeCameraInfo(
                cameraState, camera, preferences, torchState, hasFlashDelegate, owner, cameraObserver, torchObserver,
            )
        } catch (_: RuntimeException) {
            // A RuntimeException from binding or observing is reported as failure; observers may
            // be partly registered at this point.
            setFailed(failedDelegate, true)
        }
    }
}
