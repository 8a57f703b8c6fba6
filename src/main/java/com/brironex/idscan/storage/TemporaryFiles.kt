/*
 * Tracks directories in use with per-directory counts and erases unused ones by first renaming
 * them to a unique retired name, then wiping the renamed tree. discard releases one hold and
 * erases in a background IO coroutine, while sweep scans a root and erases synchronously. Retired
 * directories count as active during erasure, so a concurrent sweep skips them.
 */
package com.brironex.idscan.storage

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TemporaryFiles {
    /**
     * A missing entry means no holder; counts never stay at zero.
     */
    private val active = mutableMapOf<File, Int>()
    private const val RetiredPrefix = ".retired-"
    const val DraftDirectory = "idscan-drafts"
    private val cleanup = CoroutineScope(Dispatchers.IO)

    @Synchronized fun retain(directory: File) {
        active[directory] = (active[directory] ?: 0) + 1
    }

    @Synchronized fun release(directory: File) {
        val count = active[directory] ?: return
        // Example: two retains give 2, one release gives 1, the next removes the entry; releasing
        // an uncounted directory does nothing.
        if (count == 1) active.remove(directory) else active[directory] = count - 1
    }

    fun discard(directory: File, overwrite: Boolean = true) {
        // Releasing and renaming under one lock stops a retain from landing between the count
        // dropping and the rename.
        val retired = synchronized(this) {
            release(directory)
            retireInactive(directory)
        } ?: return
        cleanup.launch {
            try {
                erasePrivateTree(retired, overwrite)
            } finally {
                release(retired)
            }
        }
    }

    fun cleanDrafts(root: File, all: Boolean = false, now: Long = System.currentTimeMillis()) =
        sweep(root, all, now, overwrite = true)

    fun sweep(
        root: File,
        all: Boolean,
        now: Long,
        overwrite: Boolean,
        beforeRetire: (File) -> Unit = {},
    ): Boolean {
        if (!root.exists()) return true
        if (!isDirectChild(root)) return false
        var complete = true
        root.listFiles()?.forEach { child ->
            val retired = synchronized(this) {
                when {
                    // Leftover retired directories not being erased are claimed and erased again.
                    child.name.startsWith(RetiredPrefix) && child !in active -> {
                        active[child] = 1
                        child
                    }
                    isStorageId(child.name) && child !in active &&
                        (all || child.lastModified() <= now - temporaryLifetimeMs) -> {
                        beforeRetire(child)
                        // A rename that fails on an existing directory marks the sweep incomplete.
                        retireInactive(child).also { if (it == null && child.exists()) complete = false }
                    }
                    else -> null
                }
            } ?: return@forEach
            complete = erasePrivateTree(retired, overwrite) && complete
            release(retired)
        } ?: return false
        return complete
    }

    private fun retireInactive(directory: File): File? {
        if (directory in active || !directory.exists() || !isDirectChild(directory)) return null
        val retired = File(directory.parentFile, "$RetiredPrefix${UUID.randomUUID()}")
        if (!directory.renameTo(retired)) return null
        active[retired] = 1
        return retired
    }
}
