package com.example.medicalapp.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that Robolectric lacks: a WebView provider and the system's PiP check. */
public final class TestHost {

  /** Height of what the page drew; 0 is nothing rendered. */
  static int contentHeight;

  /** Starts MainActivity as Android does. */
  static MainActivity launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    contentHeight = 0;
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** window[name] of the page's JavaScript. */
  @SuppressWarnings("unchecked")
  static <T> T js(MainActivity activity, String name) {
    return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(WebView.class)
  public static class PageWebView extends ShadowWebView {
    @Implementation protected int getProgress() { return 100; }
    @Implementation protected int getContentHeight() { return contentHeight; }
  }

  @Implements(Activity.class)
  public static class PipActivity extends ShadowActivity {
    @RealObject Activity activity;
    PictureInPictureParams pipParams;

    @Implementation
    @Override
    protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
      if (!ReflectionHelpers.<ActivityInfo>getField(activity, "mActivityInfo").supportsPictureInPicture()) {
        throw new IllegalStateException("the manifest does not allow picture-in-picture");
      }
      pipParams = params;
      return super.enterPictureInPictureMode(params);
    }
  }
}
