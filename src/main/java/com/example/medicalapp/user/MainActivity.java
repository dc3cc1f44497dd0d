/*
 * Hosts the app's web content in the bridge WebView and covers it with a white splash overlay
 * until the first page loads. Load errors turn that overlay into an error panel with retry and
 * online buttons. onCreate sets up the WebView, registers four JavaScript bridge objects, builds
 * the overlay and records the starting app URL. It then subscribes to load events, asks for
 * missing permissions and starts the keep-alive foreground service. A page-loaded event fades the
 * overlay out and runs the update check once. Error events recheck after 600 ms and show the panel
 * only if the page still has no content. The bridges let page script persist a JSON map of
 * strings, enter picture-in-picture, route audio to the speaker, post call and message
 * notifications, loop the default ringtone and hand a token to the keep-alive service.
 */
package com.example.medicalapp.user;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 入口 Activity。
 *
 *  1) 启动期白色遮罩（显示 splash 图）；
 *  2) WebView 加载失败（无网 / HTTP 错误）时在遮罩上呈现错误面板，带重试与在线地址按钮；
 *  3) 页面加载成功后触发 {@link AppUpdater} 检查更新；
 *  4) 提供 JS Bridge：
 *     - `window.AndroidSharedData`：把 JSON 配置持久化到外部私有目录；
 *     - `window.AndroidCall`：进入 PiP / 切换扬声器；
 *     - `window.AndroidFace`：人脸识别；
 *     - `window.AndroidNotify`：通知、铃声与保活令牌。
 */
public class MainActivity extends BridgeActivity {

  /**
   * Name of the single file that holds one JSON object, whose keys are the keys page script passes
   * to read and write.
   */
  private static final String SHARED_FILE_NAME = "medicalapp_shared_config.json";

  /**
   * Covers the whole content area; clickable so touches during loading or error never reach the
   * WebView underneath.
   */
  private FrameLayout overlay;
  private LinearLayout errorPanel;
  /**
   * Captured once in onCreate and always passed to the update check, even if the WebView later
   * navigates elsewhere.
   */
  private String initialUrl; // 启动时的应用地址
  /**
   * Makes triggerUpdater run its check only on the first successful page load, not on every reload
   * or navigation.
   */
  private boolean updaterTriggered = false;

  // 权限请求：麦克风、相机与通知。
  private final ActivityResultLauncher<String[]> permLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
          result -> {
            // 结果不做处理
          });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 禁用缓存并提高渲染进程优先级
    WebView wv = getBridge().getWebView();
    if (wv != null) {
      // Each WebView tweak has its own try, so a failure in one does not skip the others.
      try { wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); } catch (Exception ignored) {}
      try {
        // Passing false keeps the raised priority even while the WebView is not visible.
        wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
      } catch (Exception ignored) {}
      // All four bridges share one try, so an exception stops registration of the ones after it;
      // the names become window globals for page script.
      try {
        wv.addJavascriptInterface(new SharedConfigBridge(), "AndroidSharedData");
        wv.addJavascriptInterface(new AndroidCallBridge(), "AndroidCall");
        // 人脸识别 Bridge
        wv.addJavascriptInterface(new FaceVerifyBridge(this, wv), "AndroidFace");
        // 原生通知/铃声/保活 Bridge
        wv.addJavascriptInterface(new AndroidNotifyBridge(), "AndroidNotify");
      } catch (Exception e) {
        Log.w("MainActivity", "bridge register failed: " + e.getMessage());
      }
    }

    // Appends to the content root, so the overlay draws above views already there.
    addOverlay();
    initialUrl = getBridge().getAppUrl();
    listenWebViewEvents();
    requestCallPermissions();

    // 启动前台保活服务
    try {
      // Channels are ensured before the service starts; on O and later a service started this way
      // must promote itself to foreground.
      KeepAliveService.ensureChannels(this);
      Intent svc = new Intent(this, KeepAliveService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
      else startService(svc);
    } catch (Exception e) {
      Log.w("MainActivity", "keep-alive service failed: " + e.getMessage());
    }
  }

  /**
   * Requests microphone and camera, plus notifications on API 33 and later, launching the dialog
   * only for those not yet granted; if all are granted nothing is shown, and the result is
   * ignored.
   */
  private void requestCallPermissions() {
    List<String> need = new ArrayList<>();
    need.add(Manifest.permission.RECORD_AUDIO);
    need.add(Manifest.permission.CAMERA);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      need.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    List<String> missing = new ArrayList<>();
    for (String p : need) {
      if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
        missing.add(p);
      }
    }
    if (!missing.isEmpty()) {
      permLauncher.launch(missing.toArray(new String[0]));
    }
  }

  /**
   * Builds a white frame holding a full-size splash image and a hidden error panel added after it,
   * so the panel draws over the splash; if the content root is not a ViewGroup, overlay and
   * errorPanel stay null, and the other overlay methods check for that.
   */
  private void addOverlay() {
    View root = findViewById(android.R.id.content);
    if (!(root instanceof ViewGroup)) return;
    ViewGroup content = (ViewGroup) root;

    overlay = new FrameLayout(this);
    overlay.setBackgroundColor(Color.WHITE);
    overlay.setClickable(true);

    ImageView splashIv = new ImageView(this);
    splashIv.setImageResource(R.drawable.splash);
    splashIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    overlay.addView(splashIv, sp);

    errorPanel = new LinearLayout(this);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    errorPanel.setPadding(dp(32), dp(32), dp(32), dp(32));
    // Starts hidden; only showErrorPanel makes it visible.
    errorPanel.setVisibility(View.GONE);

    TextView tv = new TextView(this);
    tv.setText(R.string.load_error_message);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    tv.setTextColor(Color.parseColor("#333333"));
    tv.setGravity(Gravity.CENTER);
    errorPanel.addView(tv, new LinearLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));

    Button btnRetry = new Button(this);
    btnRetry.setText(R.string.load_error_retry);
    // Returns to the splash state before reloading, so the next onPageLoaded hides the overlay
    // again.
    btnRetry.setOnClickListener(v -> {
      showSplashState();
      getBridge().reload();
    });
    LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    bl.topMargin = dp(24);
    errorPanel.addView(btnRetry, bl);

    Button btnRemote = new Button(this);
    btnRemote.setText(R.string.load_error_online);
    // Loads the configured remote address straight into the WebView; an empty string does nothing,
    // and the panel stays up until that page loads.
    btnRemote.setOnClickListener(v -> {
      String remote = getString(R.string.remote_url);
      if (remote != null && !remote.isEmpty()) {
        getBridge().getWebView().loadUrl(remote);
      }
    });
    LinearLayout.LayoutParams bl2 = new LinearLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    bl2.topMargin = dp(12);
    errorPanel.addView(btnRemote, bl2);

    FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    overlay.addView(errorPanel, ep);

    content.addView(overlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Used by retry: shows the overlay with just the splash image.
   */
  private void showSplashState() {
    if (overlay != null) overlay.setVisibility(View.VISIBLE);
    if (errorPanel != null) errorPanel.setVisibility(View.GONE);
  }

  /**
   * Fades out over 200 ms, then hides the overlay and restores alpha to 1, so a later show appears
   * fully opaque.
   */
  private void hideOverlay() {
    if (overlay == null) return;
    overlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
      overlay.setVisibility(View.GONE);
      overlay.setAlpha(1f);
    }).start();
  }

  /**
   * Waits 600 ms, then treats a content height of 0 as nothing rendered; a failed subresource on a
   * page that did render leaves the height above 0, and the panel stays hidden.
   */
  private void scheduleErrorPanelCheck() {
    WebView wv = getBridge().getWebView();
    if (wv == null) return;
    wv.postDelayed(() -> {
      try {
        if (wv.getContentHeight() == 0) {
          showErrorPanel();
        }
      } catch (Exception ignored) {}
    }, 600);
  }

  private void showErrorPanel() {
    if (overlay == null || errorPanel == null) return;
    // Alpha is reset because hideOverlay may have left the overlay partly faded.
    overlay.setAlpha(1f);
    overlay.setVisibility(View.VISIBLE);
    errorPanel.setVisibility(View.VISIBLE);
  }

  /**
   * Both error callbacks share the delayed check instead of showing the panel at once.
   */
  private void listenWebViewEvents() {
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        hideOverlay();
        triggerUpdater();
      }

      @Override
      public void onReceivedError(WebView webView) {
        scheduleErrorPanelCheck();
      }

      @Override
      public void onReceivedHttpError(WebView webView) {
        scheduleErrorPanelCheck();
      }
    });
  }

  /**
   * Passes the URL recorded at startup rather than the current one.
   */
  private void triggerUpdater() {
    if (updaterTriggered) return;
    updaterTriggered = true;
    AppUpdater.check(this, getBridge(), initialUrl, null);
  }

  /**
   * Converts density-independent pixels to pixels, truncating: at density 1.5, dp(32) gives 48 and
   * dp(12) gives 18.
   */
  private int dp(int v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        getResources().getDisplayMetrics());
  }

  // ---------------------------------------------------------------- Bridges

  /**
   * AndroidSharedData：
   *   read(key)  -> String   从外部私有目录（不可用时为内部目录）读 JSON
   *   write(key, json) -> boolean
   */
  public class SharedConfigBridge {
    /**
     * Uses the app-specific external files directory, falling back to internal storage when that
     * returns null, and creates the directory if needed.
     */
    private File getSharedFile() {
      File d = getExternalFilesDir(null);
      if (d == null) d = getFilesDir();
      if (!d.exists()) d.mkdirs();
      return new File(d, SHARED_FILE_NAME);
    }

    /**
     * Returns "{}" when the file is absent or reading fails, so callers can always parse a JSON
     * object; the buffer is sized from the file length.
     */
    private String readFile() {
      try {
        File f = getSharedFile();
        if (!f.exists()) return "{}";
        FileInputStream is = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        is.read(buf);
        is.close();
        return new String(buf, StandardCharsets.UTF_8);
      } catch (Exception e) {
        return "{}";
      }
    }

    /**
     * Replaces the whole file with the given text; returns false on any I/O error.
     */
    private boolean writeFile(String content) {
      try {
        File f = getSharedFile();
        FileOutputStream os = new FileOutputStream(f);
        os.write(content.getBytes(StandardCharsets.UTF_8));
        os.close();
        return true;
      } catch (Exception ignored) { return false; }
    }

    /**
     * Returns "" both for a missing key and for an unreadable or unparsable file, so script cannot
     * tell these cases apart.
     */
    @JavascriptInterface
    public String read(String key) {
      try {
        JSONObject obj = new JSONObject(readFile());
        if (obj.has(key)) return obj.getString(key);
        return "";
      } catch (Exception e) { return ""; }
    }

    /**
     * Read-modify-write of the whole map keeps other keys; the value is stored as a JSON string,
     * not parsed, so write("a", "{\"x\":1}") stores "a":"{\"x\":1}" and read("a") gives back the
     * same text.
     */
    @JavascriptInterface
    public boolean write(String key, String json) {
      try {
        // merge, 保持已有字段
        JSONObject obj = new JSONObject(readFile());
        obj.put(key, json);
        return writeFile(obj.toString());
      } catch (Exception e) { return false; }
    }
  }

  /**
   * AndroidCall：
   *   enterPip()                  —— 进入画中画
   *   setSpeakerphone(boolean)    —— 切换扬声器
   */
  public class AndroidCallBridge {
    /**
     * Runs on the UI thread because bridge methods are called off it; uses a 9:16 portrait ratio
     * and does nothing below Android O.
     */
    @JavascriptInterface
    public void enterPip() {
      runOnUiThread(() -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
              .setAspectRatio(new Rational(9, 16));
            enterPictureInPictureMode(builder.build());
          } catch (Exception e) {
            Log.w("AndroidCall", "enterPip failed: " + e.getMessage());
          }
        }
      });
    }

    /**
     * Switches to communication mode for both on and off before changing the speaker route.
     */
    @JavascriptInterface
    public void setSpeakerphone(boolean on) {
      runOnUiThread(() -> {
        try {
          AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
          if (am == null) return;
          am.setMode(AudioManager.MODE_IN_COMMUNICATION);
          am.setSpeakerphoneOn(on);
        } catch (Exception e) {
          Log.w("AndroidCall", "setSpeakerphone failed: " + e.getMessage());
        }
      });
    }
  }

  /**
   * AndroidNotify：
   *   - showCall(title, body)      —— 展示"视频问诊来电"通知（全屏意图）
   *   - cancelCall()               —— 取消来电通知
   *   - showMsg(title, body)       —— 展示普通"新消息"通知
   *   - startRing() / stopRing()   —— 原生铃声（来电音）循环/停止
   *   - ensureNotifyPermission()   —— TIRAMISU+ 主动请求通知权限
   *   - bindToken(token)           —— 把令牌交给保活服务
   */
  public class AndroidNotifyBridge {
    /**
     * Only touched inside UI-thread runnables, so start and stop requests from script are
     * serialized on the main thread.
     */
    private MediaPlayer ringPlayer;

    /**
     * CLEAR_TOP brings the existing activity forward; request code 0 with the same intent yields
     * one shared PendingIntent that FLAG_UPDATE_CURRENT refreshes, and IMMUTABLE satisfies the
     * mutability flag newer Android versions require.
     */
    private PendingIntent appIntent() {
      Intent i = new Intent(MainActivity.this, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      return PendingIntent.getActivity(MainActivity.this, 0, i, flags);
    }

    /**
     * The full-screen intent lets the call open the app over the lock screen; the fixed id 2001
     * makes repeated calls replace each other and lets cancelCall remove it; an empty or null
     * title falls back to the default.
     */
    @JavascriptInterface
    public void showCall(String title, String body) {
      runOnUiThread(() -> {
        try {
          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          NotificationCompat.Builder b = new NotificationCompat.Builder(MainActivity.this, "amedilink_calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title == null || title.isEmpty() ? "视频问诊来电" : title)
            .setContentText(body == null ? "" : body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(appIntent(), true)
            .setAutoCancel(true)
            .setContentIntent(appIntent());
          nm.notify(2001, b.build());
        } catch (Exception e) {
          Log.w("AndroidNotify", "showCall failed: " + e.getMessage());
        }
      });
    }

    @JavascriptInterface
    public void cancelCall() {
      runOnUiThread(() -> {
        try {
          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          nm.cancel(2001);
        } catch (Exception ignored) {}
      });
    }

    /**
     * The version and grant checks run on the calling bridge thread; only the dialog launch moves
     * to the UI thread.
     */
    @JavascriptInterface
    public void ensureNotifyPermission() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
      if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) return;
      runOnUiThread(() -> {
        try {
          permLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } catch (Exception e) {
          Log.w("AndroidNotify", "ensureNotify failed: " + e.getMessage());
        }
      });
    }

    /**
     * Runs directly on the bridge thread, without runOnUiThread.
     */
    @JavascriptInterface
    public void bindToken(String token) {
      try {
        KeepAliveService.bindToken(MainActivity.this, token);
      } catch (Exception e) {
        Log.w("AndroidNotify", "bindToken failed: " + e.getMessage());
      }
    }

    /**
     * Uses id 2002, separate from the call id, so a message never replaces a ringing call, though
     * each message replaces the previous one; unlike showCall, only a null title falls back.
     */
    @JavascriptInterface
    public void showMsg(String title, String body) {
      runOnUiThread(() -> {
        try {
          NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          NotificationCompat.Builder b = new NotificationCompat.Builder(MainActivity.this, "amedilink_messages")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title == null ? "新消息" : title)
            .setContentText(body == null ? "" : body)
            .setAutoCancel(true)
            .setContentIntent(appIntent());
          nm.notify(2002, b.build());
        } catch (Exception e) {
          Log.w("AndroidNotify", "showMsg failed: " + e.getMessage());
        }
      });
    }

    /**
     * stopRing is called from the UI thread here, so its runnable runs immediately and the old
     * player is released before a new one is assigned; STREAM_RING makes it follow the ringer
     * volume, and prepare blocks until the ringtone is ready.
     */
    @JavascriptInterface
    public void startRing() {
      runOnUiThread(() -> {
        try {
          stopRing();
          Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
          ringPlayer = new MediaPlayer();
          ringPlayer.setDataSource(MainActivity.this, uri);
          ringPlayer.setLooping(true);
          ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
          ringPlayer.prepare();
          ringPlayer.start();
        } catch (Exception e) {
          Log.w("AndroidNotify", "startRing failed: " + e.getMessage());
        }
      });
    }

    /**
     * Safe to call repeatedly: after release the field is nulled, so a second call does nothing.
     */
    @JavascriptInterface
    public void stopRing() {
      runOnUiThread(() -> {
        try {
          if (ringPlayer != null) {
            if (ringPlayer.isPlaying()) ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
          }
        } catch (Exception ignored) {}
      });
    }
  }
}
