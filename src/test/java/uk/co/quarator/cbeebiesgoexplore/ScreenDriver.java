/*
 * Finds Views in the top window and acts on them, hands off to Screens when no View matches, and
 * describes the screen for printing. Most steps begin with top(), which pumps the main looper and
 * lets Screens start any activity the app asked for, so each lookup sees the current screen. Each
 * action ends with screens.settle, so the app's reaction lands before the next step. The only
 * state is lastToast, which keeps a toast from being described twice.
 */
package uk.co.quarator.cbeebiesgoexplore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;
import androidx.compose.ui.platform.ViewRootForTest;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * What Screens does (press, type, describe) also on the profile screens: a View is found by its text or its id name,
 * in the open dialog first (the PIN lock, the sign-out question, the date picker), then in the top activity; a field
 * is typed into a character at a time, as a keyboard does; what no View names goes on to Screens (Compose). Adds the
 * date picker and the back key. Compose dialogs are read and pressed as Compose screens are.
 */
public final class ScreenDriver {
    private final BridgeHarness harness;
    private final Screens screens;
    /**
     * Compared by reference, so the same toast is not listed again but a new toast with equal text
     * is.
     */
    private CharSequence lastToast;

    public ScreenDriver(BridgeHarness harness, Screens screens) {
        this.harness = harness;
        this.screens = screens;
    }

    /** The screen on top, after starting what the app started (MainActivity if none). */
    public Activity top() {
        harness.pump();
        screens.startRequested();
        Activity top = screens.top();
        // Falls back to MainActivity when Screens reports no top activity.
        return top == null ? harness.controller.get() : top;
    }

    /** Presses the view (or its clickable parent) that the label or id name names. */
    public void press(String label) {
        View view = find(label);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // Only a label that matches no View is passed to Screens.
        if (view == null) screens.press(label);
        else view.performClick();
        screens.settle(200);
    }

    /** Types into the field the label or id name names (its text is kept); focus may move on as the field asks. */
    public void type(String label, String text) {
        View view = find(label);
        if (!(view instanceof EditText)) {
            screens.type(label, text);
            return;
        }
        for (char c : text.toCharArray()) {
            ((EditText) view).append(String.valueOf(c));
            harness.pump();
            View next = focused();
            // If focus has moved to another field, the remaining characters go there; focus on
            // anything else keeps typing into the current field.
            if (next instanceof EditText) view = next;
        }
        screens.settle(200);
    }

    /** Sets the open date picker to yyyy-MM-dd and presses its OK. */
    public void date(String yyyyMmDd) {
        String[] ymd = yyyyMmDd.split("-");
        // The latest dialog must be a DatePickerDialog, or the cast throws.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so a month of 03 becomes 2.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.settle(200);
    }

    /** The back key as Android delivers it: KEYCODE_BACK down and up through the top window (the open dialog's first). */
    public void back() {
        ViewRootImpl window = topWindow().getViewRootImpl();
        // the window on top has the focus, as Android gives it
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        // The down and up events both use the current uptime as their down time and event time.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Dispatched through the window's ViewRootImpl, so the window's own key and back
            // handling runs rather than a direct call on the activity.
            window.dispatchInputEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0));
            harness.pump();
        }
        screens.settle(200);
    }

    /** Waits until the screen's description (see describe) contains the text; returns it. */
    public String await(String text, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            String screen = describe();
            // Checks before waiting, settles 100 ms between tries, and after the deadline throws
            // with the last description.
            if (screen.contains(text)) return screen;
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no " + text + " on " + screen);
            screens.settle(100);
        }
    }

    /** Screens' description of the top screen, then the open dialog's texts and a new toast. */
    public String describe() {
        // Called for its side effects: it pumps and starts any requested activity before the top
        // is read.
        top();
        Activity top = screens.top();
        // Laid out first, so lists have created the rows that Screens reads.
        if (top != null) layOut(top.getWindow().getDecorView());
        List<String> texts = new ArrayList<>();
        texts.add(screens.describe(top));
        Dialog dialog = Screens.shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            texts.add("(dialog)");
            layOut(dialog.getWindow().getDecorView());
            collect(dialog.getWindow().getDecorView(), texts);
        }
        // A toast is described only the first time it is seen.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            texts.add("(toast) " + toast);
        }
        // Joined with " | ": the screen's description, then (dialog) and the dialog's texts, then
        // (toast) and its text.
        return String.join(" | ", texts);
    }

    private View focused() {
        // findFocus gives the focused View within the top window, or null.
        return topWindow().findFocus();
    }

    /** The open dialog's window, else the top activity's. */
    private View topWindow() {
        Dialog dialog = Screens.shownDialog();
        return dialog != null && dialog.getWindow() != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String key) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = Screens.shownDialog();
        // The dialog's root comes first, so a label shown both in the dialog and behind it finds
        // the dialog's View.
        if (dialog != null && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            layOut(root);
            View found = find(root, key);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String key) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Text must match exactly, including case.
        if (view instanceof TextView && key.equals(((TextView) view).getText().toString())) return view;
        // Views without a positive id have no resource name to match.
        if (view.getId() > 0 && key.equals(idName(view))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, so the first match in child order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A Compose root's texts come from Screens, because Compose draws without child Views; the
        // walk still goes on into its children.
        if (view instanceof ViewRootForTest) {
            texts.addAll(Screens.composeTexts((ViewRootForTest) view));
        } else if (view instanceof EditText) {
            // Shown as [idName: text], with an empty name when the id has no resource entry.
            texts.add("[" + idName(view) + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Lays the window out at a phone's size, so lists create their rows. */
    private static void layOut(View root) {
        // Measured at exactly 1080 by 1920, whatever the window's own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
