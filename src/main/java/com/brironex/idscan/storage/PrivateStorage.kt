package com.brironex.idscan.storage

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.TimeUnit

val temporaryLifetimeMs = TimeUnit.HOURS.toMillis(24)

fun isStorageId(value: String): Boolean =
    try {
        // Only the canonical lowercase hyphenated form counts, so any input whose round trip
        // differs (for example uppercase) is rejected.
        UUID.fromString(value).toString() == value
    } catch (e: IllegalArgumentException) {
        false
    }

// False when the canonical path leaves the parent, e.g. for symbolic links.
fun isDirectChild(file: File): Boolean =
    try {
        file.canonicalFile == File(file.parentFile?.canonicalFile, file.name)
    } catch (e: IOException) {
        false
    }

fun erasePrivateTree(
    file: File,
    overwrite: Boolean = true,
): Boolean {
    // Entries that are not direct children are only unlinked, never followed.
    if (isDirectChild(file)) {
        if (file.isDirectory) {
            // A null listing means the directory is unreadable or already gone, and it only counts
            // as erased if it is gone.
            val children = file.listFiles() ?: return !file.exists()
            // The recursive call runs before `&& all`, so every child is still tried after a
            // failure.
            val childrenRemoved = children.fold(true) { all, child -> erasePrivateTree(child, overwrite) && all }
            if (!childrenRemoved) return false
        } else if (overwrite && file.isFile) {
            // Overwriting is best effort; the file is deleted either way.
            try {
                RandomAccessFile(file, "rw").use { output ->
                    val zeros = ByteArray(32 * 1024)
                    var remaining = output.length()
                    while (remaining > 0) {
                        // For example, 70,000 bytes is written as 32,768, then 32,768, then 4,464.
                        val chunk = minOf(remaining, zeros.size.toLong()).toInt()
                        output.write(zeros, 0, chunk)
                        remaining -= chunk
                    }
                    output.fd.sync()
                }
            } catch (e: IOException) {
            }
        }
    }
    // A file that is already missing counts as erased.
    return file.delete() || !file.exists()
}
