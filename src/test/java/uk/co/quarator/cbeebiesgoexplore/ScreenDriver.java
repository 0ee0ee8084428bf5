package uk.co.quarator.cbeebiesgoexplore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's actions on the screens the plugins open over MainActivity, as the start command reads them (JSON lines):
 * Screens starts the activities; a view is found by its text or its id name, in the open dialog first (the PIN lock,
 * the date picker), then in the top activity; what no view names goes to Screens' Compose press and type.
 */
public final class ScreenDriver {
    private final BridgeHarness harness;
    private final Screens screens;
    private CharSequence lastToast;

    public ScreenDriver(BridgeHarness harness) {
        this.harness = harness;
        this.screens = new Screens(harness);
    }

    /** Starts what the app started (Screens does, as Android would); returns the screen on top (MainActivity if none). */
    public Activity top() {
        harness.pump();
        screens.startRequested();
        Activity top = screens.top();
        return top == null ? harness.controller.get() : top;
    }

    /** Runs one screen action: {"tap": text or id name}, {"type": text, "into": id name (else the focused field)},
     *  {"date": "yyyy-MM-dd"} (in the open date picker), {"back": true}; anything else only looks. */
    public void act(JSONObject action) throws JSONException {
        top();
        if (action.has("tap")) {
            View view = find(action.getString("tap"));
            while (view != null && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view == null) screens.press(action.getString("tap")); // a Compose screen's button
            else view.performClick();
        } else if (action.has("type")) {
            View view = action.has("into") ? find(action.getString("into")) : focused();
            if (view == null && action.has("into")) {
                screens.type(action.getString("into"), action.getString("type")); // a Compose screen's field, by its label
                return;
            }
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
    }

    /** The screen as a user sees it: the top activity, then the texts of its views and of the open dialog. */
    public String describe() {
        Activity top = top();
        List<String> texts = new ArrayList<>();
        layOut(top.getWindow().getDecorView());
        String screen = screens.describe(top);
        if (screen.indexOf(": ") + 2 < screen.length()) texts.add(screen.substring(screen.indexOf(": ") + 2));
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
        return "SCREEN " + top.getClass().getSimpleName() + ": " + String.join(" | ", texts);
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
