package com.example.medicalapp.user;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * window.AndroidFace：verify(callback) 打开相机拍摄人脸照片，结果交回页面：
 * callback({"ok":true,"image":"<base64 JPEG>"}) 或 callback({"ok":false,"error":"..."})。
 * 识别由页面与其服务器完成。
 */
public class FaceVerifyBridge {

  private final ComponentActivity activity;
  private final WebView webView;
  private final ActivityResultLauncher<Void> camera;
  private String callback;

  /** Registers the camera launcher, so it must run before the activity starts. */
  public FaceVerifyBridge(ComponentActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    this.camera = activity.registerForActivityResult(
        new ActivityResultContracts.TakePicturePreview(), this::onPhoto);
  }

  @JavascriptInterface
  public void verify(String callback) {
    this.callback = callback;
    activity.runOnUiThread(() -> {
      try {
        camera.launch(null);
      } catch (Exception e) {
        Log.w("AndroidFace", "camera failed: " + e.getMessage());
        reply(false, "camera unavailable");
      }
    });
  }

  private void onPhoto(Bitmap photo) {
    if (photo == null) {
      reply(false, "cancelled");
      return;
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    reply(true, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
  }

  private void reply(boolean ok, String value) {
    try {
      JSONObject result = new JSONObject().put("ok", ok).put(ok ? "image" : "error", value);
      webView.evaluateJavascript(callback + "(" + result + ")", null);
    } catch (Exception e) {
      Log.w("AndroidFace", "reply failed: " + e.getMessage());
    }
  }
}
