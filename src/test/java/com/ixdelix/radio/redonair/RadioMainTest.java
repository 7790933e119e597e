/*
 * Checks RadioMain's screen and menu and the Settings and Credits screens it opens. It also holds
 * launch, click and selectMenuItem, which PlaybackTest reuses. Every click runs the main looper so
 * that posted work and dialogs settle before anything is asserted. Started activities are taken
 * from the shadow's queue one at a time, so a later null means nothing new was started.
 */
package com.ixdelix.radio.redonair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RadioMainTest
{
  /** Opens the app as the phone's launcher does, through the manifest's MAIN/LAUNCHER entry. */
  static ActivityController<RadioMain> launch()
  {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Fails if the manifest's launcher entry leads to another activity.
    assertEquals(RadioMain.class.getName(), launcher.getComponent().getClassName());
    // setup takes the activity through create, start and resume and makes it visible, so its views
    // report isShown.
    return Robolectric.buildActivity(RadioMain.class, launcher).setup();
  }

  static void click(View view)
  {
    // performClick returns true only when a click listener is attached, so a view with no listener
    // fails here.
    assertTrue(view.performClick());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks an item of the menu that RadioMain inflates and returns the activity it started. */
  static Intent selectMenuItem(RadioMain main, int id)
  {
    RoboMenu menu = new RoboMenu(main);
    // RadioMain inflates its menu into the RoboMenu, so findItem can find the id.
    main.onCreateOptionsMenu(menu);
    main.onOptionsItemSelected(menu.findItem(id));
    // Null when the item opens a dialog instead of an activity, as action_site does.
    return shadowOf(main).getNextStartedActivity();
  }

  static void clickDialogButton(int which)
  {
    click(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
  }

  static void assertOpensBrowser(Activity activity, String site)
  {
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(site, browser.getDataString());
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

  @Test
  public void logoOffersStudioSiteAndFacebook()
  {
    RadioMain main = launch().get();
    click(main.findViewById(R.id.logo));
    clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    assertOpensBrowser(main, RadioMain.SITE_IXDELIX);
    // The logo is clicked again because choosing a button closes the dialog.
    click(main.findViewById(R.id.logo));
    clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
    assertOpensBrowser(main, RadioMain.SITE_IXDELIX_FB);
  }

  @Test
  public void stationSiteOpensOnOkOnly()
  {
    RadioMain main = launch().get();
    // Null because the station site is offered through a dialog first, and Cancel leaves nothing
    // started.
    assertNull(selectMenuItem(main, R.id.action_site));
    clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
    assertNull(shadowOf(main).getNextStartedActivity());
    selectMenuItem(main, R.id.action_site);
    clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    assertOpensBrowser(main, RadioMain.SITE_REDONAIR);
  }

  @Test
  public void settingsShowsBothCheckboxesAndMainReadsThemOnResume()
  {
    ActivityController<RadioMain> main = launch();
    Intent intent = selectMenuItem(main.get(), R.id.action_settings);
    // Main is paused before Settings opens, as it would be when the new screen covers it.
    main.pause();
    Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
    CheckBoxPreference autoStart = (CheckBoxPreference) settings.findPreference(Settings.PREF_AUTO_START);
    CheckBoxPreference autoPause = (CheckBoxPreference) settings.findPreference(Settings.PREF_AUTO_PAUSE);
    // Defaults: auto-start off, auto-pause on. Clicking each row below flips both.
    assertFalse(autoStart.isChecked());
    assertTrue(autoPause.isChecked());
    ListView list = settings.getListView();
    assertEquals(2, list.getChildCount());
    list.performItemClick(list.getChildAt(0), 0, 0);
    list.performItemClick(list.getChildAt(1), 1, 1);
    settings.finish();
    // Resuming makes RadioMain read the changed preferences.
    main.resume();
    assertTrue(main.get().autoStart);
    assertFalse(main.get().autoPause);
  }

  @Test
  public void creditsShowsEachCreditAndBackReturnsWithoutStop()
  {
    RadioMain main = launch().get();
    click(main.findViewById(R.id.button_play));
    // Discards the play intent so that the final check sees only what the pause sent.
    shadowOf(main).getNextStartedService();
    ActivityController<Credits> controller =
        Robolectric.buildActivity(Credits.class, selectMenuItem(main, R.id.action_credits)).setup();
    Credits credits = controller.get();
    int[] ids = {R.id.credits_designer_title, R.id.credits_designer, R.id.credits_developer_title,
        R.id.credits_developer, R.id.credits_artist_title, R.id.credits_artist};
    for (int id : ids)
    {
      TextView credit = credits.findViewById(id);
      assertTrue(credit.isShown());
      assertFalse(credit.getText().toString().isEmpty());
    }
    ArrayList<View> back = new ArrayList<>();
    // The back button is found by its OK text.
    credits.getWindow().getDecorView().findViewsWithText(back, credits.getString(R.string.string_ok),
        View.FIND_VIEWS_WITH_TEXT);
    click(back.get(0));
    assertTrue(credits.isFinishing());
    controller.pause();
    assertNull(shadowOf(credits).getNextStartedService());
  }

  @Test
  public void rotationReloadsLayoutInTheSameScreenWithMuteReset()
  {
    ActivityController<RadioMain> controller = launch();
    RadioMain main = controller.get();
    click(main.findViewById(R.id.button_mute));
    assertTrue(main.findViewById(R.id.button_mute).getTag() != null);
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    // The same activity is kept, so the layout reload happens in place, and the tag set by the
    // mute click is gone afterwards.
    assertSame(main, controller.get());
    assertNull(main.findViewById(R.id.button_mute).getTag());
    View screen = (View) main.findViewById(R.id.title).getParent();
    // The screen root now uses the landscape background.
    assertEquals(R.drawable.background_land, shadowOf(screen.getBackground()).getCreatedFromResId());
  }
}
