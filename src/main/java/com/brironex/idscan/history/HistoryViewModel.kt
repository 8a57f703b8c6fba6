/*
 * Publishes the saved-document history as a StateFlow and routes every change through one guarded
 * update routine. Each public operation hands update an action on the store or temporary files.
 * update marks the state busy, runs the action and then reloads the list on the IO dispatcher, and
 * publishes a fresh state with an optional string resource message. A call made while another is
 * still busy is dropped, not queued.
 */
package com.brironex.idscan.history

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brironex.idscan.R
import com.brironex.idscan.pdf.PdfOptions
import com.brironex.idscan.pdf.PdfResult
import com.brironex.idscan.pdf.PdfSnapshots
import com.brironex.idscan.storage.TemporaryFiles
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val store = HistoryStore(File(application.noBackupFilesDir, "document-history"))
    private val draftRoot = File(application.cacheDir, TemporaryFiles.DraftDirectory)
    private val snapshots = PdfSnapshots(application)
    private val mutableState = MutableStateFlow(HistoryState())
    val state: StateFlow<HistoryState> = mutableState.asStateFlow()

    init {
        // Loads the list as soon as the view model is created.
        refresh()
    }

    /**
     * The empty action means only the reload runs, so success leaves the message null.
     */
    fun refresh() = update(R.string.history_failed) {}

    fun save(result: PdfResult, options: PdfOptions) = update(
        failure = R.string.history_save_failed,
        success = R.string.history_saved,
        saved = result
    ) {
        store.add(result, options.template)
    }

    fun rename(id: String, name: String) = update(R.string.history_failed) {
        store.rename(id, name)
    }

    fun delete(id: String) = update(R.string.history_failed) { store.delete(id) }

    fun clear() = update(R.string.history_failed, R.string.history_cleared) { store.clear() }

    fun clearTemporaries() = update(R.string.temporary_failed, R.string.temporary_cleared) {
        val drafts = TemporaryFiles.cleanDrafts(draftRoot, true)
        val pdfCache = snapshots.clean(true)
        // A false result from either cleanup becomes an IOException, so update reports
        // temporary_failed.
        if (!drafts || !pdfCache) throw IOException()
    }

    private fun update(
        @StringRes failure: Int,
        @StringRes success: Int? = null,
        saved: PdfResult? = null,
        action: () -> Unit
    ) {
        val previous = state.value
        // A second call while busy returns here without running its action.
        if (previous.busy) return
        mutableState.value = previous.copy(busy = true, message = null)
        viewModelScope.launch {
            // Starts as the success resource, which may be null, and is replaced by failure if
            // either step throws an IOException.
            var message = success
            // The list is reloaded even when the action itself failed
            val entries = withContext(Dispatchers.IO) {
                try {
                    action()
                } catch (e: IOException) {
                    message = failure
                }
                try {
                    store.list()
                } catch (e: IOException) {
                    message = failure
                    // If listing fails, the entries shown before this call are kept.
                    previous.entries
                }
            }
            mutableState.value = HistoryState(
                entries = entries,
                busy = false,
                message = message,
                lastSaved = if (message == R.string.history_saved) saved else previous.lastSaved
            )
        }
    }
}
