/*
 * Background service that plays one fixed network stream with MediaPlayer and handles play, stop
 * and mute actions sent as start intents. The stream is prepared asynchronously and started in
 * onPrepared. Audio-focus and call-state callbacks then lower, mute, stop or resume it. The player
 * and its flags are static, so they outlive one service instance. The main screen's static
 * buffering dialog is dismissed from here.
 */
package com.ixdelix.radio.redonair;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class StreamPlayer extends Service implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener
{
  public static final String STREAM = "http://203.0.113.12:8402/";
  public final static String ACTION_PLAY = "com.ixdelix.radio.redonair.action.PLAY";
  public final static String ACTION_STOP = "com.ixdelix.radio.redonair.action.STOP";
  public final static String ACTION_MUTE = "com.ixdelix.radio.redonair.action.MUTE";
  public static MediaPlayer streamer;
  final private String InfoTitle = this.getClass().getSimpleName();
  private TelephonyManager teleManager;
  private PhoneStateListener phoneStateListener;
  /**
   * isMuted is the user's choice, isAudible is false while focus loss or a call has muted or
   * ducked the stream, shouldBePlaying means play was requested and not yet stopped, and
   * playingInterrupted marks a mute caused by a call.
   */
  private static boolean isMuted = false;
  private static boolean isAudible = true;
  private static boolean shouldBePlaying = false;
  private static boolean playingInterrupted = false;

  @Override
  public void onCreate()
  {
    teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (teleManager != null)
    {
      teleManager.listen(getPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {

    // Because action starts as an empty string, a null intent matches none of the actions and is
    // not logged. Only an intent without an action reaches the "No action" log.
    String action = "";
    if (intent != null)
    {
      action = intent.getAction();
    }
    else if (shouldBePlaying)
    {
      // service was restarted without an intent
      focusPlay();
    }

    if (action != null)
    {
      if (action.equals(ACTION_PLAY))
      {
        // initializePlay marks playback as wanted and requests focus. play then prepares the
        // stream, or only closes the buffering dialog if it is already playing.
        this.initializePlay();
        this.play();
      }
      else if (action.equals(ACTION_STOP))
      {
        // Clearing this flag first keeps focusPlay and the call listener from restarting the
        // stream after an explicit stop.
        shouldBePlaying = false;
        this.stop();
        this.stopSelf();
      }
      else if (action.equals(ACTION_MUTE))
      {
        this.mute();
      }
    }
    else
    {
      Log.e(InfoTitle, "No action");
    }
    return START_STICKY;
  }

  private void play()
  {
    final Uri streamSource = Uri.parse(STREAM);

    // A player that is already playing is left alone, and only the buffering dialog the main
    // screen just showed is closed.
    if (streamer != null && streamer.isPlaying())
    {
      cancelBufferProgress();
    }
    else
    {
      try
      {
        if (streamer == null)
        {
          streamer = new MediaPlayer();
        }
        else
        {
          if (streamer.isPlaying())
          {
            streamer.stop();
          }
          // reset returns a stopped or failed player to the idle state, so setDataSource can be
          // called again.
          streamer.reset();
        }
        streamer.setDataSource(this.getApplicationContext(), streamSource);
        streamer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        streamer.setOnPreparedListener(this);
        streamer.setOnBufferingUpdateListener(this);
        streamer.setOnErrorListener(this);
        streamer.setOnCompletionListener(this);
        streamer.prepareAsync();
      }
      catch (Throwable th)
      {
        cancelBufferProgress();
        errorDialog("Cannot connect to server");
        Log.e(InfoTitle, "Cannot play " + STREAM, th);
      }
    }
  }

  /**
   * Volume changes reach only a playing player, but the flag flips either way. Example: mute while
   * stopped sets isMuted to true, and the next onPrepared starts the stream at volume 0.
   */
  public void mute()
  {
    if (streamer != null && streamer.isPlaying())
    {
      if (isMuted)
      {
        streamer.setVolume(1.0f, 1.0f);
      }
      else
      {
        streamer.setVolume(0.0f, 0.0f);
      }
    }
    isMuted = !isMuted;  // flip the flag
  }

  /**
   * Stops the player but keeps it for reuse. It also unregisters the call listener that onCreate
   * registered.
   */
  private void stop()
  {
    if (streamer != null && streamer.isPlaying())
    {
      streamer.stop();
    }
    teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (teleManager != null)
    {
      teleManager.listen(getPhoneListener(), PhoneStateListener.LISTEN_NONE);
    }
    this.cancelBufferProgress();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public void onPrepared(MediaPlayer streamer)
  {
    // Mute takes precedence. When the stream is neither muted nor audible, the lowered volume set
    // by a focus or call handler is kept.
    if (isMuted)
    {
      // keep the volume muted if it was set to mute
      streamer.setVolume(0.0f, 0.0f);
    }
    else if (isAudible)
    {
      streamer.setVolume(1.0f, 1.0f);
    }
    streamer.start();
    this.cancelBufferProgress();
  }

  @Override
  public void onDestroy()
  {
    this.stop();
    // Nulling the static field after release makes the next play build a fresh player.
    if (streamer != null)
    {
      streamer.release();
      streamer = null;
    }
    super.onDestroy();
  }

  @Override
  public void onCompletion(MediaPlayer streamer)
  {
    // Completion is handled like a stop, but shouldBePlaying stays set, so a later focus gain or
    // call end can restart the stream.
    stop();
  }

  private void initializePlay()
  {
    shouldBePlaying = true;
    playingInterrupted = false;
    isAudible = true;
    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  private void cancelBufferProgress()
  {
    if (RadioMain.bufferProgress != null)
    {
      RadioMain.bufferProgress.dismiss();
    }
  }

  @Override
  public boolean onError(MediaPlayer streamer, int what, int extra)
  {
    // Returning true marks the error as handled, so MediaPlayer does not follow it with
    // onCompletion.
    cancelBufferProgress();
    StringBuilder MPErrorString = new StringBuilder();
    MPErrorString.append("Media Player Error: ");
    switch (what)
    {
    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
      MPErrorString.append("Not Valid for Progressive Playback");
      errorDialog("Source not valid for Progressive Playback");
      break;
    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
      MPErrorString.append("Server Died");
      errorDialog("Server Died");
      break;
    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
      MPErrorString.append("Unknown");
      errorDialog("Cannot connect to server");
      break;
    // Other codes show no toast. Example: what 5 and extra 7 log "Media Player Error:  Non
    // standard (5) (5) 7".
    default:
      MPErrorString.append(" Non standard (");
      MPErrorString.append(what);
      MPErrorString.append(")");
    }
    MPErrorString.append(" (" + what + ") ");
    MPErrorString.append(extra);
    Log.e(InfoTitle, MPErrorString.toString());
    return true;
  }

  @Override
  public void onBufferingUpdate(MediaPlayer streamer, int percent)
  {
  }

  private void errorDialog(String error)
  {
    Toast.makeText(this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
  }

  private void errorDialog2(String error)
  {
    AlertDialog.Builder errorDisplay = new AlertDialog.Builder(this.getApplicationContext());
    errorDisplay.setTitle("An error has occurred");
    errorDisplay.setPositiveButton("OK", null);
    errorDisplay.setMessage(error);
    errorDisplay.show();
  }

  @Override
  public void onAudioFocusChange(int focusChange)
  {
    Log.d(InfoTitle, "Audiofocus change: " + focusChange);
    // Permanent loss stops the player, transient loss mutes it, ducking lowers it to 0.1, and a
    // permanent gain restores it. Transient gains change nothing.
    switch (focusChange)
    {
    // focus lost for an unknown duration
    case AudioManager.AUDIOFOCUS_LOSS:
      focusStop();
      break;
    // focus lost temporarily
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      focusMute();
      break;
    // focus lost temporarily, playing quietly is allowed
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      // If playing then should throttle back volume
      focusSilence();
      break;
    // focus regained
    case AudioManager.AUDIOFOCUS_GAIN:
      focusPlay();
      break;
    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
      break;
    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
      break;
    }
  }

  /**
   * If the player is running, volume is restored only when a focus or call event lowered it and
   * the user has not muted. Otherwise a stopped or missing player is rebuilt when shouldBePlaying
   * is set.
   */
  private void focusPlay()
  {
    if (streamer != null)
    {
      if (streamer.isPlaying())
      {
        if (!isAudible && !isMuted)
        {
          // if it was made inaudible and the user did not want it muted then
          // turn it back up
          streamer.setVolume(1.0f, 1.0f);
        }
      }
      else
      {
        if (shouldBePlaying)
        {
          // it was stopped so it needs to be restarted
          play();
        }
      }
    }
    else
    {
      if (shouldBePlaying)
      {
        // if streamer is null but should be playing, need to setup playback again
        play();
      }
    }

    // regardless audio can be audibly played
    isAudible = true;
  }

  /**
   * shouldBePlaying is not cleared here, so a later focus gain restarts the stream through
   * focusPlay.
   */
  private void focusStop()
  {
    if (streamer != null)
    {
      streamer.stop();
    }
  }

  private void focusMute()
  {
    if (streamer != null)
    {
      streamer.setVolume(0.0f, 0.0f);
    }
    isAudible = false;
  }

  private void focusSilence()
  {
    if (streamer != null)
    {
      // lower the volume rather than silencing it completely
      streamer.setVolume(0.1f, 0.1f);
    }
    isAudible = false;
  }

  private PhoneStateListener getPhoneListener()
  {
    if (phoneStateListener == null)
    {
      // The listener is created once and kept, because the LISTEN_NONE call in stop has to pass
      // the same object that was registered.
      phoneStateListener = new PhoneStateListener()
      {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
          // Ringing and off-hook mute only when playback is wanted, and they flag the
          // interruption. Idle resumes only when that flag is set, so a call made while stopped
          // leaves the stream stopped.
          if (state == TelephonyManager.CALL_STATE_RINGING)
          {
            // If app playing then pause app
            if (shouldBePlaying)
            {
              // playback is interrupted set flag
              playingInterrupted = true;
              focusMute();
            }
          }
          else if (state == TelephonyManager.CALL_STATE_IDLE)
          {
            // If app was interrupted then resume playback
            if (playingInterrupted)
            {
              playingInterrupted = false;
              focusPlay();
            }
          }
          else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
          {
            //A call is dialing, active or on hold
            if (shouldBePlaying)
            {
              // playback is interrupted set flag
              playingInterrupted = true;
              focusMute();
            }            
          }
          super.onCallStateChanged(state, incomingNumber);
        }
      };
    }
    return phoneStateListener;
  }
}
