package com.brironex.idscan.capture

import androidx.camera.core.CameraState
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.brironex.idscan.vision.DocumentAnalyzer
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class CameraDisposeEffect(
    private val active: Ref.BooleanRef,
    private val view: PreviewView,
    private val streamObserver: Observer<PreviewView.StreamState>,
    private val cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    private val cameraObserver: Observer<CameraState>,
    private val torchState: Ref.ObjectRef<LiveData<Int>?>,
    private val torchObserver: Observer<Int>,
    private val camera: LifecycleCameraController,
    private val analyzer: Ref.ObjectRef<DocumentAnalyzer?>,
    private val worker: ExecutorService?,
) : DisposableEffectResult {

    override fun dispose() {
        // Cleared first, so a CameraLayoutListener whose layout pass has not yet run returns early
        // instead of binding a disposed camera.
        active.element = false
        view.previewStreamState.removeObserver(streamObserver)
        // These stay null when binding never reached observeCameraInfo, so removal is skipped.
        cameraState.element?.removeObserver(cameraObserver)
        torchState.element?.removeObserver(torchObserver)
        // Detach the view, stop analysis and unbind the camera's use cases.
        view.controller = null
        camera.clearImageAnalysisAnalyzer()
        camera.unbind()
        // The analyzer is closed on its own worker before that worker shuts down.
        analyzer.element?.let { documentAnalyzer -> worker?.execute { documentAnalyzer.close() } }
        // Tasks submitted before shutdown() still run, so the queued close executes; later
        // submissions are rejected.
        worker?.shutdown()
    }
}
