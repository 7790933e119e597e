/*
 * Main radio screen whose buttons and menu drive the StreamPlayer service by sending one reused
 * intent, switching its action between play, stop and mute. onCreate loads the auto-start and
 * auto-pause preferences, and onResume re-reads them after the settings screen. onPause stops
 * playback when auto-pause is on, unless a menu item set overrideAutoPause just before opening
 * settings or credits. Those screens get the same intent so they can stop the stream themselves.
 * The static bufferProgress dialog is shown by play and dismissed here or by the service.
 */
package com.ixdelix.radio.redonair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class RadioMain extends Activity
{
  public static final String SITE_REDONAIR = "http://www.station.example";
  public static final String SITE_IXDELIX = "http://www.studio.example";
  public static final String SITE_IXDELIX_FB = "https://www.facebook.com/example.page";
  private SharedPreferences settings;
  public static ProgressDialog bufferProgress;
  public boolean autoStart;
  public boolean overrideAutoPause;
  public boolean autoPause;
  public Intent streamerIntent;

  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    this.setContentView(R.layout.activity_radio_main);

    // setup user preferences
    settings = PreferenceManager.getDefaultSharedPreferences(this);
    autoStart = settings.getBoolean("pref_auto_start", false);
    autoPause = settings.getBoolean("pref_auto_pause", true);
    overrideAutoPause = false;
    
    // Because the check sits in onCreate, playback is requested again each time onCreate runs with
    // auto-start on.
    if (autoStart)
    {
      play();
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    
    // reload the layout
    this.setContentView(R.layout.activity_radio_main);
  }

  /**
   * The intent is created lazily and kept, so every action reuses one object. stop and the other
   * screens treat a null field as no player intent having been created here.
   */
  private Intent getStreamerIntent()
  {
    if (streamerIntent == null)
    {
      streamerIntent = new Intent(this, StreamPlayer.class);
    }
    return streamerIntent;
  }

  // button click handlers
  public void clickedPlay(View view)
  {
    this.play();
  }

  public void clickedStop(View view)
  {
    // State 1 forces the unmuted look rather than toggling it.
    this.changeMuteButton(1);
    this.stop();
  }

  public void clickedMute(View view)
  {
    // The service flips its mute flag on every MUTE action, and toggleMuteButton flips the button
    // in the same step so the icon follows it.
    this.getStreamerIntent().setAction(StreamPlayer.ACTION_MUTE);
    this.startService(this.getStreamerIntent());
    this.toggleMuteButton();
  }

  public void clickedIxdelix(View view)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.query_ixdelix_link);

    builder.setPositiveButton(R.string.string_site, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_IXDELIX));
        RadioMain.this.startActivity(browserIntent);
      }
    });

    builder.setNeutralButton(R.string.string_facebook, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id)
      {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_IXDELIX_FB));
        RadioMain.this.startActivity(browserIntent);

      }
    });

    builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // User clicked Cancel button
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void onPause()
  {
    // overrideAutoPause is set only when leaving for settings or credits, so the stream keeps
    // playing there. It is cleared afterwards so that a later pause stops the stream again.
    if (this.autoPause && !overrideAutoPause)
    {
      stop();
    }
    overrideAutoPause = false;
    super.onPause();
  }

  @Override
  public void onResume()
  {
    if (settings != null)
    {
      // re-read the settings incase they were changed
      autoStart = settings.getBoolean("pref_auto_start", false);
      autoPause = settings.getBoolean("pref_auto_pause", true);
    }
    super.onResume();
  }

  public void toggleMuteButton()
  {
    changeMuteButton(0);
  }

  /**
   * State 0 toggles, 1 shows unmuted and 2 shows muted. The view's tag records what is shown: null
   * means unmuted and true means muted. Any other state value leaves the button unchanged.
   */
  public void changeMuteButton(int state)
  {
    Button muteButton = findViewById(R.id.button_mute);
    Object tag = muteButton.getTag();
    switch (state)
    {
    case 0:// toggle
      // Example: the first toggle finds a null tag, sets it to true and shows the muted drawable.
      // The next toggle finds true and resets the tag to null.
      if (tag == null)
      {
        muteButton.setTag(true);
        muteButton.setBackgroundResource(R.drawable.button_muted);
      }
      else
      {
        muteButton.setTag(null);
        muteButton.setBackgroundResource(R.drawable.button_mute);
      }
      break;
    case 1:// enable
      muteButton.setTag(null);
      muteButton.setBackgroundResource(R.drawable.button_mute);
      break;
    case 2:// disable
      muteButton.setTag(true);
      muteButton.setBackgroundResource(R.drawable.button_muted);
      break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.radio_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle action bar item clicks here.
    switch (item.getItemId())
    {
    case R.id.action_site:
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.query_redonair_link);
      // Add the buttons
      builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_REDONAIR));
          RadioMain.this.startActivity(browserIntent);
        }
      });
      builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          // User cancelled the dialog
        }
      });

      AlertDialog dialog = builder.create();
      dialog.show();
    }
      break;
    case R.id.action_settings:
    {
      // This flag keeps onPause from stopping the stream while settings is open. The intent is
      // passed along even when null, that is before anything was played or muted.
      overrideAutoPause = true;
      Intent settings = new Intent(this, Settings.class);
      settings.putExtra("streamer", streamerIntent);
      startActivityForResult(settings, 0);
    }

      break;
    case R.id.action_credits:
    {
      overrideAutoPause = true;
      Intent credits = new Intent(this, Credits.class);
      credits.putExtra("streamer", streamerIntent);
      startActivityForResult(credits, 10);
    }
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  private void play()
  {
    this.getStreamerIntent().setAction(StreamPlayer.ACTION_PLAY);
    this.startService(this.getStreamerIntent());
    // The dialog is indeterminate and cancelable. It is kept in a static field so StreamPlayer can
    // dismiss it when the stream is prepared or fails; stop here also dismisses it.
    bufferProgress = ProgressDialog.show(RadioMain.this,
        "", this.getString(R.string.string_buffering), true, true);
  }

  private void stop()
  {
    // A stop is sent only if play or mute created the intent. The service also stops itself on
    // this action.
    if (streamerIntent != null)
    {
      this.getStreamerIntent().setAction(StreamPlayer.ACTION_STOP);
      this.startService(this.getStreamerIntent());
    }
    if (bufferProgress != null)
    {
      bufferProgress.dismiss();
    }
  }

  @Override
  public void onDestroy()
  {
    // Destroying the screen stops the stream and dismisses the buffering dialog whatever the
    // auto-pause settings are.
    stop();
    super.onDestroy();
  }
}
