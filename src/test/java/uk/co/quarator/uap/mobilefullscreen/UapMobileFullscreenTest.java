/*
 * Checks that the activity enters immersive fullscreen on start and returns to it when the system
 * bars come back. IMMERSIVE is the exact set of system UI flags expected on the decor view.
 */
package uk.co.quarator.uap.mobilefullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
public class UapMobileFullscreenTest {
    /**
     * The tests compare the whole value with assertEquals, so an extra flag fails the test as
     * surely as a missing one.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    @Test
    public void fullscreenOnLoadAndAgainWhenTheBarsComeBack() {
        Window window = new BridgeHarness().controller.get().getWindow();
        View decor = window.getDecorView();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // Clearing the flags and dispatching the change mimics the bars reappearing. The activity
        // is expected to restore every flag in response to the dispatched change.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
