/*
 * Shows the credits screen and, when auto-pause is on, stops the stream if the screen is left by
 * anything other than back. onCreate takes the player intent passed under the "streamer" extra and
 * reads the auto-pause preference. The back key and pressedBack set overrideAutoPause, so the next
 * onPause skips the stop. onPause then clears the flag again, so it covers only one exit.
 */
package com.ixdelix.radio.redonair;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

public class Credits extends Activity
{
  public boolean overrideAutoPause;
  public Intent streamerIntent;
  public boolean autoPause;

  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    this.setContentView(R.layout.activity_radio_credits);

    final Bundle bundle = this.getIntent().getExtras();

    this.streamerIntent = (Intent) bundle.get("streamer");

    // setup user preferences
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    autoPause = settings.getBoolean("pref_auto_pause", true);
    overrideAutoPause = false;
  }

  @Override
  public void onPause()
  {
    // A null intent means the main screen had not yet created one, so there is no service intent
    // to send a stop to.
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

  // back button handler
  public void pressedBack(View view)
  {
    overrideAutoPause = true;
    finish();
  }
}
