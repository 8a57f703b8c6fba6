/*
 * Serves exported PDF files to other apps for reading only. openFile and query both run
 * validateHandoff before handing the URI to FileProvider, and delete always throws. A URI passes
 * only if its path has the expected shape and names a non-empty file in an unexpired session
 * folder under the cache.
 */
package com.brironex.idscan.pdf

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.brironex.idscan.storage.isDirectChild
import com.brironex.idscan.storage.isStorageId
import java.io.File
import java.io.FileNotFoundException

class PdfFileProvider : FileProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the path is even
        // checked.
        if (mode != "r") throw SecurityException("Read-only PDF provider")
        validateHandoff(uri)
        // A null from FileProvider becomes a FileNotFoundException, so callers never receive a
        // null descriptor.
        return super.openFile(uri, mode) ?: throw FileNotFoundException()
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        validateHandoff(uri)
        return super.query(uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw SecurityException("Read-only PDF provider")
    }

    // Only serves non-empty, unexpired files at pdf/<storage id>/<pdf file name> inside cache/pdf-exports.
    private fun validateHandoff(uri: Uri) {
        val segments = uri.pathSegments
        // pdfFileName must return the last segment unchanged, so any name it would rewrite is
        // rejected.
        if (segments.size != 3 || segments[0] != "pdf" ||
            !isStorageId(segments[1]) || pdfFileName(segments[2]) != segments[2]
        ) {
            throw FileNotFoundException()
        }

        // requireNotNull throws if the provider has no context yet.
        val root = File(requireNotNull(context).cacheDir, "pdf-exports")
        val session = File(root, segments[1])
        val file = File(session, segments[2])
        // Every failed check throws the same FileNotFoundException, so a caller cannot tell which
        // check failed.
        if (!isDirectChild(root) || !isDirectChild(session) || !isDirectChild(file) ||
            !file.isFile || file.length() == 0L || session.isExpired()
        ) {
            throw FileNotFoundException()
        }
    }
}
