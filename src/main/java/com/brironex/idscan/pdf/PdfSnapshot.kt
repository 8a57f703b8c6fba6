package com.brironex.idscan.pdf

import android.content.Context
import com.brironex.idscan.storage.TemporaryFiles
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// A copied PDF inside its own temporary directory; the directory is released
// or discarded at most once.

class PdfSnapshot internal constructor(
    val id: String,
    val file: File,
    private val context: Context,
    private val shared: Boolean
) {
    /**
     * Whichever of releaseHandoff or discard runs first clears this, so the directory is handled
     * only once.
     */
    private val held = AtomicBoolean(true)
    private val directory get() = checkNotNull(file.parentFile)

    fun releaseHandoff() {
        if (held.compareAndSet(true, false)) TemporaryFiles.release(directory)
    }

    fun discard() {
        if (held.compareAndSet(true, false)) {
            // Shared snapshots lose their URI grants before the directory goes.
            if (shared) revokeHandoff(context, directory)
            TemporaryFiles.discard(directory, !shared)
        }
    }
}
