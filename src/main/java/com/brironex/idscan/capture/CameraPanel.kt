/*
 * Shows a live camera preview for photographing one side of a document, with a capture button, an
 * optional torch toggle, an auto-capture switch and an optional alignment overlay. CameraPanel
 * builds a CameraX controller inside a DisposableEffect keyed on the preview view and settings. It
 * binds that controller once initialization finishes and the view has been laid out, and mirrors
 * stream, camera and torch state into Compose state. Analyzed frames reach the main thread, are
 * mapped into viewport-normalized coordinates and scored by assessFrame. The resulting advice
 * drives both the guide colour drawn by CaptureFrame and an AutoCaptureGate that can call
 * takePhoto. Incrementing cameraSession yields a new PreviewView, which disposes and rebuilds the
 * whole camera setup.
 */
package com.brironex.idscan.capture

import android.graphics.Color as AndroidColor
import android.graphics.RectF
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.TorchState
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brironex.idscan.R
import com.brironex.idscan.settings.CameraPreferences
import com.brironex.idscan.ui.ActionWorkspace
import com.brironex.idscan.ui.BrironexIcon
import com.brironex.idscan.ui.WorkIndicator
import com.brironex.idscan.vision.AutoCaptureGate
import com.brironex.idscan.vision.CaptureAdvice
import com.brironex.idscan.vision.DocumentAnalyzer
import com.brironex.idscan.vision.DocumentGuide
import com.brironex.idscan.vision.LiveFrame
import com.brironex.idscan.vision.Quadrilateral
import com.brironex.idscan.vision.Vertex
import com.brironex.idscan.vision.assessFrame
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

/**
 * onCapture is handed a writer function: the caller supplies the target file and a completion
 * callback, and the writer saves the next photo there, reporting true on success and false on a
 * capture error.
 */
@Composable
fun CameraPanel(
    title: Int,
    onBack: () -> Unit,
    beforePreview: @Composable () -> Unit,
    afterPreview: @Composable () -> Unit,
    side: DocumentSide,
    working: Boolean,
    reducedMotion: Boolean,
    preferences: CameraPreferences,
    highDetail: Boolean,
    autoCapture: Boolean,
    retaking: Boolean,
    onToggleAutoCapture: () -> Unit,
    automationPaused: Boolean,
    onCapture: (write: (File, (Boolean) -> Unit) -> Unit) -> Unit,
    onTorchError: () -> Unit,
) {
    // Retry counter. Every remember keyed on it resets when it is incremented, so a retry gets a
    // fresh PreviewView, a null controller and cleared stream, torch, timeout and frame state.
    var cameraSession by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Future listeners, analyzer results and capture callbacks all run on this executor, so the
    // Compose state they write is only touched from the main thread.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // FIT_CENTER keeps the whole camera image inside the view, so bars can appear around it; the
    // black background fills them. This is why frame bounds are later clipped to the view size.
    val previewView = remember(cameraSession, context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
            setBackgroundColor(AndroidColor.BLACK)
        }
    }
    var controller by remember(cameraSession) { mutableStateOf<LifecycleCameraController?>(null) }
    var streaming by remember(cameraSession) { mutableStateOf(false) }
    var cameraUnavailable by remember(cameraSession) { mutableStateOf(false) }
    var hasFlash by remember(cameraSession) { mutableStateOf(false) }
    var torchOn by remember(cameraSession) { mutableStateOf(false) }
    var torchBusy by remember(cameraSession) { mutableStateOf(false) }
    // Not keyed on cameraSession. LifecycleResumeEffect restarts with each new previewView and
    // sets it again, so it stays correct across retries.
    var lifecycleResumed by remember { mutableStateOf(false) }
    var startupTimedOut by remember(cameraSession) { mutableStateOf(false) }
    // Either a reported camera error or a startup timeout swaps the preview for the unavailable
    // message and Retry button.
    val cameraIssue = cameraUnavailable || startupTimedOut
    var latestFrame by remember(cameraSession) { mutableStateOf<LiveFrame?>(null) }
    // Analysis only runs in the first camera session, so later sessions start without vision.
    var visionUnavailable by remember(cameraSession) { mutableStateOf(cameraSession > 0) }
    // Kept across sessions and side changes; the side key passed to update and needsTurn lets it
    // tell sides apart.
    val autoCaptureGate = remember { AutoCaptureGate() }
    // A retake is keyed as 0, like the first side. Example: ordinal 1 and not retaking gives key
    // 1, so the block below starts true. The same ordinal while retaking gives key 0, so it starts
    // false.
    val sideKey = if (retaking) 0 else side.ordinal
    var autoCaptureTurnBlocked by remember(sideKey) { mutableStateOf(sideKey > 0) }
    val shutterFlash = remember { Animatable(0f) }
    // Each increment restarts the shutter-flash effect below; 0 means no capture has happened in
    // this composition.
    var captureFlashAttempt by remember { mutableIntStateOf(0) }
    val haptics = LocalHapticFeedback.current
    // Image analysis is only enabled when some consumer needs frames. With guides, quality
    // warnings and auto-capture all off, only the image-capture use case is bound.
    val analyze = preferences.guides || preferences.qualityWarnings || autoCapture

    // Re-runs whenever the view, lifecycle owner, analysis need or detail mode changes. Each run
    // builds a fresh controller, and the previous run's onDispose unbinds the old one first.
    DisposableEffect(previewView, lifecycleOwner, analyze, highDetail) {
        val cameraController = LifecycleCameraController(context.applicationContext)
        // Single worker, so the analyzer sees frames one at a time; it exists only in the first
        // session and only when analysis is wanted.
        val analysisExecutor = if (cameraSession == 0 && analyze) Executors.newSingleThreadExecutor() else null
        var analyzer: DocumentAnalyzer? = null
        // Cleared in onDispose; every asynchronous callback below checks it so a disposed session
        // cannot write state or bind the camera.
        var active = true
        var cameraStateData: LiveData<CameraState>? = null
        var torchStateData: LiveData<Int>? = null
        // Any error marks the camera unavailable, and a later state without an error clears the
        // flag again.
        val cameraStateObserver = Observer<CameraState> { state ->
            cameraUnavailable = state.error != null
        }
        val torchObserver = Observer<Int> { torchOn = it == TorchState.ON }

        // Called both from the stream observer and right after binding, because cameraInfo is null
        // until the controller is bound. The early return on cameraStateData makes the body run
        // once per controller. When the flash preference is on and a unit exists, capture flash is
        // forced on.
        fun observeCameraInfo() {
            if (cameraStateData != null) return
            val cameraInfo = cameraController.cameraInfo ?: return
            hasFlash = cameraInfo.hasFlashUnit()
            if (hasFlash && preferences.flash) {
                cameraController.imageCaptureFlashMode = ImageCapture.FLASH_MODE_ON
            }
            val cameraState = cameraInfo.cameraState
            cameraState.observe(lifecycleOwner, cameraStateObserver)
            cameraStateData = cameraState
            val torchState = cameraInfo.torchState
            torchState.observe(lifecycleOwner, torchObserver)
            torchStateData = torchState
        }

        // Leaving STREAMING drops the last frame, so no stale contour is drawn and the
        // auto-capture check fails until new frames arrive.
        val streamObserver = Observer<PreviewView.StreamState> {
            streaming = it == PreviewView.StreamState.STREAMING
            if (streaming) {
                observeCameraInfo()
            } else {
                latestFrame = null
            }
        }
        previewView.previewStreamState.observe(lifecycleOwner, streamObserver)

        try {
            if (analysisExecutor != null) {
                // With an analysis executor, both use cases are enabled; otherwise only capture
                // is.
                cameraController.setEnabledUseCases(
                    CameraController.IMAGE_CAPTURE or
                        CameraController.IMAGE_ANALYSIS,
                )
                // The analyzer calls back on the analysis thread, so results are posted to the
                // main executor. A null frame marks vision unavailable, and any non-null frame
                // clears that flag.
                val documentAnalyzer = DocumentAnalyzer { frame ->
                    mainExecutor.execute {
                        if (active) {
                            latestFrame = frame
                            visionUnavailable = frame == null
                        }
                    }
                }
                analyzer = documentAnalyzer
                cameraController.setImageAnalysisAnalyzer(analysisExecutor, documentAnalyzer)
            } else {
                cameraController.setEnabledUseCases(CameraController.IMAGE_CAPTURE)
            }
            // High detail trades shutter latency for image quality.
            cameraController.imageCaptureMode = if (highDetail) {
                ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
            } else {
                ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
            }
            val initializationFuture = cameraController.initializationFuture
            // Runs on the main executor once initialization completes; get() rethrows an
            // initialization failure, which lands in the catch and marks the camera unavailable.
            initializationFuture.addListener({
                if (active) {
                    try {
                        initializationFuture.get()
                        // Prefers the back camera and falls back to the front one when no back
                        // camera is reported.
                        cameraController.cameraSelector =
                            if (cameraController.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                                CameraSelector.DEFAULT_BACK_CAMERA
                            } else {
                                CameraSelector.DEFAULT_FRONT_CAMERA
                            }
                        // Binding before the preview has a size leaves the camera without a surface.
                        previewView.doOnLayout {
                            if (active) {
                                try {
                                    // Order matters: the view gets the controller, the controller
                                    // is bound, and only then is it published to state. Publishing
                                    // is what makes captureReady and the torch handler able to use
                                    // it.
                                    previewView.controller = cameraController
                                    cameraController.bindToLifecycle(lifecycleOwner)
                                    controller = cameraController
                                    observeCameraInfo()
                                } catch (e: RuntimeException) {
                                    cameraUnavailable = true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        cameraUnavailable = true
                    }
                }
            }, mainExecutor)
        } catch (e: RuntimeException) {
            cameraUnavailable = true
        }

        onDispose {
            // Cleared first, so a doOnLayout whose layout pass has not yet run returns early
            // instead of binding a disposed camera.
            active = false
            // Observers are removed so callbacks from a disposed session no longer write this
            // composition's state.
            previewView.previewStreamState.removeObserver(streamObserver)
            cameraStateData?.removeObserver(cameraStateObserver)
            torchStateData?.removeObserver(torchObserver)
            // Detach the view. The analyzer is cleared and the camera unbound before the executor
            // shuts down, so no frame is handed to a stopped executor.
            previewView.controller = null
            // Only cleared when an analyzer was installed, which happens only when an analysis
            // executor exists.
            if (analyzer != null) cameraController.clearImageAnalysisAnalyzer()
            cameraController.unbind()
            // The analyzer is closed on its own worker before that worker shuts down. Tasks
            // submitted before shutdown() still run, so the queued close executes.
            analyzer?.let { documentAnalyzer -> analysisExecutor?.execute { documentAnalyzer.close() } }
            analysisExecutor?.shutdown()
        }
    }

    // Tracks whether the lifecycle is resumed; both capture readiness and the startup watchdog
    // depend on it.
    LifecycleResumeEffect(previewView) {
        lifecycleResumed = true
        onPauseOrDispose {
            lifecycleResumed = false
        }
    }

    // Startup watchdog. Any key change cancels a pending delay, clears the timeout flag and
    // re-evaluates. Example: resumed, not streaming and no error, so after 18,000 ms
    // startupTimedOut becomes true and Retry appears. If streaming begins at 5,000 ms, the effect
    // restarts and the timeout never fires.
    LaunchedEffect(previewView, lifecycleResumed, streaming, cameraUnavailable) {
        startupTimedOut = false
        if (lifecycleResumed && !streaming && !cameraUnavailable) {
            delay(18_000)
            startupTimedOut = true
        }
    }

    // Each capture snaps a white overlay to 0.28 alpha and fades it to 0 over 120 ms. With reduced
    // motion, or before any capture, it stays at 0.
    LaunchedEffect(captureFlashAttempt, reducedMotion) {
        if (captureFlashAttempt > 0 && !reducedMotion) {
            shutterFlash.snapTo(0.28f)
            shutterFlash.animateTo(0f, tween(120))
        } else {
            shutterFlash.snapTo(0f)
        }
    }

    // Before layout the view reports 0 size; clamping to 1 keeps the divisions below finite.
    val viewWidth = previewView.width.coerceAtLeast(1)
    val viewHeight = previewView.height.coerceAtLeast(1)
    // The frame bounds are clipped to the view. intersect returns false when they do not overlap,
    // which yields null, so the guide then spans the whole view and no corners or advice are
    // computed.
    val viewportBounds = latestFrame?.bounds?.let { bounds ->
        RectF(bounds).takeIf { it.intersect(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat()) }
    }
    // Bounds become fractions of the view. Example: a 1000x800 view with bounds (0, 100, 1000,
    // 700) gives (0, 0.125, 1, 0.875).
    val normalizedBounds = viewportBounds?.let { bounds ->
        Rect(
            bounds.left / viewWidth,
            bounds.top / viewHeight,
            bounds.right / viewWidth,
            bounds.bottom / viewHeight,
        )
    } ?: Rect(0f, 0f, 1f, 1f)
    // Contour points are expressed relative to the clipped bounds, not the whole view. Example:
    // point (500, 400) inside bounds (0, 100, 1000, 700) becomes (0.5, 0.5). CaptureFrame maps
    // them back through the same area.
    val normalizedCorners = viewportBounds?.let { bounds ->
        latestFrame?.contour?.map { point ->
            Vertex(
                x = (point.x - bounds.left) / bounds.width(),
                y = (point.y - bounds.top) / bounds.height(),
            )
        }
    }
    // Advice exists only with both a frame and visible bounds. The aspect passed is the bounds'
    // width over height, for example 1000 / 600 ≈ 1.67.
    val captureAdvice = latestFrame?.let { frame ->
        viewportBounds?.let { bounds ->
            assessFrame(
                normalizedCorners,
                frame.quality,
                bounds.width().toDouble() / bounds.height(),
            )
        }
    }
    // The single gate for manual and automatic capture; it includes a non-null controller, which
    // is set only after a successful bind.
    val captureReady = lifecycleResumed &&
        streaming &&
        !working &&
        !cameraIssue &&
        !automationPaused &&
        controller != null

    // The controller is read when the call is made, and a null one makes the call do nothing.
    // Haptics and the flash fire before saving starts. The save result comes back on the main
    // executor as true for a saved image and false for an ImageCaptureException.
    fun takePhoto() {
        val selectedController = controller ?: return
        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
        captureFlashAttempt++
        onCapture { file, onFinished ->
            selectedController.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                mainExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) = onFinished(true)

                    override fun onError(exception: ImageCaptureException) = onFinished(false)
                },
            )
        }
    }

    // Re-evaluated for each new frame and whenever readiness or side changes.
    LaunchedEffect(latestFrame, sideKey, autoCapture, captureReady) {
        val frame = latestFrame
        // Only fresh frames count. Example: a frame stamped 10,000 ms checked at 10,300 ms is 300
        // ms old and passes; at 10,500 ms it is 500 ms old, which fails and resets the gate's
        // stability.
        if (
            frame != null &&
            captureReady &&
            autoCapture &&
            SystemClock.elapsedRealtime() - frame.timeMs <= 450
        ) {
            val stable = autoCaptureGate.update(
                sideKey,
                true,
                false,
                normalizedCorners,
                captureAdvice == CaptureAdvice.Ready,
                frame.timeMs,
            )
            // The turn-block flag is refreshed from the gate on every accepted frame, and a
            // capture is taken only when update reports stability.
            autoCaptureTurnBlocked = autoCaptureGate.needsTurn(sideKey)
            if (stable) {
                takePhoto()
            }
        } else {
            autoCaptureGate.resetStability()
        }
    }

    // The guide turns to its ready colour only when the advice is Ready and, in auto mode, the
    // gate is not waiting for the card to be turned.
    val ready = captureAdvice == CaptureAdvice.Ready && (!autoCapture || !autoCaptureTurnBlocked)
    // The preview height is 55% of the window height, clamped between 196 and 560 dp. Example: an
    // 800 dp window gives 440 dp, and a 300 dp window gives 165 dp, raised to 196 dp.
    val cameraMinimumHeight = (with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() } * 0.55f)
        .coerceIn(196.dp, 560.dp)
    val horizontalMargin = 12.dp

    ActionWorkspace(
        title,
        onBack,
        {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Enabled exactly when captureReady holds, the same condition auto-capture
                // requires.
                Button(
                    onClick = ::takePhoto,
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp).testTag("capture_photo"),
                    enabled = captureReady,
                ) {
                    // Retry shows text only, whereas the capture button puts the scan icon before
                    // its label with 6 dp of padding after the icon.
                    BrironexIcon(R.drawable.ic_scan, Modifier.padding(end = 6.dp))
                    Text(stringResource(R.string.capture_photo))
                }
                // The torch button appears only when the bound camera reports a flash unit.
                if (hasFlash) {
                    // torchBusy disables the button until the request settles. A synchronous throw
                    // resets it at once, and an asynchronous failure surfaces through get().
                    // torchOn is not flipped here; the torch-state observer updates it.
                    TextButton(
                        onClick = {
                            val selectedController = controller ?: return@TextButton
                            torchBusy = true
                            val future = try {
                                selectedController.enableTorch(!torchOn)
                            } catch (e: RuntimeException) {
                                torchBusy = false
                                onTorchError()
                                return@TextButton
                            }
                            future.addListener({
                                torchBusy = false
                                try {
                                    future.get()
                                } catch (e: Exception) {
                                    onTorchError()
                                }
                            }, mainExecutor)
                        },
                        modifier = Modifier.testTag("capture_flash"),
                        enabled = streaming && !working && !cameraIssue && !torchBusy,
                    ) {
                        Text(stringResource(if (torchOn) R.string.flash_off else R.string.flash_on))
                    }
                }
            }
        },
        horizontalMargin,
    ) {
        beforePreview()
        AutoCaptureStatus(autoCapture, onToggleAutoCapture)
        Box(
            Modifier
                .fillMaxWidth()
                .height(cameraMinimumHeight)
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF101829))
                .testTag("camera_preview"),
            contentAlignment = Alignment.Center,
        ) {
            // AndroidView runs its factory only once per instance, so keying on the view forces a
            // new AndroidView when Retry creates a new PreviewView.
            key(previewView) {
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            }
            // The guide and shutter flash are drawn only over a live stream without a camera
            // issue.
            if (streaming && !cameraIssue) {
                if (preferences.guides) {
                    CaptureFrame(normalizedBounds, normalizedCorners, ready, reducedMotion)
                }
                if (shutterFlash.value > 0f) {
                    Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = shutterFlash.value)))
                }
            }
            // Placeholder: a camera issue shows the message and Retry, otherwise a startup spinner
            // is shown while waiting for the stream.
            if (!streaming || cameraIssue) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (cameraIssue) {
                        Text(
                            stringResource(R.string.camera_unavailable),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                        // Disabled while work is in progress, so a running capture keeps its
                        // controller.
                        FilledTonalButton(
                            onClick = { cameraSession++ },
                            enabled = !working,
                        ) { Text(stringResource(R.string.retry)) }
                    } else {
                        WorkIndicator(color = Color(0xFF22D3EE))
                        Text(
                            stringResource(R.string.camera_starting),
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        // Shown when quality warnings are on, or when auto-capture is waiting for the card to be
        // turned even if warnings are off.
        if (streaming && !cameraIssue && (preferences.qualityWarnings || autoCapture && autoCaptureTurnBlocked)) {
            // Message priority: vision unavailable, then no frame yet, then the turn prompt, then
            // the advice. Align is used when a frame has no visible bounds and therefore no
            // advice.
            val message = stringResource(
                when {
                    visionUnavailable -> R.string.vision_unavailable
                    latestFrame == null -> R.string.vision_starting
                    autoCapture && autoCaptureTurnBlocked -> R.string.vision_turn_card
                    else -> (captureAdvice ?: CaptureAdvice.Align).message()
                },
            )
            Text(
                message,
                modifier = Modifier
                    .testTag(if (latestFrame == null) "vision_waiting" else "vision_result")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        afterPreview()
    }
}

/**
 * The whole row is the toggle with a Switch role. The Switch has no change handler, so it only
 * mirrors the state while the row handles taps. The green or red dot repeats the state in colour.
 */
@Composable
private fun AutoCaptureStatus(active: Boolean, onToggle: () -> Unit) {
    val dotColor = if (active) Color(0xFF22A35A) else Color(0xFFEB505C)
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier
                .heightIn(min = 48.dp)
                .toggleable(value = active, role = Role.Switch, onValueChange = { onToggle() })
                .padding(horizontal = 12.dp)
                .testTag("autocapture_status")
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(9.dp)
                    .background(dotColor, CircleShape),
            )
            Text(
                stringResource(
                    if (active) R.string.auto_capture_active else R.string.auto_capture_inactive,
                ),
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.labelLarge,
            )
            Switch(
                checked = active,
                onCheckedChange = null,
            )
        }
    }
}

/**
 * Draws the card-shaped guide centred in the normalized area, dims everything around it, adds
 * short corner ticks, and outlines the detected contour when one is given.
 */
@Composable
private fun CaptureFrame(
    area: Rect,
    contour: Quadrilateral?,
    ready: Boolean,
    reducedMotion: Boolean,
) {
    val targetColor = if (ready) Color(0xFF65E9A0) else Color(0xFFADF5FF)
    val animatedColor = animateColorAsState(targetColor, tween(160), label = "alignment")
    // Reduced motion uses the target colour directly, so the colour change is immediate.
    val frameColor = if (reducedMotion) targetColor else animatedColor.value
    Canvas(Modifier.fillMaxSize()) {
        // The area arrives as fractions of the preview, so it is scaled to canvas pixels here.
        val frame = Rect(
            area.left * size.width,
            area.top * size.height,
            area.right * size.width,
            area.bottom * size.height,
        )
        // The guide width is a fraction of the frame width, chosen from the frame's aspect, and
        // the height follows from cardRatio, so the guide keeps the card shape whatever the
        // frame's aspect.
        val cameraGuideWidth = frame.width *
            DocumentGuide.widthFraction(frame.width.toDouble() / frame.height).toFloat()
        // ID-1 card aspect ratio
        val cameraGuideHeight = cameraGuideWidth / DocumentGuide.cardRatio.toFloat()
        val topLeft = frame.center - Offset(cameraGuideWidth / 2f, cameraGuideHeight / 2f)
        val topLeftRect = Rect(topLeft, Size(cameraGuideWidth, cameraGuideHeight))
        // Shared by the mask cut-out and the stroke, so the two outlines coincide.
        val cornerRadius = CornerRadius(13.dp.toPx())
        val guidePath = Path().apply {
            addRoundRect(
                androidx.compose.ui.geometry.RoundRect(
                    rect = topLeftRect,
                    cornerRadius = cornerRadius,
                ),
            )
        }
        // Dim everything outside the guide.
        clipPath(guidePath, ClipOp.Difference) {
            drawRect(Color(0x99071021))
        }
        drawRoundRect(
            color = frameColor,
            topLeft = topLeft,
            size = Size(cameraGuideWidth, cameraGuideHeight),
            cornerRadius = cornerRadius,
            style = Stroke(width = 2.dp.toPx()),
        )
        val markColor = Color.White.copy(alpha = 0.45f)
        // Two short ticks sit near the top and bottom edges on each side, running from 9% to 18%
        // of the width in from the edge at 10% of the height. Example: an 800x500 guide gets ticks
        // from 72 to 144 px in, 50 px from the top and bottom.
        val photoInset = cameraGuideWidth * 0.09f
        val lineY = cameraGuideHeight * 0.1f
        listOf(topLeftRect.top + lineY, topLeftRect.bottom - lineY).forEach { y ->
            drawLine(
                markColor,
                Offset(topLeftRect.left + photoInset, y),
                Offset(topLeftRect.left + photoInset * 2f, y),
                1.dp.toPx(),
            )
            drawLine(
                markColor,
                Offset(topLeftRect.right - photoInset, y),
                Offset(topLeftRect.right - photoInset * 2f, y),
                1.dp.toPx(),
            )
        }
        // Corners are fractions of the frame, so they are scaled back into canvas pixels. The path
        // joins them in list order and closes to the first, and a dot marks each corner.
        contour?.let { quadrilateral ->
            val outline = quadrilateral.corners.map {
                Offset(
                    frame.left + it.x.toFloat() * frame.width,
                    frame.top + it.y.toFloat() * frame.height,
                )
            }
            val outlinePath = Path().apply {
                moveTo(outline.first().x, outline.first().y)
                outline.drop(1).forEach { lineTo(it.x, it.y) }
                close()
            }
            drawPath(outlinePath, frameColor, style = Stroke(width = 2.dp.toPx()))
            outline.forEach { point ->
                drawCircle(frameColor, radius = 4.dp.toPx(), center = point)
            }
        }
    }
}

/**
 * Maps each advice value to its on-screen string. The when has no else branch, so a new
 * CaptureAdvice value must be added here before it compiles.
 */
private fun CaptureAdvice.message(): Int = when (this) {
    CaptureAdvice.Align -> R.string.vision_align
    CaptureAdvice.MoveCloser -> R.string.vision_closer
    CaptureAdvice.MoveAway -> R.string.vision_farther
    CaptureAdvice.Straighten -> R.string.vision_straighten
    CaptureAdvice.LowLight -> R.string.vision_dark
    CaptureAdvice.Blur -> R.string.vision_blur
    CaptureAdvice.Glare -> R.string.vision_glare
    CaptureAdvice.Ready -> R.string.vision_ready
}
