/*
 * Drives GPSInfoModule's live mode, where the module listens to LocationManager itself and reports
 * to JavaScript through the mocked event emitter. Fixes go in through TestApp.fix and provider
 * switches through the shadow LocationManager. Each assertion checks the event name and string the
 * emitter got. Fine-location permission and an enabled fused provider are set up before the module
 * is fetched.
 */
package ir.velrolia.rn.srvdriver;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveFixesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shadow of the same LocationManager the module gets from the application, so the listeners it
   * registers show up here.
   */
  private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
  private final TestApp js = new TestApp();
  private GPSInfoModule module;

  @Before
  public void startModule() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    gps.setProviderEnabled("fused", true);
    module = js.gpsInfo();
  }

  @Test
  public void accurateFixesReachJavaScript() {
    module.startLocationUpdates();
    assertEquals(1, gps.getLocationUpdateListeners("fused").size());
    assertEquals(1, gps.getLocationUpdateListeners("gps").size());

    // Accuracy 5 at fused is emitted, accuracy 20 at gps five seconds later is not, and accuracy
    // 19 below is, so the assertions pin the cut between 19 and 20.
    TestApp.fix("fused", 35.7, 51.4, 5f);
    TestApp.fix("gps", 35.9, 51.6, 20f);
    // fix(Location) skips the five-second idle that the four-argument fix does, so the idle is
    // done here to keep the heading fix five seconds after the last one.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    Location heading = TestApp.location("gps", 35.8, 51.5, 19f);
    heading.setBearing(90f);
    TestApp.fix(heading);

    ArgumentCaptor<String> params = ArgumentCaptor.forClass(String.class);
    verify(js.emitter, times(2)).emit(eq("GPS_LOCATION"), params.capture());
    List<String> sent = params.getAllValues();
    assertTrue(sent.get(0), sent.get(0).matches(".*latitude=35.7.*"));
    assertTrue(sent.get(0), sent.get(0).matches(".*longitude=51.4.*"));
    assertTrue(sent.get(0), sent.get(0).matches(".*Bearing=0.0.*"));
    // Speed 3.5 and Bearing 0.0 come from TestApp.location, which sets the speed and leaves the
    // bearing unset.
    assertTrue(sent.get(0), sent.get(0).matches(".*speed=3.5.*"));
    // Either order of latitude and Bearing is accepted in the emitted text.
    assertTrue(sent.get(1), sent.get(1).matches(".*latitude=35.8.*Bearing=90.0.*|.*Bearing=90.0.*latitude=35.8.*"));
  }

  @Test
  public void providerSwitchesReachJavaScript() {
    module.startLocationUpdates();

    gps.setProviderEnabled("gps", false);
    // Idling runs whatever the provider switch queued on the main looper before the check.
    ShadowLooper.idleMainLooper();
    verify(js.emitter).emit("GPS_STATUS", "GPS Disabled");
    gps.setProviderEnabled("gps", true);
    ShadowLooper.idleMainLooper();
    verify(js.emitter).emit("GPS_STATUS", "GPS Enabled");
  }

  @Test
  public void missingLocationManagerReportsError() {
    // With the location service removed from the base context, the module's lookup gets no
    // LocationManager.
    Shadow.<ShadowContextImpl>extract(app.getBaseContext()).removeSystemService(Context.LOCATION_SERVICE);

    module.startLocationUpdates();

    verify(js.emitter).emit("GPS_ERROR", "Location Manager not available");
  }

  @Test
  public void batteryPromptOpensFromCurrentActivityOnly() {
    module.RequestIgnoreBatteryOptimizations();
    // With no resumed activity the module starts nothing.
    assertNull(shadowOf(app).getNextStartedActivity());

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // onHostResume makes the activity current for the context, and the prompt is then started from
    // it.
    js.context.onHostResume(activity);
    module.RequestIgnoreBatteryOptimizations();

    Intent prompt = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
    assertEquals("package:ir.velrolia.rn.srvdriver", prompt.getDataString());
    // The flags equal NEW_TASK exactly, so no other flag is set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, prompt.getFlags());
  }
}
