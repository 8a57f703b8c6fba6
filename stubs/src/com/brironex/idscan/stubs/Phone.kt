// Stands in for a phone and its user: starts MainActivity under Robolectric as the launcher would, and
// follows steps (taps, typing, sliders, system back, the photo picker's and the permission dialog's answers,
// time, screenshots). Used by the job tests and by stubs/phone (PhoneRun).
package com.brironex.idscan.stubs

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.brironex.idscan.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

private const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

class Phone : TestRule {
    val rule = createAndroidComposeRule<MainActivity>()
    val activity: MainActivity get() = rule.activity

    private var answered: ShadowActivity.PermissionsRequest? = null
    private val refusals = mutableMapOf<String, Int>()

    override fun apply(base: Statement, description: Description): Statement = rule.apply(
        object : Statement() {
            override fun evaluate() {
                // The splash stays until the preferences are loaded (off the main thread): wait for Home.
                val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
                // Polls for at most 20 seconds in 10 ms sleeps, and if no text has appeared by
                // then, setup goes on without failing, so a screen that never leaves the splash
                // only shows up in later steps.
                while (texts().isEmpty() && System.nanoTime() < end) {
                    idle()
                    Thread.sleep(10)
                }
                settle()
                PhoneApps.install(activity.application)
                // The system's permission dialog, so that a request resolves; `permit` answers it.
                val dialog = activity.packageManager.buildRequestPermissionsIntent(arrayOf(Manifest.permission.CAMERA))
                val controller = ComponentName(dialog.`package` ?: "com.android.permissioncontroller", "GrantPermissionsActivity")
                shadowOf(activity.packageManager).addActivityIfNotPresent(controller)
                shadowOf(activity.packageManager).addIntentFilterForActivity(
                    controller,
                    IntentFilter(dialog.action).apply { addCategory(Intent.CATEGORY_DEFAULT) },
                )
                base.evaluate()
            }
        },
        description,
    )

    fun run(vararg steps: String) = steps.forEach(::step)

    fun step(step: String) {
        val verb = step.substringBefore(' ')
        val arg = step.substringAfter(' ', "")
        when (verb) {
            "tap" -> find(arg, SemanticsActions.OnClick.name).also { scrollTo(it) }.performClick()
            "type" -> find(arg.substringBefore(' '), SemanticsActions.SetText.name)
                .also { scrollTo(it) }.performTextReplacement(arg.substringAfter(' ', ""))
            "slide" -> find(arg.substringBefore(' '), SemanticsActions.SetProgress.name).also { scrollTo(it) }
                .performSemanticsAction(SemanticsActions.SetProgress) { it(arg.substringAfter(' ').toFloat()) }
            "back" -> back()
            "pick" -> pick(arg)
            "permit" -> permit(arg == "yes")
            "camera" -> ShadowCameraController.place(activity, arg)
            "wait" -> advance(arg.toLong())
            "shot" -> shot(arg)
            "save" -> PhoneApps.save(activity, arg)
            else -> throw IllegalArgumentException("unknown step: $step")
        }
        settle()
        refusedForGood()
        PhoneApps.receive()
    }

    /** Every text on screen, in tree order, main window first, then dialogs and popups. */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return out
    }

    // The node whose test tag, text or content description is x (in that order); among several, one with the action.
    private fun find(x: String, action: String): SemanticsNodeInteraction {
        val matchers = listOf(hasTestTag(x), hasText(x), hasContentDescription(x))
        for (attempt in 0..1) {
            for (m in matchers) for (unmerged in listOf(false, true)) {
                val all = rule.onAllNodes(m, unmerged)
                val found = all.fetchSemanticsNodes(atLeastOneRootRequired = false)
                if (found.isNotEmpty()) {
                    return all[found.indexOfFirst { n -> n.config.any { it.key.name == action } }.coerceAtLeast(0)]
                }
            }
            // Not composed yet: scroll the lazy lists to it.
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes(atLeastOneRootRequired = false).indices) {
                for (m in matchers) if (runCatching { lists[i].performScrollToNode(m) }.isSuccess) break
            }
        }
        throw AssertionError("nothing on screen is \"$x\"; texts: ${texts()}")
    }

    private fun scrollTo(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }  // only inside a scrolling container
    }

    private fun back() {
        val dialog = windows().lastOrNull { it.first !== activity.window.decorView }?.first
        rule.runOnUiThread {
            if (dialog != null) {
                dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            } else {
                activity.onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    // Answers the open photo picker (any activity started for a result) with the file, or cancels it.
    private fun pick(file: String) {
        val a = activity
        dropPermissionDialogs(a)
        val request = shadowOf(a).nextStartedActivityForResult ?: throw AssertionError("no picker is open")
        val data = if (file == "none") null else Uri.fromFile(File(file).absoluteFile).let { uri ->
            Intent().setData(uri).also { it.clipData = ClipData.newRawUri(null, uri) }
        }
        rule.runOnUiThread {
            shadowOf(a).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
    }

    // Answers the pending permission request as the system's dialog does. A second refusal of the same
    // permission is "don't ask again".
    private fun permit(yes: Boolean) {
        val a = activity
        val request = shadowOf(a).lastRequestedPermission
        val dialog = dropPermissionDialogs(a)
        if (request == null || request === answered || dialog == null) throw AssertionError("no permission request is pending")
        answered = request
        val permissions = request.requestedPermissions
        val app = shadowOf(a.application)
        if (yes) {
            app.grantPermissions(*permissions)
        } else {
            app.denyPermissions(*permissions)
            for (p in permissions) {
                val refused = refusals.merge(p, 1, Int::plus)!!
                // After the first refusal the app is told to show a rationale, and after the
                // second it is not, as on recent Android, where refusing one permission twice
                // stops the dialog from coming back.
                shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(p, refused == 1)
            }
        }
        val result = if (yes) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
        rule.runOnUiThread { shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, data) }
    }

    // Once refused for good, Android answers a new request at once, with no dialog.
    private fun refusedForGood() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request !== answered && request.requestedPermissions.all { (refusals[it] ?: 0) >= 2 } &&
            shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == PERMISSIONS
        ) {
            permit(false)
            settle()
        }
    }

    // Takes the permission dialogs off the started activities; returns the last one.
    private fun dropPermissionDialogs(a: Activity): Intent? {
        var last: Intent? = null
        while (shadowOf(a).peekNextStartedActivityForResult()?.intent?.action == PERMISSIONS) last = shadowOf(a).nextStartedActivityForResult.intent
        return last
    }

    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            // Time moves in frames of at most 16 ms, advancing the Compose clock and the main
            // looper together: wait 40 gives 16, 16 and 8, rather than the continuous time of a
            // phone.
            val d = minOf(16L, left)
            rule.mainClock.advanceTimeBy(d)
            ShadowLooper.idleMainLooper(d, TimeUnit.MILLISECONDS)
            left -= d
        }
    }

    // The activity's window with the dialogs and popups over it, drawn where the window manager puts them.
    private fun shot(name: String) {
        val file = File("target/phone/$name.png").absoluteFile
        file.parentFile.mkdirs()
        rule.runOnUiThread {
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            for ((view, params) in windows()) {
                if (view === decor) continue
                // The dim is one black fill over the whole bitmap at the window's dimAmount, so
                // 0.6 gives alpha 153, with no fade animation drawn.
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = Rect()
                Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    // Every shown window root, bottom first.
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
        val params = ReflectionHelpers.getField<List<WindowManager.LayoutParams>>(global, "mParams").toList()
        return views.zip(params).filter { it.first.isShown && it.first.width > 0 }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    // Lets the app finish what the step started: the main looper, composition and coroutine workers
    // (DataStore, file copies, decoding) until the screen stops changing.
    private fun settle() {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        var last: List<String>? = null
        var quiet = 0
        while (quiet < 3 && System.nanoTime() < end) {
            idle()
            val now = nodes().map { n ->
                listOf(SemanticsProperties.TestTag, SemanticsProperties.Text, SemanticsProperties.EditableText,
                    SemanticsProperties.ToggleableState, SemanticsProperties.Selected, SemanticsProperties.Disabled)
                    .joinToString("|") { n.config.getOrNull(it).toString() }
            }
            val busy = Thread.getAllStackTraces().keys.any {
                it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
            }
            // The screen counts as settled after three polls in a row with the same semantics and
            // no coroutine worker running; after 10 seconds the step ends anyway, with no error.
            quiet = if (now == last && !busy) quiet + 1 else 0
            last = now
            Thread.sleep(15)
        }
    }
}
