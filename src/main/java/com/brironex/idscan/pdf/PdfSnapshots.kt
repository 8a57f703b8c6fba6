/*
 * Copies a finished PDF into its own randomly named cache directory and hands out a PdfSnapshot
 * for it. The copy goes under a shared root when the action exposes a content URI and under a
 * private root otherwise. A snapshot is then either written to a user-chosen content URI or turned
 * into a share or open intent carrying a read grant. findPendingSave rebuilds a snapshot from an
 * id and name, and clean sweeps both roots, revoking grants on shared directories; TemporaryFiles
 * marks directories as held while a snapshot uses them.
 */
package com.brironex.idscan.pdf

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import com.brironex.idscan.storage.TemporaryFiles
import com.brironex.idscan.storage.isDirectChild
import com.brironex.idscan.storage.isStorageId
import com.brironex.idscan.storage.temporaryLifetimeMs
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Streams the snapshot into the destination, truncating it through mode "wt"; on any failure,
 * including one thrown by checkCancelled, a document-provider destination is deleted before the
 * exception is rethrown.
 */
fun writeSavedPdf(
    context: Context,
    snapshot: PdfSnapshot,
    destination: Uri,
    checkCancelled: () -> Unit = {}
) {
    // Only content URIs are accepted; other schemes fail before anything is opened.
    if (destination.scheme != ContentResolver.SCHEME_CONTENT) throw IOException()
    val resolver = context.contentResolver
    try {
        snapshot.file.inputStream().use { input ->
            resolver.openOutputStream(destination, "wt")?.use { output ->
                copyPdf(input, output, checkCancelled)
            } ?: throw IOException()
        }
    } catch (failure: Exception) {
        // Deletion errors are swallowed, so the caller sees the copy failure rather than the
        // cleanup one.
        runCatching {
            if (DocumentsContract.isDocumentUri(context, destination)) {
                DocumentsContract.deleteDocument(resolver, destination)
            }
        }
        throw failure
    }
}

/**
 * Copies in 32 KiB chunks, calling checkCancelled before each read and once after end of stream,
 * so a throwing check stops the copy between chunks; an empty input writes nothing.
 */
@Throws(IOException::class)
fun copyPdf(
    input: InputStream,
    output: OutputStream,
    checkCancelled: () -> Unit = {}
) {
    val buffer = ByteArray(32 * 1024)
    while (true) {
        checkCancelled()
        val count = input.read(buffer)
        if (count < 0) break
        output.write(buffer, 0, count)
    }
    checkCancelled()
}

class PdfSnapshots(context: android.content.Context) {
    private val context = context.applicationContext
    private val sharedRoot = File(this.context.cacheDir, SharedDirectory)
    private val privateRoot = File(this.context.cacheDir, PrivateDirectory)

    /**
     * Fails on a name pdfFileName rejects or an empty source; the directory is retained before it
     * is created, and any error discards the snapshot before being rethrown.
     */
    fun prepare(result: PdfResult, action: PdfAction): PdfSnapshot {
        val fileName = pdfFileName(result.fileName) ?: throw IOException()
        val expectedBytes = result.file.length()
        if (expectedBytes == 0L) throw IOException()
        val token = UUID.randomUUID().toString()
        val root = if (action.exposesUri) sharedRoot else privateRoot
        if (!isDirectChild(root)) throw IOException()
        val directory = File(root, token)
        TemporaryFiles.retain(directory)
        val snapshot = PdfSnapshot(token, File(directory, fileName), context, action.exposesUri)
        return try {
            if (!directory.mkdirs()) throw IOException()
            result.file.inputStream().use { input ->
                snapshot.file.outputStream().use { output -> copyPdf(input, output) }
            }
            // A short copy, say 900 bytes against a 1,000-byte source, counts as a failure.
            if (snapshot.file.length() != expectedBytes) throw IOException()
            snapshot
        } catch (error: Exception) {
            snapshot.discard()
            throw error
        }
    }

    fun findPendingSave(id: String?, name: String?): PdfSnapshot? {
        // A name that pdfFileName would change is rejected, as is a missing or malformed id.
        if (id == null || !isStorageId(id) || name == null || pdfFileName(name) != name) return null
        // Holding the TemporaryFiles lock keeps the checks and the retain together, with no other
        // section on that lock running between them.
        synchronized(TemporaryFiles) {
            // The private root is tried first; a directory qualifies only when every path passes
            // isDirectChild, the file is non-empty and it has not expired.
            for (root in listOf(privateRoot, sharedRoot)) {
                val directory = File(root, id)
                val file = File(directory, name)
                if (!isDirectChild(root) || !isDirectChild(directory) || !isDirectChild(file) || !file.isFile ||
                    file.length() <= 0 || directory.isExpired()
                ) continue
                TemporaryFiles.retain(directory)
                return PdfSnapshot(id, file, context, root == sharedRoot)
            }
            return null
        }
    }

    // Sweeps both snapshot roots; shared directories get their URI grants
    // revoked as they are removed.
    fun clean(
        all: Boolean = false,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        // Both sweeps always run, and the result is true only when both succeed.
        val exports = TemporaryFiles.sweep(sharedRoot, all, now, false) {
            revokeHandoff(context, it)
        }
        val privateFiles = TemporaryFiles.sweep(privateRoot, all, now, true)
        return exports && privateFiles
    }

}

/**
 * Inclusive comparison: a directory exactly temporaryLifetimeMs old already counts as expired.
 */
internal fun File.isExpired(): Boolean =
    lastModified() <= System.currentTimeMillis() - temporaryLifetimeMs

/**
 * Rebuilds the directory's content URI and revokes read and write grants on it and any URI beneath
 * it.
 */
internal fun revokeHandoff(context: Context, directory: File) {
    val uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(context.packageName + ".pdf")
        .appendPath(ProviderPath)
        .appendPath(directory.name)
        .build()
    context.revokeUriPermission(uri, UriAccess)
}

/**
 * The URI is also placed in clip data so the read-grant flag covers it for both send and view;
 * other actions throw.
 */
fun pdfHandoff(context: Context, action: PdfAction, snapshot: PdfSnapshot): Intent {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.pdf", snapshot.file)
    val intent = when (action) {
        PdfAction.Share -> Intent(Intent.ACTION_SEND).apply {
            type = PdfMimeType
            putExtra(Intent.EXTRA_STREAM, uri)
        }

        PdfAction.Open -> Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, PdfMimeType)
        }

        else -> error("Only share and open use a content URI")
    }
    intent.clipData = ClipData.newUri(context.contentResolver, snapshot.file.name, uri)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return intent
}

/**
 * Cache subdirectory names for the private and shared snapshot roots.
 */
private const val PrivateDirectory = "pdf-private"
private const val SharedDirectory = "pdf-exports"
private const val ProviderPath = "pdf"
private const val UriAccess =
    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
const val PdfMimeType = "application/pdf"
