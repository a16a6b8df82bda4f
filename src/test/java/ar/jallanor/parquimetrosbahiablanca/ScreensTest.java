/*
 * Drives the launcher, tutorial, about and settings activities through Robolectric. It checks
 * which screen each one starts, whether it finishes, and what it writes to the Settings
 * preferences. The keys tutorialViewed, switch_cercanos and switch_estacionar tie these screens to
 * the map. Robolectric gives each test a fresh application, so the preferences start empty.
 */
package ar.jallanor.parquimetrosbahiablanca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher, the tutorial, the about screen and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static SharedPreferences settings() {
        // This is the same Settings file the activities read and write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started; each call takes the next intent off the shadow's queue.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchOpensTheTutorialOnceThenTheMap() {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no tutorialViewed flag, the launcher sends the user to the tutorial and finishes.
        assertEquals(TutorialActivity.class.getName(), started(first));
        assertTrue(first.isFinishing());

        settings().edit().putBoolean("tutorialViewed", true).commit();
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MapsActivity.class.getName(), started(later));
    }

    @Test
    public void tutorialGoesToItsSecondPageAndFinishesIntoTheMap() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.container);
        View finish = tutorial.findViewById(R.id.finish);
        assertEquals(2, pager.getAdapter().getCount());
        // Finish stays invisible until the last of the two pages.
        assertEquals(View.INVISIBLE, finish.getVisibility());

        tutorial.findViewById(R.id.next).performClick();
        // Idling lets the pager settle on page 1 before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, finish.getVisibility());

        finish.performClick();
        assertEquals(MapsActivity.class.getName(), started(tutorial));
        // Finishing the first tutorial records tutorialViewed, so later launches skip it.
        assertTrue(settings().getBoolean("tutorialViewed", false));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialOpenedAgainJustGoesBack() {
        settings().edit().putBoolean("tutorialViewed", true).commit();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.next).performClick();
        tutorial.findViewById(R.id.finish).performClick();
        // Once the tutorial has been viewed, finishing starts nothing and only closes the screen.
        assertNull(started(tutorial));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aboutShowsItsTitleGoesBackAndOpensThePage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Sobre la app", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle());

        // A click on the image shows a toast and starts an ACTION_VIEW intent for a web page.
        about.findViewById(R.id.imageView).performClick();
        assertEquals("Descubriste nuestro secreto!", ShadowToast.getTextOfLatestToast());
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://studio.example/", page.getDataString());

        // The home arrow finishes the screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsStartCheckedAndAreSavedOnBackOrPause() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = controller.get();
        SwitchCompat nearby = screen.findViewById(R.id.switch_cercanos);
        SwitchCompat noParking = screen.findViewById(R.id.switch_estacionar);
        // Both switches start on when nothing is saved.
        assertTrue(nearby.isChecked());
        assertTrue(noParking.isChecked());

        // Pausing saves only the switches the user toggled; untouched ones leave no key, and
        // readers default to true.
        controller.pause();
        assertFalse("nothing toggled, nothing saved", settings().contains("switch_cercanos"));

        nearby.performClick();
        controller.pause();
        assertFalse(settings().getBoolean("switch_cercanos", true));

        noParking.performClick();
        // Leaving by the home arrow also saves and sets RESULT_CANCELED, which MapsActivity still
        // answers by reapplying the settings.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertFalse(settings().getBoolean("switch_estacionar", true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // A reopened screen reads the saved values back into its switches.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.switch_cercanos)).isChecked());
    }
}
