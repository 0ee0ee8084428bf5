/*
 * Hosts the Capacitor web app in an activity: it registers five plugins before the base activity's
 * own onCreate runs, then routes service worker requests through the bridge's local server. Each
 * start disables the WebView cache, swaps the default video poster for a 1x1 bitmap and installs a
 * client that, when the render process dies, reads current memory figures and sends them in a
 * non-fatal Crashlytics report. The menu key is swallowed.
 */
package uk.co.quarator.cbeebiesgoexplore;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import uk.co.quarator.uap.filedownloader.UapFileDownloader;
import uk.co.quarator.uap.mobilefullscreen.UapMobileFullscreen;
import uk.co.quarator.uap.stats.UapStats;
import uk.co.quarator.uap.uap_airship_notifications.UapAirshipNotifications;
import uk.co.quarator.uap.uap_crashlytics_logging.UapCrashlyticsLogging;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.registerPlugin(UapCrashlyticsLogging.class);
    this.registerPlugin(UapAirshipNotifications.class);
    this.registerPlugin(UapFileDownloader.class);
    this.registerPlugin(UapMobileFullscreen.class);
    this.registerPlugin(UapStats.class);
    super.onCreate(savedInstanceState);
    configureServiceWorker();
  }

  @Override
  public void onStart() {
    // Captured by the anonymous client below; memoryInfo is one holder that is filled only when
    // the render process goes.
    WebView webView = bridge.getWebView();
    WebSettings webSettings = webView.getSettings();
    ActivityManager activityManager = (ActivityManager) bridge.getContext().getSystemService(ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    super.onStart();
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // New chrome and view clients are set on every start, replacing the previous ones.
    webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public Bitmap getDefaultVideoPoster() {
        // Shown in place of the poster WebView draws for video elements without one.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }
    });
    webView.setWebViewClient(new BridgeWebViewClient(this.getBridge()) {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

        // The bridge's listeners are told once; their answer is returned below.
        boolean handled = super.onRenderProcessGone(view, detail);
        activityManager.getMemoryInfo(memoryInfo);
        Log.e("DidWeCrash", ">> Process gone");

        // didCrash() is true when the renderer crashed and false when the system killed it.
        MainActivity.this.generateMemoryStatsLog(memoryInfo, detail.didCrash());

        // Per WebViewClient, returning false lets the app process be killed, so the bridge's
        // answer decides whether the app survives.
        return handled;
      }
    });
  }

  private void generateMemoryStatsLog(ActivityManager.MemoryInfo memoryInfo, Boolean didCrash) {
    String detailMessage = didCrash
        ? "webView crashed"
        : "system killed webView";
    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
    firebaseCrashlytics.log("The WebView rendering has gone!");
    firebaseCrashlytics.log("UAP:memoryInfo.availMem " + convertToMB(memoryInfo.availMem) + " MB");
    firebaseCrashlytics.log("UAP:memoryInfo.lowMemory " + memoryInfo.lowMemory);
    firebaseCrashlytics.log("UAP:memoryInfo.threshold " + convertToMB(memoryInfo.threshold) + " MB");
    firebaseCrashlytics.log("UAP:memoryInfo.totalMem " + convertToMB(memoryInfo.totalMem) + " MB");
    // The Throwable files a non-fatal report that carries the log lines above.
    firebaseCrashlytics.recordException(new Throwable("onRenderProcessGone - " + detailMessage));
  }

  private long convertToMB(long number) {
    // Integer division truncates: 3,221,225,472 bytes gives 3072, and 1,572,864 bytes gives 1.
    return number / (1024 * 1024);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Consume the menu key so it has no effect
      if (keyCode == KeyEvent.KEYCODE_MENU) {
          return true;
      }
      return super.onKeyDown(keyCode, event);
  }

  private void configureServiceWorker() {
    try {
      // ServiceWorkerController needs API level 24; any exception here is recorded and the
      // activity carries on without a worker client.
      ServiceWorkerController swController = ServiceWorkerController.getInstance();
      swController.setServiceWorkerClient(new ServiceWorkerClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
          // Worker fetches get the same local-server handling as page requests; until both exist,
          // the default null response lets WebView load the request itself.
          if (bridge != null && bridge.getLocalServer() != null) {
            return bridge.getLocalServer().shouldInterceptRequest(request);
          }

          return super.shouldInterceptRequest(request);
        }
      });
    } catch (Exception ex) {
      FirebaseCrashlytics.getInstance().recordException(new Throwable("Error configuring ServiceWorker." + ex.getMessage()));
    }
  }
}
