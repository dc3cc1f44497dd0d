package com.example.medicalapp.user;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * 前台保活服务：常驻通知让应用保持在线以接收来电与消息；
 * 持有页面交来的令牌（{@link #bindToken}），被系统重启后仍然持有。
 */
public class KeepAliveService extends Service {

  private static final String CHANNEL = "amedilink_keepalive";
  private static final String KEY_TOKEN = "token";

  String token;

  /** Creates the channels that the app posts on; they exist from API 26. */
  public static void ensureChannels(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
    // High importance lets the call's full-screen intent show.
    nm.createNotificationChannel(new NotificationChannel("amedilink_calls", "视频问诊来电",
        NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel("amedilink_messages", "新消息",
        NotificationManager.IMPORTANCE_DEFAULT));
    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "后台保活",
        NotificationManager.IMPORTANCE_LOW));
  }

  /** Keeps the token and (re)starts the service, which picks it up. */
  public static void bindToken(Context ctx, String token) {
    prefs(ctx).edit().putString(KEY_TOKEN, token).apply();
    ContextCompat.startForegroundService(ctx, new Intent(ctx, KeepAliveService.class));
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("keep_alive", MODE_PRIVATE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ensureChannels(this);
    startForeground(1001, new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("保持在线，接收来电与消息")
        .setOngoing(true)
        .build());
    // Read on every start, so a restart by the system (null intent) has it too.
    token = prefs(this).getString(KEY_TOKEN, null);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
