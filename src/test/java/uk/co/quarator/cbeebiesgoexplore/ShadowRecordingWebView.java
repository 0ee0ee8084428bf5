/*
 * A Robolectric shadow of WebView that records every script passed to evaluateJavascript, in call
 * order, while keeping its parent shadow's behaviour.
 */
package uk.co.quarator.cbeebiesgoexplore;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script evaluated in the WebView, in order: Robolectric's own shadow keeps only the last. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    /**
     * Public and mutable, so a test reads it straight from the shadow of the WebView under test.
     */
    public final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super runs first, so the parent shadow still keeps its own record of the last script.
        super.evaluateJavascript(script, callback);
        evaluated.add(script);
    }
}
