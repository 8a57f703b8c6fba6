// Stands in for the phone's camera under CameraX (androidx.camera.view's controller and preview; needs
// instrumentedPackages=androidx.camera.view,androidx.camera.lifecycle). No CameraX underneath: the controller is
// initialised at once, has one back camera with a flash unit, opens while its lifecycle owner is STARTED and
// "sees" the scene given by the phone step `camera FILE` (system property standins.camera.scene): takePicture
// copies that file, the analyzer gets YUV_420_888 frames of it every FRAME_MS ms of looper time.
package com.brironex.idscan.stubs

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup

@Implements(value = CameraController::class, isInAndroidSdk = false)
open class ShadowCameraController {
    companion object {
        const val FRAME_MS = 100L
        const val MAX_FRAME_SIDE = 640   // like ImageAnalysis' default 640x480 target

        @JvmStatic fun scene() = File(System.getProperty("standins.camera.scene") ?: error("no scene: use the phone step `camera FILE`"))

        /** The phone step `camera FILE`: the device has a camera, and it sees [file]. */
        fun place(context: Context, file: String) {
            System.setProperty("standins.camera.scene", File(file).absolutePath)
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        }
    }

    @RealObject lateinit var real: CameraController
    private var useCases = CameraController.IMAGE_CAPTURE or CameraController.IMAGE_ANALYSIS
    private var analyzer: ImageAnalysis.Analyzer? = null
    private var analyzerExecutor: Executor? = null
    var previewView: PreviewView? = null
    var owner: LifecycleOwner? = null
    private val torch = MutableLiveData(TorchState.OFF)
    private val cameraState = MutableLiveData(CameraState.create(CameraState.Type.CLOSED))
    private var frameInFlight = false
    private val main = Handler(Looper.getMainLooper())
    val ownerObserver = LifecycleEventObserver { _, _ -> update() }
    private val isOpen get() = owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true

    private val info = object : CameraInfo {
        override fun getSensorRotationDegrees() = 0
        override fun getSensorRotationDegrees(relativeRotation: Int) = 0
        override fun hasFlashUnit() = true
        override fun getTorchState(): LiveData<Int> = torch
        override fun getZoomState(): LiveData<ZoomState> = MutableLiveData()
        override fun getExposureState(): ExposureState = throw UnsupportedOperationException("stand-in camera")
        override fun getCameraState(): LiveData<CameraState> = this@ShadowCameraController.cameraState
        override fun getImplementationType() = CameraInfo.IMPLEMENTATION_TYPE_FAKE
        override fun getCameraSelector() = CameraSelector.DEFAULT_BACK_CAMERA
        override fun getLensFacing() = CameraSelector.LENS_FACING_BACK
    }

    /**
     * The real constructors start CameraX initialisation through ProcessCameraProvider; these do
     * nothing, so nothing opens until bindToLifecycle sets an owner.
     */
    @Implementation protected fun __constructor__(context: Context) {}
    @Implementation protected fun __constructor__(context: Context, provider: ListenableFuture<*>) {}
    /**
     * Already complete, where CameraX completes it only once the camera provider is ready.
     */
    @Implementation protected fun getInitializationFuture(): ListenableFuture<Void> = Futures.immediateFuture(null)
    @Implementation protected fun hasCamera(s: CameraSelector) = s.lensFacing == null || s.lensFacing == CameraSelector.LENS_FACING_BACK
    /**
     * The selector is ignored and the single back camera is used, where CameraX would rebind with
     * the selected camera.
     */
    @Implementation protected fun setCameraSelector(s: CameraSelector) {}
    @Implementation protected fun setEnabledUseCases(u: Int) { useCases = u }
    /**
     * Capture mode and flash mode are ignored here, unlike CameraX, which applies them to the
     * ImageCapture use case; takePicture just copies the scene file.
     */
    @Implementation protected fun setImageCaptureMode(m: Int) {}
    @Implementation protected fun setImageCaptureFlashMode(m: Int) {}
    @Implementation protected fun getCameraInfo(): CameraInfo? = if (owner != null) info else null
    @Implementation protected fun enableTorch(on: Boolean): ListenableFuture<Void> {
        if (isOpen) torch.value = if (on) TorchState.ON else TorchState.OFF
        return if (isOpen) Futures.immediateFuture(null) else Futures.immediateFailedFuture(IllegalStateException("Camera is not active."))
    }
    @Implementation protected fun setImageAnalysisAnalyzer(executor: Executor, a: ImageAnalysis.Analyzer) {
        analyzerExecutor = executor; analyzer = a
        sendTransform()
    }
    @Implementation protected fun clearImageAnalysisAnalyzer() { analyzer = null; analyzerExecutor = null }

    /**
     * Only OutputFileOptions backed by a File are served, and they get the scene file's bytes
     * unchanged; CameraX also writes to MediaStore or an OutputStream and saves an actual capture.
     */
    @Implementation protected fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, cb: ImageCapture.OnImageSavedCallback) {
        check(useCases and CameraController.IMAGE_CAPTURE != 0) { "ImageCapture disabled." }
        if (!isOpen) return executor.execute { cb.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)) }
        val bytes = scene().readBytes()
        options.file?.writeBytes(bytes) ?: error("stand-in camera writes to a File only")
        executor.execute { cb.onCaptureStarted(); cb.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(options.file))) }
    }

    /** lifecycle/preview/analysis state after bind, unbind, a lifecycle event or a new PreviewView */
    fun update() {
        val open = isOpen
        if ((cameraState.value?.type == CameraState.Type.OPEN) != open) {
            cameraState.value = CameraState.create(if (open) CameraState.Type.OPEN else CameraState.Type.CLOSED)
            if (!open) torch.value = TorchState.OFF
            main.removeCallbacks(frameTick); if (open) main.postDelayed(frameTick, FRAME_MS)
        }
        val stream = if (open) PreviewView.StreamState.STREAMING else PreviewView.StreamState.IDLE
        previewView?.let { Shadow.extract<ShadowPreviewView>(it).stream(stream) }
        sendTransform()
    }

    // A view-referenced analyzer gets the sensor -> view transform, as CameraX sends it when the view changes.
    private fun sendTransform() {
        analyzer?.takeIf { it.targetCoordinateSystem != ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL }?.updateTransform(sensorToView())
    }

    private val frameTick: Runnable = object : Runnable {
        override fun run() {
            if (!isOpen) return
            val a = analyzer; val ex = analyzerExecutor
            previewView?.let { Shadow.extract<ShadowPreviewView>(it).stream(PreviewView.StreamState.STREAMING) }  // the scene now
            // Frames come only as the main looper's clock advances, one every FRAME_MS, and a tick
            // is skipped while the analyzer has not closed the last frame, instead of frames
            // arriving from a camera thread at sensor rate.
            if (a != null && ex != null && useCases and CameraController.IMAGE_ANALYSIS != 0 && !frameInFlight) { // STRATEGY_KEEP_ONLY_LATEST
                frameInFlight = true
                val frame = SceneFrame.of(scene()) { frameInFlight = false }
                ex.execute { a.analyze(frame) }
            }
            main.postDelayed(this, FRAME_MS)
        }
    }

    /** sensor (= frame buffer here) -> PreviewView coordinates for the FIT_CENTER scale type IDScan uses */
    private fun sensorToView(): Matrix {
        val v = previewView
        if (v == null || v.width == 0 || v.height == 0) return Matrix()
        val (w, h) = SceneFrame.size(scene())
        val s = minOf(v.width / w.toFloat(), v.height / h.toFloat())
        return Matrix().apply { setScale(s, s); postTranslate((v.width - w * s) / 2, (v.height - h * s) / 2) }
    }
}

/** keeps CameraX itself from starting: CameraController(Context) asks for the provider before its (shadowed) body runs */
@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    companion object {
        /**
         * This future never completes, unlike CameraX, which resolves it with the initialised
         * provider.
         */
        @JvmStatic @Implementation fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = ResolvableFuture.create()
    }
}

@Implements(value = LifecycleCameraController::class, isInAndroidSdk = false)
class ShadowLifecycleCameraController : ShadowCameraController() {
    @Implementation protected fun bindToLifecycle(o: LifecycleOwner) {
        owner?.lifecycle?.removeObserver(ownerObserver)
        owner = o; o.lifecycle.addObserver(ownerObserver); update()
    }
    @Implementation protected fun unbind() { owner?.lifecycle?.removeObserver(ownerObserver); owner = null; update() }
}

/** PreviewView never talks to the controller: setController only links the stand-in camera, which drives the state. */
@Implements(value = PreviewView::class, isInAndroidSdk = false)
class ShadowPreviewView : ShadowViewGroup() {  // a View's shadow must extend ShadowView
    @RealObject lateinit var view: PreviewView
    private var controller: CameraController? = null
    val streamState = MutableLiveData(PreviewView.StreamState.IDLE)
    @Implementation protected fun getPreviewStreamState(): LiveData<PreviewView.StreamState> = streamState
    @Implementation protected fun getController() = controller
    @Implementation protected fun setController(c: CameraController?) {
        controller?.let { Shadow.extract<ShadowCameraController>(it).previewView = null }
        stream(PreviewView.StreamState.IDLE)
        controller = c
        c?.let { Shadow.extract<ShadowCameraController>(it).apply { previewView = view; update() } }
    }

    // While streaming, the view shows the current scene (for screenshots), scaled to fit as IDScan's FIT_CENTER.
    private val picture by lazy { ImageView(view.context).also { view.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) } }

    private var shown: String? = null

    fun stream(state: PreviewView.StreamState) {
        val scene = if (state == PreviewView.StreamState.STREAMING) ShadowCameraController.scene().path else null
        if (streamState.value == state && shown == scene) return
        if (streamState.value != state) streamState.value = state
        shown = scene
        picture.setImageBitmap(scene?.let(BitmapFactory::decodeFile))
    }
}

/** One YUV_420_888 frame of the scene JPEG: Y from the pixels (BT.601), U = V = 128, scaled to <= 640 px. */
class SceneFrame(private val w: Int, private val h: Int, private val luma: ByteArray, private val onClose: () -> Unit) : ImageProxy {
    companion object {
        private var cache: Pair<String, SceneFrame>? = null
        fun size(f: File) = of(f) {}.let { it.w to it.h }
        fun of(f: File, onClose: () -> Unit): SceneFrame {
            val key = "${f.absolutePath}@${f.lastModified()}"
            val c = cache?.takeIf { it.first == key }?.second ?: run {
                val img = ImageIO.read(f) ?: error("not an image: $f")
                val k = maxOf(1.0, maxOf(img.width, img.height) / ShadowCameraController.MAX_FRAME_SIDE.toDouble())
                val w = (img.width / k).toInt() and 1.inv(); val h = (img.height / k).toInt() and 1.inv()
                val y = ByteArray(w * h) { i ->
                    val p = img.getRGB(((i % w) * k).toInt(), ((i / w) * k).toInt())
                    (0.299 * (p shr 16 and 255) + 0.587 * (p shr 8 and 255) + 0.114 * (p and 255)).toInt().toByte()
                }
                SceneFrame(w, h, y) {}.also { cache = key to it }
            }
            return SceneFrame(c.w, c.h, c.luma, onClose)
        }
    }
    private var crop = Rect(0, 0, w, h)
    private val ts = SystemClock.elapsedRealtimeNanos()
    private class Plane(val bytes: ByteArray, val row: Int) : ImageProxy.PlaneProxy {
        private val buf = ByteBuffer.allocateDirect(bytes.size).put(bytes).rewind() as ByteBuffer
        override fun getRowStride() = row
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buf
    }
    private val yuv: Array<ImageProxy.PlaneProxy> by lazy {
        val chroma = ByteArray(w / 2 * h / 2) { 128.toByte() }
        arrayOf(Plane(luma, w), Plane(chroma, w / 2), Plane(chroma, w / 2))
    }
    override fun close() = onClose()
    override fun getCropRect() = Rect(crop)
    override fun setCropRect(r: Rect?) { crop = r ?: Rect(0, 0, w, h) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes() = yuv
    override fun getImage(): Image? = null
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = ts
        // Rotation is reported as 0 whatever the display orientation, where CameraX reports the
        // rotation from sensor to target.
        override fun getRotationDegrees() = 0
        override fun getSensorToBufferTransformMatrix() = Matrix()  // sensor == buffer
        override fun populateExifData(b: ExifData.Builder) { b.setOrientationDegrees(0) }
    }
}
