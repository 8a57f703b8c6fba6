/*
 * Drives the capture of a two-sided document and its export to PDF. It keeps one draft directory
 * per view model, capture state in `state` and export state in `pdf`, and mirrors the user's
 * choices into SavedStateHandle so they survive process death. Photos arrive through importPhoto
 * or takePhoto, are claimed by begin and written to a staging file. save commits them and can
 * start a background perspective correction. Any change to photos, edits, order or layout options
 * goes through invalidatePdf, so an outdated PDF is dropped. Saved edits and retake marks record
 * the photo's revision, and restoreState ignores them once the photo has changed.
 */
package com.brironex.idscan.capture

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brironex.idscan.R
import com.brironex.idscan.editor.PhotoEdits
import com.brironex.idscan.pdf.PdfGenerator
import com.brironex.idscan.pdf.PdfLayoutException
import com.brironex.idscan.pdf.PdfOptions
import com.brironex.idscan.pdf.PdfResult
import com.brironex.idscan.pdf.PdfSession
import com.brironex.idscan.pdf.pdfFileName
import com.brironex.idscan.storage.TemporaryFiles
import com.brironex.idscan.storage.isStorageId
import com.brironex.idscan.vision.PerspectiveCorrection
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CaptureViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
    defaults: PdfOptions,
    private val autoCorrect: Boolean,
) : AndroidViewModel(application) {
    private val root = File(application.cacheDir, TemporaryFiles.DraftDirectory)
    /**
     * The saved draft id is reused only if isStorageId accepts it. Otherwise a random UUID is
     * generated and written back at once, so a view model recreated later reopens the same
     * directory.
     */
    private val id = (savedState.get<String>(DRAFT_ID_KEY)
        ?.takeIf { isStorageId(it) }
        ?: UUID.randomUUID().toString().also { savedState[DRAFT_ID_KEY] = it })
    /**
     * onCleared passes this same directory to TemporaryFiles.discard.
     */
    private val directory = File(root, id).also(TemporaryFiles::retain)
    private val draft = CaptureDraft(directory)
    /**
     * restoreState reads `draft`, so this property must stay declared after `draft`.
     */
    private val mutableState = MutableStateFlow(restoreState())
    val state = mutableState.asStateFlow()
    /**
     * Saved options are decoded together with the saved file name. The constructor defaults apply
     * only when no encoded options were stored.
     */
    private val mutablePdf = MutableStateFlow(
        PdfSession(savedState.get<IntArray>(PDF_OPTIONS_KEY)
            ?.let { PdfOptions.decode(it, savedState[PDF_FILE_NAME_KEY]) }
            ?: defaults),
    )
    val pdf = mutablePdf.asStateFlow()
    /**
     * Serializes PerspectiveCorrection.write, so at most one correction runs at a time across both
     * sides.
     */
    internal val correctionLock = Mutex()
    /**
     * Set in onCleared. generatePdf, begin and the takePhoto callback check it, so no new capture
     * or export starts after teardown.
     */
    private var cleared = false

    /**
     * Restarts correction for each photo already on disk. If a stored correction exists, correct
     * only publishes it.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) { TemporaryFiles.cleanDrafts(root) }
        val sides = state.value.sides
        sides.front?.let { correct(DocumentSide.Front, it) }
        sides.back?.let { correct(DocumentSide.Back, it) }
    }

    /**
     * Edits are keyed by the slot returned by current.slot rather than by `side`. The slot's photo
     * revision is stored with them, so restoreState can drop edits that belong to a replaced
     * photo.
     */
    fun updateEdits(side: DocumentSide, edits: PhotoEdits) {
        if (pdf.value.busy) return
        val current = state.value
        val slot = current.slot(side)
        val file = current.sides.file(slot) ?: return
        invalidatePdf()
        savedState[editRevision(slot)] = file.photoRevision()
        savedState[edit(slot)] = edits.encode()
        mutableState.update {
            it.copy(edits = it.edits + (slot to edits))
        }
    }
    /**
     * Refused while a side is still to be captured, while a capture is in progress, or while a PDF
     * is being written.
     */
    fun swapSides() {
        val current = state.value
        if (current.next != null || current.working || pdf.value.busy) return
        invalidatePdf()
        savedState[SWAPPED_KEY] = !current.swapped
        mutableState.value = current.copy(swapped = !current.swapped)
    }

    /**
     * Stores the slot and its photo revision. restoreState reinstates the retake only if that
     * revision still matches and no side is pending.
     */
    fun requestRetake(side: DocumentSide) {
        val current = state.value
        if (current.next != null || current.working || pdf.value.busy) return
        val slot = current.slot(side)
        val file = current.sides.file(slot) ?: return
        savedState[RETAKE_KEY] = slot.name
        savedState[RETAKE_REVISION_KEY] = file.photoRevision()
        mutableState.value = current.copy(retake = slot, error = null)
    }

    fun cancelRetake() {
        if (state.value.working) return
        clearRetake()
        mutableState.update { it.copy(retake = null, error = null) }
    }

    /**
     * A change that differs only in fileName keeps the finished PDF and renames it. Example:
     * options differing from the current ones only by fileName "a" versus "b" make the copy equal,
     * so `renamed` is used. Any other difference drops the PDF and starts a new session.
     */
    fun updatePdfOptions(options: PdfOptions) {
        val current = pdf.value
        if (current.busy || current.options == options) return
        savedState[PDF_OPTIONS_KEY] = options.encode()
        savedState[PDF_FILE_NAME_KEY] = options.fileName
        if (current.options.copy(fileName = options.fileName) == options) {
            mutablePdf.value = current.renamed(options.fileName)
        } else {
            invalidatePdf()
            mutablePdf.value = PdfSession(options)
        }
    }

    /**
     * Returns silently if pdfFileName rejects the name. The `return` inside `map` leaves
     * generatePdf itself as soon as any side has no photo.
     */
    fun generatePdf() {
        val current = state.value
        val request = pdf.value
        if (cleared || request.busy || current.working || current.next != null) return
        val fileName = pdfFileName(request.options.fileName) ?: return
        val photos = DocumentSide.entries.map { current.photo(it) ?: return }
        val app = getApplication<Application>()
        // busy is set before launching, so a second call made before the coroutine runs returns
        // early.
        mutablePdf.value = request.copy(busy = true, error = null)
        viewModelScope.launch {
            var staged: File? = null
            // runCatching also catches cancellation, so it is rethrown explicitly below. The
            // failure type selects the string resource.
            runCatching {
                staged = draft.newStagingFile()
                val pages = withContext(Dispatchers.IO) {
                    PdfGenerator.write(app, photos, request.options, staged!!)
                }
                val result = draft.commitPdf(staged!!)
                mutablePdf.value = PdfSession(
                    options = request.options,
                    result = PdfResult(result, fileName, pages),
                )
            }.onFailure { cause ->
                mutablePdf.value = request.copy(
                    busy = false,
                    error = when (cause) {
                        is PdfLayoutException -> R.string.pdf_no_space
                        is CancellationException -> {
                            staged?.delete()
                            throw cause
                        }
                        is IOException, is RuntimeException -> R.string.pdf_write_error
                        is OutOfMemoryError -> R.string.pdf_memory_error
                        else -> {
                            staged?.delete()
                            throw cause
                        }
                    },
                )
            }
            // Runs after both success and a handled failure. Rethrown failures delete the staging
            // file themselves before rethrowing.
            staged?.delete()
        }
    }

    /**
     * The PDF file is deleted only when a result exists. The state is rewritten only when there is
     * a result or an error to clear, which avoids a needless emission.
     */
    private fun invalidatePdf() {
        val current = pdf.value
        if (current.result != null) draft.removePdf()
        if (current.result != null || current.error != null) {
            mutablePdf.value = current.copy(result = null, error = null)
        }
    }

    private fun restoreState(): CaptureState {
        val sides = draft.read()
        val edits = buildMap {
            DocumentSide.entries.forEach { slot ->
                val file = sides.file(slot) ?: return@forEach
                // Edits are restored only when the stored revision equals the current photo's
                // revision.
                if (savedState.get<String>(editRevision(slot)) != file.photoRevision()) {
                    return@forEach
                }
                put(
                    slot,
                    PhotoEdits.decode(savedState[edit(slot)]),
                )
            }
        }
        val retake = DocumentSide.entries
            .find { it.name == savedState.get<String>(RETAKE_KEY) }
            ?.takeIf { slot ->
                val file = sides.file(slot) ?: return@takeIf false
                sides.next == null && file.photoRevision() == savedState.get<String>(RETAKE_REVISION_KEY)
            }
        // The swap is honoured only when no side is still to be captured.
        val swapped = sides.next == null && savedState.get<Boolean>(SWAPPED_KEY) == true
        return CaptureState(sides = sides, edits = edits, swapped = swapped, retake = retake)
    }

    private fun clearRetake() {
        savedState.remove<String>(RETAKE_KEY)
        savedState.remove<String>(RETAKE_REVISION_KEY)
    }

    fun clearError() { mutableState.update { it.copy(error = null) } }
    fun reportError(message: Int) { mutableState.update { it.copy(error = message) } }

    /**
     * begin claims the side to fill and marks the state as working. Every path below either saves
     * the photo or calls finishWithError, which clears `working`, unless the failure is rethrown.
     */
    fun importPhoto(uri: Uri) {
        val side = begin() ?: return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            var staged: File? = null
            runCatching {
                staged = draft.newStagingFile()
                val accepted = withContext(Dispatchers.IO) {
                    // A null stream counts as an IOException, which is reported as import_failed.
                    val stream = resolver.openInputStream(uri) ?: throw IOException()
                    stream.use { copyPhoto(it, staged!!) }
                    // The photo is accepted only if a 192-pixel preview decodes. recycle returns
                    // Unit, so a decoded bitmap yields Unit != null, which is true, and a null
                    // decode yields false.
                    decodePhotoPreview(staged!!, 192)?.recycle() != null
                }
                if (accepted) save(side, staged!!)
                else finishWithError(R.string.photo_invalid)
            }.onFailure {
                finishWithError(
                    when (it) {
                        is PhotoTooLarge -> R.string.photo_too_large
                        is IOException, is SecurityException -> R.string.import_failed
                        is IllegalArgumentException -> R.string.photo_invalid
                        is OutOfMemoryError -> R.string.photo_memory
                        else -> {
                            staged?.delete()
                            throw it
                        }
                    },
                )
            }
            staged?.delete()
        }
    }

    /**
     * `request` receives the destination file and a completion callback. The callback always
     * deletes the destination, whether or not it saved the photo.
     */
    fun takePhoto(request: (File, (Boolean) -> Unit) -> Unit) {
        val side = begin() ?: return
        val destination = try {
            draft.newStagingFile()
        } catch (e: IOException) {
            finishWithError(R.string.capture_storage_error)
            return
        }
        try {
            request(destination) { success ->
                try {
                    // A result that arrives after onCleared is ignored, apart from deleting the
                    // file.
                    if (!cleared) {
                        if (success) save(side, destination)
                        else finishWithError(R.string.capture_failed)
                    }
                } finally {
                    destination.delete()
                }
            }
        } catch (e: RuntimeException) {
            destination.delete()
            finishWithError(R.string.capture_failed)
        }
    }

    /**
     * A pending retake takes precedence over the next empty side. Setting `working` makes any
     * overlapping call return null until save or finishWithError clears it.
     */
    private fun begin(): DocumentSide? {
        val current = state.value
        if (cleared || current.working) return null
        val side = current.retake ?: current.sides.next ?: return null
        mutableState.value = current.copy(working = true, error = null)
        return side
    }

    private fun save(side: DocumentSide, staged: File) {
        val retake = state.value.retake == side
        try {
            // A retake replaces an existing photo, so the PDF, the retake mark and that side's
            // saved edits all become stale.
            if (retake) {
                draft.replace(side, staged)
                invalidatePdf()
                clearRetake()
                savedState.remove<String>(edit(side))
                savedState.remove<String>(editRevision(side))
            } else {
                draft.commit(side, staged)
            }
            // Re-reads the draft from disk and resets the side's correction and edits, so nothing
            // from the old photo is shown. Correction then starts for the new file.
            val sides = draft.read()
            mutableState.update {
                it.copy(
                    sides = sides,
                    working = false,
                    correcting = it.correcting - side,
                    corrected = it.corrected - side,
                    edits = it.edits - side,
                    retake = null,
                    error = null,
                )
            }
            sides.file(side)?.let { correct(side, it) }
        } catch (e: IOException) {
            // If the replacement failed and no stored correction remains for the side, the
            // in-memory correction is dropped. Correction is then restarted for whichever file the
            // state still holds, unless one is already running.
            if (retake && draft.corrected(side) == null) {
                mutableState.update { it.copy(corrected = it.corrected - side) }
                if (side !in state.value.correcting) {
                    state.value.sides.file(side)?.let { correct(side, it) }
                }
            }
            finishWithError(R.string.capture_storage_error)
        }
    }

    /**
     * Does nothing unless autoCorrect is set. An existing stored correction is published without
     * redoing the work.
     */
    private fun correct(side: DocumentSide, original: File) {
        if (!autoCorrect) return
        val corrected = draft.corrected(side)
        if (corrected != null) {
            mutableState.update { it.copy(corrected = it.corrected + (side to corrected)) }
            return
        }
        // The revision is captured before the background work starts. The result is committed only
        // if the side still holds the same photo, so a correction for a replaced photo is
        // discarded.
        val stamp = original.photoRevision()
        mutableState.update { it.copy(correcting = it.correcting + side) }
        viewModelScope.launch {
            var staged: File? = null
            try {
                staged = draft.newStagingFile()
                val prepared = withContext(Dispatchers.IO) {
                    // Runtime failures and OutOfMemoryError inside the correction become false,
                    // which leaves the original photo in use.
                    correctionLock.withLock {
                        try {
                            PerspectiveCorrection.write(original, staged!!)
                        } catch (e: RuntimeException) {
                            false
                        } catch (e: OutOfMemoryError) {
                            false
                        }
                    }
                }
                if (prepared && currentRevision(side, stamp)) {
                    draft.commitCorrection(side, staged!!)?.let { durable ->
                        mutableState.update { it.copy(corrected = it.corrected + (side to durable)) }
                    }
                }
            } catch (e: IOException) {
                // Without a stored correction the original photo stays in use.
            } finally {
                staged?.delete()
                // The flag is cleared only for the same photo. If the photo was replaced, save has
                // already cleared it, and a newer correction may be holding it.
                if (currentRevision(side, stamp)) {
                    mutableState.update { it.copy(correcting = it.correcting - side) }
                }
            }
        }
    }

    /**
     * The stamp is nullable, so this also holds when both the file and the stamp are missing.
     */
    private fun currentRevision(side: DocumentSide, stamp: String?): Boolean =
        state.value.sides.file(side)?.photoRevision() == stamp

    /**
     * Ends the work claimed by begin and shows the error.
     */
    private fun finishWithError(message: Int) {
        mutableState.update { it.copy(working = false, error = message) }
    }

    /**
     * Sets `cleared` before the directory is discarded, so late callbacks skip their save.
     */
    override fun onCleared() {
        cleared = true
        TemporaryFiles.discard(directory)
    }

    private companion object {
        const val DRAFT_ID_KEY = "draft_id"
        const val PDF_OPTIONS_KEY = "pdf-options"
        const val PDF_FILE_NAME_KEY = "pdf-filename"
        const val RETAKE_KEY = "retake-side"
        const val RETAKE_REVISION_KEY = "retake-revision"
        const val SWAPPED_KEY = "swapped"

        /**
         * Per-side key for encoded edits. The editRevision key below holds the revision of the
         * photo those edits were made on.
         */
        fun edit(side: DocumentSide) = "edit-${side.name}"
        fun editRevision(side: DocumentSide) = "edit-revision-${side.name}"
    }
}
