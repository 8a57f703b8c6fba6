package com.brironex.idscan.capture

import com.brironex.idscan.storage.isDirectChild
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class CaptureDraft(private val directory: File) {
    fun read(): CapturedSides = CapturedSides(
        front = existing(DocumentSide.Front),
        back = existing(DocumentSide.Back),
    )

    fun newStagingFile(): File {
        // && binds tighter than ||: throws if the directory fails isDirectChild, or if it is not a
        // directory and cannot be created.
        if (!isDirectChild(directory) || !directory.isDirectory && !directory.mkdirs()) throw IOException()
        return File.createTempFile("capture-", ".pending", directory)
    }

    fun commit(side: DocumentSide, staged: File) {
        val destination = File(directory, side.fileName)
        // Only the next expected side may be committed; the staged file must sit in this directory
        // and be non-empty.
        if (side != read().next || staged.parentFile != directory || staged.length() == 0L ||
            !staged.renameTo(destination)) throw IOException()
        directory.setLastModified(System.currentTimeMillis())
    }

    /** Returns the corrected image for [side] if it exists and is non-empty. */
    fun corrected(side: DocumentSide): File? =
        correctedPath(side).takeIf { it.isFile && it.length() > 0L }

    /**
     * Replaces an already-committed side with a staged file: the replacement receives a
     * strictly newer timestamp, the side's correction is removed, and a rename installs it.
     */
    fun replace(side: DocumentSide, staged: File) {
        val destination = existing(side) ?: throw IOException()
        if (staged.parentFile != directory || staged.length() == 0L) throw IOException()
        // Example: destination modified at 1000 while the clock reads 900 gives 1001, so the
        // revision always changes.
        val freshTimestamp = maxOf(System.currentTimeMillis(), destination.lastModified() + 1)
        // Coarse filesystem timestamps can round the new time back onto the old one, which would
        // leave photoRevision unchanged.
        if (!staged.setLastModified(freshTimestamp) || staged.lastModified() == destination.lastModified()) {
            throw IOException()
        }
        // The correction is deleted before the rename, so a correction made from the old photo is
        // never paired with the new one.
        correctedPath(side).let { stale ->
            if (stale.exists() && !stale.delete()) throw IOException()
        }
        if (!staged.renameTo(destination)) throw IOException()
        directory.setLastModified(freshTimestamp)
    }

    fun commitCorrection(side: DocumentSide, staged: File): File? {
        val destination = correctedPath(side)
        // Unlike commit, failure returns null rather than throwing; a correction needs its
        // original side present.
        if (staged.parentFile != directory || existing(side) == null || staged.length() == 0L ||
            !staged.renameTo(destination)) return null
        return destination
    }

    /** Location of the corrected image for [side] inside the directory. */
    private fun correctedPath(side: DocumentSide): File =
        File(directory, side.fileName + ".rectified.jpg")

    fun commitPdf(staged: File): File {
        val destination = File(directory, "generated.pdf")
        if (staged.parentFile != directory || staged.length() == 0L || !staged.renameTo(destination)) {
            throw IOException()
        }
        directory.setLastModified(System.currentTimeMillis())
        return destination
    }

    fun removePdf() {
        // The result of delete is ignored, so a missing PDF is not an error.
        File(directory, "generated.pdf").delete()
    }

    private fun existing(side: DocumentSide): File? =
        File(directory, side.fileName).takeIf { it.isFile && it.length() > 0L }
}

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
