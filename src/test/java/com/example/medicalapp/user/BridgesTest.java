package com.example.medicalapp.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.util.Rational;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The keep-alive service and the four bridges, called as the page's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

  private static Notification posted(Context context, int id) {
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  private static KeepAliveService startService(Intent intent) {
    return Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1).get();
  }

  @Test
  public void sharedDataWriteMergesKeysAndReadGivesBackWhatWasWritten() throws Exception {
    MainActivity activity = TestHost.launch();
    MainActivity.SharedConfigBridge shared = TestHost.js(activity, "AndroidSharedData");

    shared.write("server", "{\"host\":\"localhost\"}");
    assertTrue(shared.write("user", "张三"));
    assertEquals("{\"host\":\"localhost\"}", shared.read("server"));
    assertEquals("张三", shared.read("user"));
    assertEquals("", shared.read("missing"));
    File file = new File(activity.getExternalFilesDir(null), "medicalapp_shared_config.json");
    Files.writeString(file.toPath(), "{bad");
    assertEquals("", shared.read("user"));
    assertTrue(file.delete() && file.mkdir());
    assertFalse(shared.write("user", "李四"));
  }

  @Test
  public void callBridgeEntersPortraitPipAndSwitchesSpeaker() {
    MainActivity activity = TestHost.launch();
    MainActivity.AndroidCallBridge call = TestHost.js(activity, "AndroidCall");
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    call.enterPip();
    assertTrue(activity.isInPictureInPictureMode());
    assertEquals(new Rational(9, 16), ((TestHost.PipActivity) shadowOf(activity)).pipParams.getAspectRatio());

    call.setSpeakerphone(true);
    assertTrue(audio.isSpeakerphoneOn());
    call.setSpeakerphone(false);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void facePhotoReachesPageAsJpegAndCancelAsError() throws Exception {
    MainActivity activity = TestHost.launch();
    FaceVerifyBridge face = TestHost.js(activity, "AndroidFace");
    Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

    for (Intent answer : new Intent[] {new Intent().putExtra("data", photo), null}) {
      face.verify("onFace");
      IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
      shadowOf(activity).receiveResult(camera.intent, answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
      String js = shadowOf(TestHost.webView(activity)).getLastEvaluatedJavascript();
      JSONObject result = new JSONObject(js.substring("onFace(".length(), js.length() - 1));
      // Base64 of a JPEG's FF D8 FF starts "/9j/".
      assertTrue(answer != null ? result.getString("image").startsWith("/9j/") : result.getString("error").equals("cancelled"));
    }
  }

  @Test
  public void launchStartsKeepAliveInForegroundWithChannels() {
    MainActivity activity = TestHost.launch();
    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("amedilink_calls").getImportance());
    assertNotNull(nm.getNotificationChannel("amedilink_messages"));

    Intent started = shadowOf(activity).getNextStartedService();
    Notification ongoing = shadowOf(startService(started)).getLastForegroundNotification();
    assertNotNull(nm.getNotificationChannel(ongoing.getChannelId()));
  }

  @Test
  public void notifyShowsCallAndMessageAndCancelsCall() {
    MainActivity activity = TestHost.launch();
    MainActivity.AndroidNotifyBridge notify = TestHost.js(activity, "AndroidNotify");

    notify.showCall("", "张医生邀请您视频问诊");
    Notification call = posted(activity, 2001);
    assertEquals("amedilink_calls", call.getChannelId());
    assertEquals("视频问诊来电", call.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(),
        shadowOf(call.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    notify.cancelCall();
    assertNull(posted(activity, 2001));

    notify.showMsg("新消息", "您有一条新回复");
    assertEquals("amedilink_messages", posted(activity, 2002).getChannelId());
  }

  @Test
  public void ringLoopsOnRingStreamWithOnePlayerAndStopReleasesIt() {
    MainActivity activity = TestHost.launch();
    MainActivity.AndroidNotifyBridge notify = TestHost.js(activity, "AndroidNotify");
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

    notify.startRing();
    notify.startRing();
    assertEquals(2, players.size());
    assertEquals(State.END, shadowOf(players.get(0)).getState());
    assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
    assertTrue(players.get(1).isLooping());
    assertEquals(AudioManager.STREAM_RING, shadowOf(players.get(1)).getTheAudioStreamType());

    notify.stopRing();
    assertEquals(State.END, shadowOf(players.get(1)).getState());
  }

  @Test
  public void ensureNotifyPermissionAsksOnlyWhenNotGranted() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = TestHost.launch();
    MainActivity.AndroidNotifyBridge notify = TestHost.js(activity, "AndroidNotify");

    notify.ensureNotifyPermission();
    assertNull(shadowOf(activity).getLastRequestedPermission());

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notify.ensureNotifyPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void bindTokenReachesServiceAndSurvivesRestart() {
    MainActivity activity = TestHost.launch();
    MainActivity.AndroidNotifyBridge notify = TestHost.js(activity, "AndroidNotify");
    shadowOf(activity).clearStartedServices();

    notify.bindToken("token-42");
    assertEquals("token-42", startService(shadowOf(activity).getNextStartedService()).token);

    // The system restarts a sticky service with a null intent.
    KeepAliveService restarted = Robolectric.buildService(KeepAliveService.class).create().get();
    assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
    assertEquals("token-42", restarted.token);
  }
}
