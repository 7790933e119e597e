package com.ixdelix.radio.redonair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioMainTest
{
  /** Opens the app as the phone's launcher does, through the manifest's MAIN/LAUNCHER entry. */
  static ActivityController<RadioMain> launch()
  {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(RadioMain.class.getName(), launcher.getComponent().getClassName());
    return Robolectric.buildActivity(RadioMain.class, launcher).setup();
  }

  @Test
  public void launcherOpensMainScreenWithTitleLogoAndButtons()
  {
    RadioMain main = launch().get();
    for (int id : new int[] {R.id.title, R.id.logo, R.id.button_play, R.id.button_stop, R.id.button_mute})
    {
      assertTrue(main.findViewById(id).isShown());
    }
  }
}
