/*
 * Drives playback from button to player. launch() opens RadioMain, and a click makes it start a
 * service intent. deliver() hands that intent to one StreamPlayer per test, and idle() runs the
 * main looper so work posted by the player takes effect. The tests then read the static state the
 * two classes share, StreamPlayer.streamer and RadioMain.bufferProgress, along with the shadows
 * for volume, button drawable, telephony listening, toasts and logs. Audio focus and call state
 * are pushed straight into the listeners the service registered. setUp must run before each test
 * because those statics keep their values between tests.
 */
package com.ixdelix.radio.redonair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * RadioMain's intents are handed to StreamPlayer as the system would. Robolectric's MediaPlayer
 * stands in for the radio's server: the stream is one second long and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private ActivityController<RadioMain> controller;
  private RadioMain main;
  /**
   * Null until the first deliver, after which one service instance receives every later intent of
   * the test, like a started service that stays alive.
   */
  private ServiceController<StreamPlayer> service;
  /**
   * Raised before every delivery, so each onStartCommand gets a new id, the way the system numbers
   * starts.
   */
  private int startId;

  @Before
  public void setUp() throws Exception
  {
    // The player, its flags and the dialog are static and outlive a test in Robolectric's sandbox.
    RadioMain.bufferProgress = null;
    StreamPlayer.streamer = null;
    for (String flag : new String[] {"isMuted", "isAudible", "shouldBePlaying", "playingInterrupted"})
    {
      Field field = StreamPlayer.class.getDeclaredField(flag);
      field.setAccessible(true);
      // The fields are static, so the target object is null. Only isAudible is set true: for
      // example isMuted, shouldBePlaying and playingInterrupted all become false.
      field.setBoolean(null, flag.equals("isAudible"));
    }
    // Registers the stream's address with Robolectric's MediaPlayer so it can be set as a data
    // source. MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StreamPlayer.STREAM),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  private void launch()
  {
    controller = RadioMainTest.launch();
    main = controller.get();
  }

  private static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands the intent that RadioMain started last to StreamPlayer, creating it the first time. */
  private void deliver()
  {
    // Taking the intent removes it from the shadow's queue, so every intent is delivered only
    // once.
    Intent intent = shadowOf(main).getNextStartedService();
    if (service == null)
    {
      // create() runs only onCreate; the intent itself reaches the service through the explicit
      // onStartCommand below, with flags 0.
      service = Robolectric.buildService(StreamPlayer.class, intent).create();
    }
    service.get().onStartCommand(intent, 0, ++startId);
  }

  private void press(int button)
  {
    RadioMainTest.click(main.findViewById(button));
    // The click must come first, because only then has RadioMain started the intent that deliver
    // takes.
    deliver();
    idle();
  }

  private void play()
  {
    launch();
    press(R.id.button_play);
  }

  private static float volume()
  {
    // Only the left channel is read; the tests treat it as the player's volume, 1 for full and 0
    // for muted.
    return shadowOf(StreamPlayer.streamer).getLeftVolume();
  }

  private int muteLook()
  {
    // The resource the mute button's background came from, for example R.drawable.button_muted
    // while muted.
    return shadowOf(main.findViewById(R.id.button_mute).getBackground()).getCreatedFromResId();
  }

  private ShadowTelephonyManager phone()
  {
    return shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
  }

  private String nextAction(Activity activity)
  {
    Intent next = shadowOf(activity).getNextStartedService();
    // Null when RadioMain has started no service since the last read, which is how tests check
    // that nothing was sent.
    return next == null ? null : next.getAction();
  }

  @Test
  public void playBuffersThenStartsAtFullVolumeAndSecondPlayOnlyClosesTheDialog()
  {
    launch();
    RadioMainTest.click(main.findViewById(R.id.button_play));
    // The dialog opens on the click itself, before the service has seen any intent.
    assertTrue(RadioMain.bufferProgress.isShowing());
    deliver();
    // Running the looper lets the prepared player start, which closes the dialog.
    idle();
    MediaPlayer player = StreamPlayer.streamer;
    assertTrue(player.isPlaying());
    assertEquals(1f, volume(), 0);
    assertFalse(RadioMain.bufferProgress.isShowing());

    RadioMainTest.click(main.findViewById(R.id.button_play));
    assertTrue(RadioMain.bufferProgress.isShowing());
    deliver();
    // With the player already running, delivery alone closes the dialog, with no idle. The same
    // player stays STARTED, so nothing is prepared again.
    assertFalse(RadioMain.bufferProgress.isShowing());
    assertSame(player, StreamPlayer.streamer);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
  }

  @Test
  public void stopResetsMuteButtonAndStopsPlayerCallListeningAndService()
  {
    play();
    // Muting first gives stop a muted button to reset.
    press(R.id.button_mute);
    press(R.id.button_stop);
    assertEquals(R.drawable.button_mute, muteLook());
    assertFalse(StreamPlayer.streamer.isPlaying());
    // LISTEN_NONE means the call-state listener has been removed.
    assertEquals(PhoneStateListener.LISTEN_NONE, phone().getEventFlags());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void muteSilencesAndRestoresWithTheButtonsLook()
  {
    play();
    press(R.id.button_mute);
    assertEquals(0f, volume(), 0);
    assertEquals(R.drawable.button_muted, muteLook());
    press(R.id.button_mute);
    assertEquals(1f, volume(), 0);
    assertEquals(R.drawable.button_mute, muteLook());
  }

  @Test
  public void autoStartPlaysAsMainIsCreated()
  {
    // The preference is committed before launch because RadioMain has to find it already set while
    // it is created, with no click.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(Settings.PREF_AUTO_START, true).commit();
    launch();
    assertEquals(StreamPlayer.ACTION_PLAY, nextAction(main));
    assertTrue(RadioMain.bufferProgress.isShowing());
  }

  @Test
  public void leavingMainStopsWithAutoPauseButNotForSettingsOrCredits()
  {
    play();
    for (int item : new int[] {R.id.action_settings, R.id.action_credits})
    {
      // Leaving for Settings or Credits must not stop the radio, so the pause that follows sends
      // no intent.
      RadioMainTest.selectMenuItem(main, item);
      controller.pause();
      assertNull(nextAction(main));
      controller.resume();
    }
    // A plain pause sends ACTION_STOP while the auto-pause preference is left at its default.
    controller.pause();
    assertEquals(StreamPlayer.ACTION_STOP, nextAction(main));

    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(Settings.PREF_AUTO_PAUSE, false).commit();
    controller.resume().pause();
    assertNull(nextAction(main));
    // Even with auto-pause off, destroying the screen still sends a stop.
    controller.stop().destroy();
    assertEquals(StreamPlayer.ACTION_STOP, nextAction(main));
  }

  @Test
  public void settingsAndCreditsStopOnPauseUnlessLeftByBack() throws Exception
  {
    play();
    for (int item : new int[] {R.id.action_settings, R.id.action_credits})
    {
      Intent intent = RadioMainTest.selectMenuItem(main, item);
      // The activity class is taken from the intent the menu returned, so each screen is opened
      // with exactly what RadioMain sent.
      ActivityController<? extends Activity> screen = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
      screen.pause();
      assertEquals(StreamPlayer.ACTION_STOP, nextAction(screen.get()));
      screen.resume();
      // After Back, the next pause must send nothing, unlike the first pause of the same screen.
      screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      screen.pause();
      assertNull(nextAction(screen.get()));
    }
  }

  @Test
  public void focusLossesMuteDuckOrStopAndGainRestores()
  {
    play();
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The listener is the one from the last focus request recorded by the shadow AudioManager. A
    // transient loss mutes to 0, ducking lowers to 0.1, a full loss stops, and each gain restores
    // full volume.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(0f, volume(), 0);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(1f, volume(), 0);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertEquals(0.1f, volume(), 0);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(1f, volume(), 0);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(StreamPlayer.streamer.isPlaying());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    // After a full loss, playing again goes through the looper, while gains after mute or duck
    // take effect at once.
    idle();
    assertTrue(StreamPlayer.streamer.isPlaying());
  }

  @Test
  public void callsMuteWhilePlayingAndIdleRestoresUnlessUserMuted()
  {
    play();
    for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK})
    {
      // Setting the call state notifies the service's listener. Ringing and off-hook both mute,
      // and idle brings back full volume.
      phone().setCallState(call);
      assertEquals(0f, volume(), 0);
      phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
      assertEquals(1f, volume(), 0);
    }
    press(R.id.button_mute);
    phone().setCallState(TelephonyManager.CALL_STATE_RINGING);
    phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
    // A mute chosen by the user outlasts the call, so idle leaves the volume at 0.
    assertEquals(0f, volume(), 0);
  }

  @Test
  public void playerErrorsCloseTheDialogAndToastAndLogTheirCode()
  {
    launch();
    int[] codes = {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SERVER_DIED,
        MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK};
    // Each toast text matches the error code at the same index.
    String[] toasts = {"Cannot connect to server", "Server Died", "Source not valid for Progressive Playback"};
    for (int i = 0; i < codes.length; i++)
    {
      RadioMainTest.click(main.findViewById(R.id.button_play));
      deliver();
      // The extra value is 0 for every error raised here.
      shadowOf(StreamPlayer.streamer).invokeErrorListener(codes[i], 0);
      assertFalse(RadioMain.bufferProgress.isShowing());
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
    }
    // The first log entry belongs to the first error. MEDIA_ERROR_UNKNOWN has the value 1, and 0
    // is the extra.
    String logged = ShadowLog.getLogsForTag("StreamPlayer").get(0).msg;
    assertEquals("Media Player Error: Unknown (1) 0", logged);

    // No network: the player cannot take the stream's address.
    press(R.id.button_stop);
    ShadowMediaPlayer.addException(DataSource.toDataSource(StreamPlayer.STREAM), new IOException());
    press(R.id.button_play);
    assertFalse(RadioMain.bufferProgress.isShowing());
    assertEquals("Cannot connect to server", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void restartWithoutIntentPlaysAgainAndCompletionStopsThePlayer()
  {
    play();
    service.destroy();
    assertNull(StreamPlayer.streamer);
    StreamPlayer restarted = Robolectric.buildService(StreamPlayer.class).create().get();
    // A null intent, as the system passes when it recreates a service, must be enough to start
    // playing again.
    restarted.onStartCommand(null, 0, ++startId);
    idle();
    assertTrue(StreamPlayer.streamer.isPlaying());
    assertEquals(PhoneStateListener.LISTEN_CALL_STATE, phone().getEventFlags());
    // Two seconds pass the one-second stream, so completion fires, the player stops and call
    // listening ends.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(StreamPlayer.streamer.isPlaying());
    assertEquals(PhoneStateListener.LISTEN_NONE, phone().getEventFlags());
  }
}
