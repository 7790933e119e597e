/*
 * Preference screen for the auto-start and auto-pause switches, loaded from the preferences XML
 * resource. Like the credits screen, it receives the player intent under "streamer". When
 * auto-pause is on, onPause sends that intent a stop action, unless the back key set
 * overrideAutoPause first. The flag is cleared on every pause, so it applies to a single exit.
 */
package com.ixdelix.radio.redonair;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class Settings extends PreferenceActivity
{
  public static final String PREF_AUTO_START = "pref_auto_start";
  public static final String PREF_AUTO_PAUSE = "pref_auto_pause";
  public boolean overrideAutoPause;
  public Intent streamerIntent;
  public boolean autoPause;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.preferences);

    final Bundle bundle = getIntent().getExtras();

    streamerIntent = (Intent) bundle.get("streamer");

    // setup user preferences
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    // Auto-pause is read only here, so switching it on this screen does not change what this
    // screen's own onPause does until it is created again.
    autoPause = settings.getBoolean("pref_auto_pause", true);
    overrideAutoPause = false;
  }

  @Override
  public void onPause()
  {
    if (this.autoPause && !overrideAutoPause && streamerIntent != null)
    {
      streamerIntent.setAction(StreamPlayer.ACTION_STOP);
      this.startService(streamerIntent);
    }
    overrideAutoPause = false;
    super.onPause();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      overrideAutoPause = true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
