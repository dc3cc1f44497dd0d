package com.example.medicalapp.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static ViewGroup overlay(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Serves the answer, runs the check and waits for it to end. */
  private static void check(MainActivity activity, Path dir, String answer, boolean serverUp) throws Exception {
    Files.writeString(dir.resolve("update.json"), answer);
    HttpServer server = UpdateServer.start(0, dir);
    if (!serverUp) server.stop(0);
    AtomicBoolean done = new AtomicBoolean();
    AppUpdater.check(activity, activity.getBridge(), "http://localhost:" + server.getAddress().getPort() + "/app/", () -> done.set(true));
    TestHost.await(done::get);
  }

  @Test
  public void launchLoadsAppUrlUnderSplashOverlayWithBridges() {
    MainActivity activity = TestHost.launch();
    WebView webView = TestHost.webView(activity);

    assertEquals("http://localhost:8787", shadowOf(webView).getLastLoadedUrl());
    ViewGroup overlay = overlay(activity);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(Color.WHITE, ((ColorDrawable) overlay.getBackground()).getColor());
    ImageView splash = (ImageView) overlay.getChildAt(0);
    assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
    for (String name : new String[] {"AndroidSharedData", "AndroidCall", "AndroidFace", "AndroidNotify"}) {
      assertNotNull(name, TestHost.js(activity, name));
    }
    assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
  }

  @Test
  public void requestsOnlyUngrantedPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(TestHost.launch()).getLastRequestedPermission().requestedPermissions);

    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    assertNull(shadowOf(TestHost.launch()).getLastRequestedPermission());
  }

  @Test
  public void pageLoadedHidesOverlayAndChecksForUpdateOnce() throws Exception {
    Path dir = Files.createTempDirectory("update");
    Files.writeString(dir.resolve("update.json"), "{\"versionCode\": 2, \"url\": \"app.apk\"}");
    HttpServer server = UpdateServer.start(8787, dir);
    try {
      MainActivity activity = TestHost.launch();
      WebView webView = TestHost.webView(activity);
      WebViewClient client = shadowOf(webView).getWebViewClient();
      client.onPageFinished(webView, "http://localhost:8787/");
      idle(500);
      assertEquals(View.GONE, overlay(activity).getVisibility());
      assertEquals(1f, overlay(activity).getAlpha(), 0f);

      TestHost.await(() -> ShadowDialog.getShownDialogs().size() == 1);
      client.onPageFinished(webView, "http://localhost:8787/");
      Thread.sleep(300);
      idle(500);
      assertEquals(1, ShadowDialog.getShownDialogs().size());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void loadErrorShowsPanelOnlyWhenNothingRenderedAndItsButtonsWork() {
    MainActivity activity = TestHost.launch();
    WebView webView = TestHost.webView(activity);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    ViewGroup panel = (ViewGroup) overlay(activity).getChildAt(1);

    TestHost.contentHeight = 100;
    client.onReceivedHttpError(webView, null, null);
    idle(600);
    assertEquals(View.GONE, panel.getVisibility());

    TestHost.contentHeight = 0;
    client.onReceivedHttpError(webView, null, null);
    idle(599);
    assertEquals(View.GONE, panel.getVisibility());
    idle(1);
    assertEquals(View.VISIBLE, panel.getVisibility());

    panel.getChildAt(2).performClick();
    assertEquals(activity.getString(R.string.remote_url), shadowOf(webView).getLastLoadedUrl());

    panel.getChildAt(1).performClick();
    assertEquals(View.GONE, panel.getVisibility());
    assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    idle(0);
    assertEquals("http://localhost:8787", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void newerVersionIsOfferedAndAcceptedApkGoesToInstaller() throws Exception {
    MainActivity activity = TestHost.launch();
    shadowOf(activity).clearNextStartedActivities();
    Path dir = Files.createTempDirectory("update");
    byte[] apk = {'P', 'K', 3, 4, 'v', '2'};
    Files.write(dir.resolve("v2.apk"), apk);

    check(activity, dir, "{\"versionCode\": 2, \"versionName\": \"1.1\", \"url\": \"v2.apk\"}", true);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }

  @Test
  public void sameVersionBadAnswerOrDownServerShowNothing() throws Exception {
    MainActivity activity = TestHost.launch();
    Path dir = Files.createTempDirectory("update");
    check(activity, dir, "{\"versionCode\": 1, \"url\": \"v1.apk\"}", true);
    check(activity, dir, "<html>maintenance</html>", true);
    check(activity, dir, "{\"versionName\": \"9.9\"}", true);
    check(activity, dir, "{\"versionCode\": 2, \"url\": \"v2.apk\"}", false);
    assertEquals(0, ShadowDialog.getShownDialogs().size());
  }
}
