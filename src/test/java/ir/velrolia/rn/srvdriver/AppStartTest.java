/*
 * Robolectric checks of app start-up: MainActivity's theme and React root view, what the back
 * button does on the current SDK and on SDK 30, and that the host's packages yield the GPSInfo
 * module.
 */
package ir.velrolia.rn.srvdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.common.UIManagerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void mainActivityShowsReactRootViewForMain() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The React root view is the first child of the content frame, and the cast fails if
    // MainActivity puts anything else there.
    ReactRootView root = (ReactRootView) content.getChildAt(0);
    assertEquals("main", root.getJSModuleName());
    // DEFAULT is the classic UI manager rather than Fabric.
    assertEquals(UIManagerType.DEFAULT, root.getUIManagerType());
  }

  @Test
  public void backPressFinishesOnCurrentSdk() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    activity.onBackPressed();

    assertTrue(activity.isFinishing());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void backPressMovesTaskToBackOnSdk30() {
    // SDK_INT is changed before the activity is built, so MainActivity sees API 30 from its first
    // callback; on it the back press sends the task to the back instead of finishing.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    activity.onBackPressed();

    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void hostRegistersGPSInfoModule() {
    // TestApp.module goes through the host's own package list, so this fails if GPSInfoPackage is
    // dropped from getPackages.
    assertTrue(new TestApp().module("GPSInfo") instanceof GPSInfoModule);
  }
}
