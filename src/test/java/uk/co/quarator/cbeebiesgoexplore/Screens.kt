/*
 * Drives a Robolectric run the way the device would. settle advances the main looper in 20 ms
 * steps, pumps the harness and starts any activities the app asked for, so every press or type
 * ends by settling. startRequested drains start requests from the application and from each
 * started activity. start then does one of three things: it launches an activity of the app's own
 * package through an ActivityController, hands an ACTION_VIEW to a running instance, or records
 * the intent's data as browsed. The activities list and the controllers map are shared by top,
 * describe, press and type, which all act on the newest live activity.
 */
package uk.co.quarator.cbeebiesgoexplore

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The device's part in a run: starts the activities the app asks for (as Android would), and lets a user read a
 * screen, type into a field and press what a label names (Views and Compose alike).
 */
class Screens(private val harness: BridgeHarness) {
    /** The pages handed to a browser (another app), in order. */
    val browsed = mutableListOf<String>()

    /** The started screens, newest last. */
    val activities = mutableListOf<Activity>()
    /**
     * Controllers of the activities built here, kept so settle can take a finishing activity
     * through pause, stop and destroy; an intent delivered through onNewIntent adds no entry.
     */
    private val controllers = mutableMapOf<Activity, org.robolectric.android.controller.ActivityController<out Activity>>()

    /** Runs the main thread for a while (frames too). */
    fun settle(millis: Long = 200) {
        // The wait is cut into 20 ms steps, so the default 200 gives ten steps and any value under
        // 20 gives none at all.
        repeat((millis / 20).toInt()) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
            harness.pump()
            // Requests are started inside each step, so an activity asked for by work done in this
            // step is already running when the next step idles the looper.
            startRequested()
            // a finished screen goes away, as Android ends it
            controllers.filterKeys { it.isFinishing && !it.isDestroyed }.values.forEach { it.pause().stop().destroy() }
            // Real time passes as well as looper time, which gives work on other threads a chance
            // to finish between steps.
            Thread.sleep(20)
        }
    }

    /** Starts each activity the app asked for since the last call; an intent for another app is printed as BROWSER. */
    fun startRequested(): List<Activity> {
        val started = mutableListOf<Activity>()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // The application is drained first, then each activity in start order; this list is a
        // snapshot, so an activity started inside the loop has its own requests read on the next
        // call.
        val froms = listOf(application) + activities.map { shadowOf(it) }
        for (from in froms) {
            while (true) {
                // Each shadow is asked for its next started intent; when neither kind yields one,
                // the inner loop ends.
                val intent = (from as? org.robolectric.shadows.ShadowApplication)?.nextStartedActivity
                    ?: (from as? org.robolectric.shadows.ShadowActivity)?.nextStartedActivity ?: break
                // A null from start means the intent went to the browser, so continue skips it and
                // the next queued intent is still read; a reused running instance is returned and
                // counted as started.
                started += start(intent) ?: continue
            }
        }
        return started
    }

    /** Starts the intent's activity if it is one of the app's (an explicit class or a matching intent filter). */
    fun start(intent: Intent): Activity? {
        // An explicit component wins; otherwise the package manager resolves the intent against
        // the declared intent filters.
        val component = intent.component ?: RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
        // Anything unresolved or in another package counts as a browser hand-off. For example, an
        // ACTION_VIEW of a web page that no app activity filters prints BROWSER with that page and
        // appends it to browsed, while an intent with no data prints BROWSER null and records
        // nothing.
        if (component == null || component.packageName != RuntimeEnvironment.getApplication().packageName) {
            println("BROWSER ${intent.dataString}")
            intent.dataString?.let { browsed += it }
            return null
        }
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        val type = Class.forName(component.className).asSubclass(Activity::class.java)
        // Only the newest instance of the same class that is not finishing can be reused.
        val running = activities.lastOrNull { it.javaClass == type && !it.isFinishing }
        // Only ACTION_VIEW reaches an existing instance; any other action, or no running instance,
        // builds a fresh activity.
        if (running != null && intent.action == Intent.ACTION_VIEW) {
            // singleTask: the running instance gets the intent
            val onNewIntent = Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            // onNewIntent is protected on Activity, so it is made accessible before it is invoked
            // reflectively from outside the class.
            onNewIntent.isAccessible = true
            onNewIntent.invoke(running, intent)
            return running
        }
        // setup takes the new activity through create, start and resume to visible, so it is
        // showing when returned.
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        controllers[activity] = controller
        activities += activity
        return activity
    }

    /** The screen on top: the newest activity that is not finishing. */
    fun top(): Activity? = activities.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** What the screen shows: its class and every text of its views and Compose nodes. */
    @JvmOverloads
    fun describe(activity: Activity? = top()): String {
        // With no live activity the screen is taken to be the page itself, and this fixed text is
        // returned.
        if (activity == null) return "MainActivity (the page)"
        val texts = mutableListOf<String>()
        views(activity.window.decorView).forEach { view ->
            if (view is TextView && view.text.isNotEmpty() && view.isShown) texts += view.text.toString()
            // A Compose host view adds its semantics texts, so a screen that mixes Views and
            // Compose lists both, in view-tree order.
            if (view is ViewRootForTest) texts += composeTexts(view)
        }
        // For example, an activity class Foo whose shown TextViews read Hello and Go is described
        // as "Foo: Hello | Go".
        return activity.javaClass.simpleName + ": " + texts.joinToString(" | ")
    }

    /** Types text into the field the label names. */
    fun type(label: String, text: String) {
        // The node must accept SetText; it is the labelled node itself or the nearest ancestor
        // that does.
        val node = actionable(label) { it.config.getOrNull(SemanticsActions.SetText) != null }
        // The !! cannot fail here, because actionable only returns a node for which SetText is
        // present.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Settling lets recomposition and any navigation it triggers happen before the caller
        // reads the screen.
        settle()
    }

    /** Presses the button or link the label names. */
    fun press(label: String) {
        // A press needs a live activity; a dialog alone does not count as a screen.
        val top = top() ?: throw AssertionError("no screen")
        // Views come first: the first shown TextView (Buttons included) whose whole text equals
        // the label. A partial match does not count, and dialog windows are not searched on this
        // path.
        val view = views(top.window.decorView).firstOrNull { it is TextView && it.text.toString() == label && it.isShown }
        if (view != null) {
            view.performClick()
        } else {
            // Otherwise Compose nodes are searched for a labelled node that, or one of whose
            // ancestors, has an OnClick action.
            actionable(label) { it.config.getOrNull(SemanticsActions.OnClick) != null }
                .config[SemanticsActions.OnClick].action!!.invoke()
        }
        // Settling after the press starts any activity the click requested and ends any that
        // finished.
        settle()
    }

    /**
     * Finds a node whose text equals the label, then climbs its parents until one passes can, so a
     * Text inside a clickable row resolves to the row.
     */
    private fun actionable(label: String, can: (SemanticsNode) -> Boolean): SemanticsNode {
        val top = top() ?: throw AssertionError("no screen")
        // the open dialog (a Compose dialog is a window of its own) comes before the screen
        val windows = listOfNotNull(shownDialog()?.window?.decorView, top.window.decorView)
        // Only Compose host views are searched here. The dialog's roots are listed before the
        // screen's, so a match inside the dialog wins.
        for (root in windows.flatMap(::views).filterIsInstance<ViewRootForTest>()) {
            // Unmerged semantics give each Text its own node, so the label is matched against a
            // single text and the parent walk finds the control.
            for (node in root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)) {
                // A node qualifies when any entry of its Text list equals the label; nodes without
                // Text are skipped.
                if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } != true) continue
                var candidate: SemanticsNode? = node
                // If no ancestor up to the root passes, the search moves on to the next labelled
                // node instead of failing.
                while (candidate != null && !can(candidate)) candidate = candidate.parent
                if (candidate != null) return candidate
            }
        }
        // The failure message includes the top screen's description, so it shows which labels were
        // available.
        throw AssertionError("nothing named '$label' on ${describe(top)}")
    }

    companion object {
        /** The dialog on top that is showing, or null. */
        @JvmStatic
        fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

        /** The texts of a Compose view's nodes, a field's as [text]. */
        @JvmStatic
        fun composeTexts(view: ViewRootForTest): List<String> = view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.takeIf { it.isNotEmpty() }?.let { "[${it.text}]" })
        }
    }

    /**
     * Gives a depth-first, pre-order list of the view and all its descendants; a view that is not
     * a group gives a one-item list.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
