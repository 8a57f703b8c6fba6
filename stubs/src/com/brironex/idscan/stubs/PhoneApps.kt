// Stands in for the other apps on the phone and for Android's activity resolution: a documents app that
// answers the create-document picker (the `save FILE` step) with a content URI of its own provider that
// writes FILE; a PDF app that takes a Share or Open hand-off, reads its URI through the content resolver
// and writes the bytes under target/phone/; the system chooser, photo picker and app settings. Launching
// an intent that none of them resolves fails with ActivityNotFoundException, as on a phone.
package com.brironex.idscan.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PhoneApps {
    const val Documents = "com.brironex.idscan.stubs.documents"
    private val taken = Collections.newSetFromMap(IdentityHashMap<Intent, Boolean>())

    fun install(app: Application) {
        val packages = shadowOf(app.packageManager)
        fun activity(component: ComponentName, vararg filters: IntentFilter) {
            packages.addActivityIfNotPresent(component)
            filters.forEach { packages.addIntentFilterForActivity(component, it.apply { addCategory(Intent.CATEGORY_DEFAULT) }) }
        }
        activity(ComponentName("android", "com.android.internal.app.ChooserActivity"), IntentFilter(Intent.ACTION_CHOOSER))
        activity(
            ComponentName("com.brironex.idscan.stubs.pdfviewer", "Viewer"),
            IntentFilter(Intent.ACTION_SEND, "application/pdf"),
            IntentFilter(Intent.ACTION_VIEW, "application/pdf"),
        )
        activity(ComponentName(Documents, "Picker"), IntentFilter(Intent.ACTION_CREATE_DOCUMENT, "*/*"))
        activity(
            ComponentName("com.brironex.idscan.stubs.photos", "Picker"),
            IntentFilter(MediaStore.ACTION_PICK_IMAGES, "image/*"),
            IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "image/*"),
        )
        activity(
            ComponentName("com.android.settings", "AppDetails"),
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") },
        )
        shadowOf(app).checkActivities(true)
        Robolectric.setupContentProvider(DocumentsProvider::class.java, Documents)
    }

    /** Prints what a stand-in got, also into stubs/phone's output (system property phone.out). */
    fun report(text: String) {
        println(text)
        System.getProperty("phone.out")?.let { File(it).appendText(text + "\n") }
    }

    /** Answers the open create-document picker with a document that writes [file], or cancels it ("none"). */
    fun save(activity: Activity, file: String) {
        val request = shadowOf(activity).nextStartedActivityForResult
        if (request?.intent?.action != Intent.ACTION_CREATE_DOCUMENT) throw AssertionError("no document picker is open")
        val data = if (file == "none") null else Intent().setData(
            Uri.Builder().scheme("content").authority(Documents).appendPath(File(file).absolutePath).build(),
        )
        report("documents stand-in: \"${request.intent.getStringExtra(Intent.EXTRA_TITLE)}\" -> ${data?.data ?: "cancelled"}")
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            shadowOf(activity).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
    }

    /** The PDF app takes the last hand-off the app started, once: target/phone/shared-NAME or opened-NAME. */
    fun receive() {
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).peekNextStartedActivity() ?: return
        if (started in taken) return
        val handoff = if (started.action == Intent.ACTION_CHOOSER) {
            started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            started
        } ?: return
        val uri = when (handoff.action) {
            Intent.ACTION_SEND -> handoff.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW -> handoff.data
            else -> null
        } ?: return
        taken += started
        val kind = if (handoff.action == Intent.ACTION_SEND) "shared" else "opened"
        val out = File("target/phone/$kind-${uri.lastPathSegment}").absoluteFile.apply { parentFile.mkdirs() }
        try {
            app.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
            report("pdf app stand-in: $kind $uri (${handoff.type}, ${out.length()} bytes) -> $out")
        } catch (e: Exception) {
            out.delete()
            report("pdf app stand-in: could not read $uri: $e")
        }
    }
}

/** The documents app's provider: content://com.brironex.idscan.stubs.documents/<absolute path> is that file. */
class DocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(checkNotNull(uri.lastPathSegment))
        PhoneApps.report("documents stand-in: opened \"$mode\" $file")
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
