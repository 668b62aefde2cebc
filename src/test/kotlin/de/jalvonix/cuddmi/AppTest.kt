package de.jalvonix.cuddmi

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity on stored data and drives it as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var model: AppModel

    /** A profile that talks to the local text stand-in directly (PC connection off). */
    val local = Profile(name = "Anna", endpoint = AiClient.LOCAL_ENDPOINT, model = AiClient.LOCAL_MODEL, demo = false)

    /** Starts the app on this data; without data as a fresh install, or with restart on what it stored. */
    fun start(data: AppData? = AppData(profile = Profile(name = "Anna")), pcConnection: Boolean = false, restart: Boolean = false) {
        // Saves of an earlier test run on the same writer; after them the app's folder starts empty.
        if (!restart) {
            Storage(context).enqueue(AppData()).get()
            File(context.filesDir, "cuddmi").deleteRecursively()
        }
        // One process holds one Application; Robolectric makes one a test, so the factory that
        // caches the first one is reset.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PcTransport(context).enable(pcConnection)
        data?.let { Storage(context).save(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
        rule.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
        StandInsProcess.stop()
    }

    /** The data as the app stored it, once the last change is written. */
    fun stored(): AppData {
        waitFor { Storage(context).load() == model.data }
        return Storage(context).load()!!
    }

    /** A moment passes, as for a user, so the page's own short delays and animations run. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
    }

    /** Lets the app's background work and its delays run until the condition holds. */
    fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            rule.waitForIdle()
            if (condition()) return settle()
            check(System.currentTimeMillis() < end) { "timed out" + (if (::model.isInitialized) ", error: " + model.error else "") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    /** The window of the activity, for drawing it. */
    fun activityView(): android.view.View {
        var view: android.view.View? = null
        scenario!!.onActivity { view = it.window.decorView }
        return view!!
    }

    /** The system back key: it closes an open dialog, or else goes back a page. */
    @Suppress("DEPRECATION")
    fun pressBack() {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (dialog != null) rule.runOnUiThread { dialog.onBackPressed() }
        else scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** Answers the system document picker the page just opened with this file. */
    fun pickDocument(file: File) {
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForIdle()
    }

    fun text(value: String, substring: Boolean = false) = rule.onNodeWithText(value, substring)

    fun click(value: String, substring: Boolean = false) = node(value, substring).press()

    /** Activates the node as a screen reader does, which works wherever a page has scrolled it. */
    private fun SemanticsNodeInteraction.press() {
        if (SemanticsActions.OnClick in fetchSemanticsNode().config) performSemanticsAction(SemanticsActions.OnClick) else performClick()
        settle()
    }

    /** The node with the text, scrolled into view. */
    fun node(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        reveal(value, substring)
        return text(value, substring).performScrollToIfPossible()
    }

    /** Scrolls lazy lists until a node with the text is composed. */
    fun reveal(value: String, substring: Boolean = false) {
        if (shown(value, substring)) return
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        for (index in lists.fetchSemanticsNodes().indices) {
            // It searches downwards, so it starts at the top.
            if (runCatching { lists[index].performScrollToIndex(0).performScrollToNode(hasText(value, substring)) }.isSuccess) return
        }
    }

    fun clickDescription(value: String) = rule.onNodeWithContentDescription(value).press()

    /** Clicks the button with the text, where a title may say the same. */
    fun clickButton(value: String) = rule.onNode(hasText(value) and hasClickAction()).press()

    /** Types into the field that the label or title names. */
    fun type(field: String, value: String) = rule.onNode(hasSetTextAction() and (hasContentDescription(field) or hasText(field))).performScrollToIfPossible().performTextReplacement(value)

    fun shown(value: String, substring: Boolean = false) = rule.onAllNodes(hasText(value, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Whether the text is on the page, scrolling lazy lists to it. */
    fun onPage(value: String, substring: Boolean = false): Boolean {
        reveal(value, substring)
        return shown(value, substring)
    }

    private fun SemanticsNodeInteraction.performScrollToIfPossible() = apply { runCatching { performScrollTo() } }

    fun waitForText(value: String, substring: Boolean = false) = waitFor { shown(value, substring) }

    /** Opens a row of the settings, from the "me" tab. */
    fun settings(row: String) {
        clickDescription("Profil")
        clickDescription("Einstellungen")
        click(row)
    }

    /** Opens the chat with a seeded character from the home tab. */
    fun openChat(name: String = "Adrian") {
        click(name)
        click("Chat starten")
        waitFor { model.data.chats.isNotEmpty() }
    }
}
