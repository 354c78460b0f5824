// Stand-in for the phone's screen and touch: the README's start command. It launches the real app
// under Robolectric (the manifest's PdfWalletApp, then MainActivity) against the node stand-in,
// with a screen lock set (none with -Dlock=off), and takes a person's steps from the file or named
// pipe given by -Dsteps, one a line ("quit" ends a pipe):
//   tap <text>               tap the node whose text (or icon description) is <text>
//   type <label>: <text>     type <text> into the field labelled <label>; a field without a label
//                            is named by its current text (empty at first: "type : REMOVE")
//   back                     press back
//   auth ok | auth cancel    answer the biometric / screen-lock prompt
//   scan <text>              the camera's part: the QR scanner reads <text>
//   wait <ms>                let time pass (a swap quote waits 0.4 s after typing; receipts are
//                            polled every 3 s)
// After each step it prints the text of each window (the activity's, then any dialog's) and any
// activity the app asked Android to start, and saves a PNG of the topmost window under
// target/screens/; once a step closes the app, it says so and ends. It holds no app logic.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import java.io.File
import org.dorrevel.wallet.PhoneRule
import org.dorrevel.wallet.World
import org.dorrevel.wallet.answer
import org.dorrevel.wallet.back
import org.dorrevel.wallet.container
import org.dorrevel.wallet.mainActivityRule
import org.dorrevel.wallet.tap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * A typed text replaces the field's whole content in one edit, not key by key as a keyboard enters
 * it. A scan hands its result straight back to the asking activity, and no scanner screen ever
 * runs. A new wallet is funded directly in the node's state, with no transaction to show for it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val phone = PhoneRule(lock = System.getProperty("lock") != "off", wallet = false)
    @get:Rule(order = 1) val ui = mainActivityRule()

    @Test
    fun run() {
        val file = File(System.getProperty("steps") ?: error("name the steps file with -Dsteps=FILE"))
        val out = File("target/screens").apply { mkdirs() }
        screen(out, 0, "start")
        // A named pipe is read line by line as the person writes, until "quit"; a file to its end.
        var reader = file.bufferedReader()
        var n = 0
        while (true) {
            val line = reader.readLine() ?: if (file.isFile) break else { reader.close(); reader = file.bufferedReader(); continue }
            val step = line.trim()
            if (step == "quit") break
            if (step.isEmpty() || step.startsWith("#")) continue
            val i = n++
            val (verb, arg) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> ui.tap(arg)
                "type" -> arg.split(": ", limit = 2).let { (label, text) ->
                    ui.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(text)
                }
                "back" -> ui.back()
                "auth" -> ui.answer(arg == "ok")
                "scan" -> ui.activityRule.scenario.onActivity { a ->
                    val asked = shadowOf(a).peekNextStartedActivityForResult()?.intent ?: error("the scanner is not open")
                    shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, arg))
                }
                "wait" -> ui.mainClock.advanceTimeBy(arg.toLongOrNull() ?: 0)
                else -> error("unknown step: $step")
            }
            ui.waitForIdle()
            if (ui.activity.isFinishing) { println("\n=== step ${i + 1}: $step\n>> app closed"); break }
            // The person's new wallet gets the starting funds the first time it shows.
            ui.activity.container.wallet.address?.let { if (phone.node.bnbOf(it).signum() == 0) World.fund(phone.node, it) }
            screen(out, i + 1, step)
        }
    }

    private fun screen(out: File, n: Int, step: String) {
        // A person looks a moment later: the app's network calls get time to answer.
        repeat(10) { ui.waitForIdle(); Thread.sleep(100) }
        println("\n=== step $n: $step")
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val text = listOfNotNull(
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
                "<disabled>".takeIf { SemanticsProperties.Disabled in c },
            ).joinToString(" ")
            if (text.isNotBlank()) println("  ".repeat(depth) + text)
            node.children.forEach { walk(it, depth + 1) }
        }
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
        val app = shadowOf(ui.activity.application)
        generateSequence { app.nextStartedActivity }.forEach { started ->
            val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
            println(">> started: ${started.action} ${inner.dataString ?: inner.getStringExtra(Intent.EXTRA_TEXT) ?: ""}")
        }
        val png = File(out, "%02d.png".format(n))
        png.outputStream().use { ui.onAllNodes(isRoot() or isDialog()).onLast().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(">> screen saved: $png")
    }
}
