package uk.co.quarator.cbeebiesgoexplore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens the plugins open over MainActivity (profile picker, account management, the PIN lock), used as a user
 * does: each activity the app starts is started, each that finishes is closed, and a view is found by its text or its
 * id name, in the newest dialog first, then in the top activity.
 */
public final class ScreenDriver {
    private final BridgeHarness harness;
    private final Deque<ActivityController<? extends Activity>> open = new ArrayDeque<>();
    private CharSequence lastToast;

    public ScreenDriver(BridgeHarness harness) {
        this.harness = harness;
    }

    /** Starts what the app started and closes what finished; returns the activity on top (MainActivity if none). */
    public Activity top() {
        harness.pump();
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) continue; // a browser view: the host's part
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    open.push(Robolectric.buildActivity(type, next).setup());
                    changed = true;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                harness.pump();
            }
            while (!open.isEmpty() && open.peek().get().isFinishing()) {
                open.pop().pause().stop().destroy();
                changed = true;
                harness.pump();
            }
        }
        return open.isEmpty() ? harness.controller.get() : open.peek().get();
    }

    /** Runs one screen action: {"tap": text or id name}, {"type": text, "into": id name (else the focused field)},
     *  {"date": "yyyy-MM-dd"} (in the open date picker), {"back": true}. Returns the screen after it. */
    public String act(JSONObject action) throws JSONException {
        top();
        if (action.has("tap")) {
            View view = find(action.getString("tap"));
            while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view == null) throw new IllegalArgumentException("nothing to tap: " + action.getString("tap"));
            view.performClick();
        } else if (action.has("type")) {
            View view = action.has("into") ? find(action.getString("into")) : focused();
            for (char c : action.getString("type").toCharArray()) {
                if (!(view instanceof EditText)) throw new IllegalArgumentException("no field to type into");
                ((EditText) view).append(String.valueOf(c));
                harness.pump();
                View next = focused();
                if (next instanceof EditText) view = next;
            }
        } else if (action.has("date")) {
            String[] ymd = action.getString("date").split("-");
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (action.has("back")) {
            Dialog dialog = shownDialog();
            Activity top = top();
            if (dialog != null) dialog.cancel();
            else if (top instanceof ComponentActivity) ((ComponentActivity) top).getOnBackPressedDispatcher().onBackPressed();
            else top.onBackPressed();
        }
        return describe();
    }

    /** The screen as a user sees it: the top activity, then the texts of its views and of the open dialog. */
    public String describe() {
        Activity top = top();
        List<String> texts = new ArrayList<>();
        layOut(top.getWindow().getDecorView());
        collect(top.getWindow().getDecorView(), texts);
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) {
            texts.add("(dialog)");
            layOut(dialog.getWindow().getDecorView());
            collect(dialog.getWindow().getDecorView(), texts);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            texts.add("(toast) " + toast);
        }
        return "SCREEN " + top.getClass().getSimpleName() + " | " + String.join(" | ", texts);
    }

    private static Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private View focused() {
        Dialog dialog = shownDialog();
        View root = dialog != null && dialog.getWindow() != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        return root.findFocus();
    }

    private View find(String key) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = shownDialog();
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
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && key.equals(((TextView) view).getText().toString())) return view;
        if (view.getId() > 0 && key.equals(idName(view))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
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
