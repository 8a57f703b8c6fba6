@file:JvmName("CaptureDraftKt")

package com.brironex.idscan.capture

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/** Identifies a photo's current content by its modification time and size. */
fun File.photoRevision(): String = "${lastModified()}:${length()}"

/**
 * Streams [input] into [destination] through an 8 KiB buffer, throwing [PhotoTooLarge] once
 * more than [limit] bytes have been read.
 */
fun copyPhoto(input: InputStream, destination: File, limit: Long = 67108864L) {
    // The output stream is closed even when the limit throws, leaving a partial file; input is not
    // closed here.
    FileOutputStream(destination).use { stream ->
        val buffer = ByteArray(8192)
        var remaining = limit
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            remaining -= read.toLong()
            // Checked before writing, so exactly limit bytes (64 MiB by default) are accepted and
            // nothing beyond them is written.
            if (remaining < 0L) throw PhotoTooLarge()
            stream.write(buffer, 0, read)
        }
    }
}
