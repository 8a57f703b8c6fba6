/*
 * A view model runs PDF export as a sequence of ExportState values. prepare builds a snapshot on
 * the IO dispatcher and publishes it as ready. takeForLaunch claims it, and launched or
 * launchFailed finish the handoff. For Save, the snapshot waits as pendingSave until
 * onSaveDestination writes it to the picked Uri. Ownership passes from the local in prepare to the
 * ready state and then to pendingSave, and the last holder discards it.
 */
package com.brironex.idscan.pdf

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brironex.idscan.R
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns PDF export work. Prepared exports use cache snapshots; a Save snapshot
 * is kept across process recreation, through its ID and file name in saved
 * state, until the system picker returns a destination.
 */
class PdfExportViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    private val snapshots = PdfSnapshots(application)

    /**
     * busy starts true when a save ID survived in saved state, so prepare is refused until the
     * picker result arrives.
     */
    private val mutableState = MutableStateFlow(
        ExportState(busy = savedState.get<String>(SaveId) != null)
    )
    val state: StateFlow<ExportState> = mutableState.asStateFlow()

    private var pendingSave: PdfSnapshot? = null
    /**
     * Blocks a second destination callback from starting a duplicate write, and tells onCleared
     * that the write coroutine will discard the snapshot.
     */
    private var saveInFlight = false

    init {
        // If this lookup yields null while a destination later arrives, onSaveDestination reports
        // a save failure.
        pendingSave = snapshots.findPendingSave(savedState.get(SaveId), savedState.get(SaveName))
    }

    fun prepare(action: PdfAction, result: PdfResult, options: PdfOptions) {
        // Calls made while busy are dropped, not queued.
        if (state.value.busy) return
        mutableState.value = ExportState(busy = true)
        viewModelScope.launch {
            var snapshot: PdfSnapshot? = null
            try {
                withContext(Dispatchers.IO) {
                    snapshots.clean()
                    snapshot = snapshots.prepare(result, action)
                }
                val completed = checkNotNull(snapshot)
                val prepared = PreparedExport(action, completed, result.pages, options)
                mutableState.value = ExportState(busy = true, ready = prepared)
                // Clearing the local hands the snapshot to the ready state, so the finally block
                // discards it only when publishing never happened.
                snapshot = null
            } catch (_: IOException) {
                fail(R.string.pdf_export_prepare_failed)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: RuntimeException) {
                fail(R.string.pdf_export_prepare_failed)
            } finally {
                snapshot?.discard()
            }
        }
    }

    fun takeForLaunch(prepared: PreparedExport): Boolean {
        // Identity check, so a stale or already-taken PreparedExport returns false and a repeated
        // tap launches only once.
        if (state.value.ready !== prepared) return false
        if (prepared.action == PdfAction.Save) {
            pendingSave = prepared.snapshot
            // Storing both the name and the ID lets init find the snapshot again after the process
            // is recreated.
            savedState[SaveName] = prepared.snapshot.file.name
            savedState[SaveId] = prepared.snapshot.id
        }
        // Save stays busy until the picker answers, while other actions go idle at once; either
        // way ready is cleared.
        mutableState.value = ExportState(busy = prepared.action == PdfAction.Save)
        return true
    }

    fun launched(prepared: PreparedExport) {
        if (prepared.action.exposesUri) prepared.snapshot.releaseHandoff()
    }

    fun launchFailed(prepared: PreparedExport) {
        if (prepared.action == PdfAction.Save) clearPendingSave()
        prepared.snapshot.discard()
        fail(
            when (prepared.action) {
                PdfAction.Save -> R.string.pdf_save_unavailable
                PdfAction.Print -> R.string.pdf_print_unavailable
                else -> R.string.pdf_handoff_unavailable
            }
        )
    }

    /**
     * A null destination resets to idle with no message, while a destination with no snapshot ends
     * in pdf_save_failed.
     */
    fun onSaveDestination(destination: Uri?) {
        if (savedState.get<String>(SaveId) == null || saveInFlight) return
        val snapshot = pendingSave
        if (destination == null || snapshot == null) {
            snapshot?.discard()
            clearPendingSave()
            if (destination == null) mutableState.value = ExportState() else fail(R.string.pdf_save_failed)
            return
        }

        saveInFlight = true
        mutableState.value = ExportState(busy = true)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // ensureActive throws CancellationException once the coroutine is cancelled.
                    writeSavedPdf(getApplication(), snapshot, destination) { ensureActive() }
                }
                mutableState.value = ExportState(message = R.string.pdf_saved)
            } catch (_: IOException) {
                fail(R.string.pdf_save_failed)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: RuntimeException) {
                fail(R.string.pdf_save_failed)
            } finally {
                // Runs on success, failure and cancellation alike, so the saved keys never outlive
                // the write.
                snapshot.discard()
                clearPendingSave()
                saveInFlight = false
            }
        }
    }

    private fun clearPendingSave() {
        pendingSave = null
        savedState.remove<String>(SaveId)
        savedState.remove<String>(SaveName)
    }

    private fun fail(message: Int) {
        mutableState.value = ExportState(message = message, failed = true)
    }

    override fun onCleared() {
        state.value.ready?.snapshot?.discard()
        // While a write runs, its finally block owns the discard.
        if (!saveInFlight) pendingSave?.discard()
    }

    private companion object {
        const val SaveName: String = "pending-pdf-name"
        const val SaveId: String = "pending-pdf-id"
    }
}
