/*
 * Covers recording mode: RunService opens the database and starts ForegService and SenderService,
 * ForegService stores accurate fixes as rows of table GPSLocation, and StopService or
 * stopLocationUpdates write a closing marker row. Each test starts as a fresh process through
 * TestApp.newProcess, so GPSInfoModule's static helper and context are new. The shadow application
 * records started services instead of running them, so the tests build the services with
 * Robolectric from the intents RunService started.
 */
package ir.velrolia.rn.srvdriver;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
  private GPSInfoModule module;

  @Before
  public void startModule() {
    // Resetting first keeps a helper or context held over in the static fields from reaching this
    // test.
    TestApp.newProcess();
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    gps.setProviderEnabled("fused", true);
    module = new TestApp().gpsInfo();
    module.setApiUrl("http://127.0.0.1:1/");
  }

  /** RunService, then Robolectric creates ForegService from the intent that it started. */
  private ServiceController<ForegService> runForegService(String batteryOpt) {
    module.RunService(7, 42, "0912", batteryOpt);
    // RunService starts ForegService first, so this is its intent; clearing then drops
    // SenderService's intent, and no uploader runs in these tests.
    Intent intent = shadowOf(app).getNextStartedService();
    shadowOf(app).clearStartedServices();
    return Robolectric.buildService(ForegService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void runServiceOpensDatabaseAndStartsBothServices() {
    module.RunService(7, 42, "0912", "true");

    assertEquals(GPSLocationTableDbHelper.DATABASE_NAME, GPSInfoModule.dbHelper.getDatabaseName());
    Intent foreg = shadowOf(app).getNextStartedService();
    assertEquals(ForegService.class.getName(), foreg.getComponent().getClassName());
    assertEquals(7, foreg.getIntExtra("MachineId", 0));
    assertEquals(42, foreg.getIntExtra("TripId", 0));
    assertEquals("0912", foreg.getStringExtra("mobileNo"));
    assertEquals("true", foreg.getStringExtra("Requested_battery_opt"));
    // The uploader is the second service started, and it carries the URL given to setApiUrl.
    Intent sender = shadowOf(app).getNextStartedService();
    assertEquals(SenderService.class.getName(), sender.getComponent().getClassName());
    assertEquals("http://127.0.0.1:1/", sender.getStringExtra("apiUrl"));
  }

  /** Android 8 and 9 promote both services without a service type; below 8 they start plainly. */
  @Test
  public void olderAndroidStartsBothServicesInForeground() {
    // SDK 25 while RunService runs, then SDK 27 while the services are created, so the start path
    // below Android 8 and the promotion at Android 8 are both exercised in one test.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
    module.RunService(7, 42, "0912", "true");
    Intent foreg = shadowOf(app).getNextStartedService();
    Intent sender = shadowOf(app).getNextStartedService();
    assertEquals(SenderService.class.getName(), sender.getComponent().getClassName());

    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
    ForegService service = Robolectric.buildService(ForegService.class, foreg).create().startCommand(0, 1).get();
    // A non-null last foreground notification means the service called startForeground.
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    ServiceController<SenderService> uploads = Robolectric.buildService(SenderService.class, sender).create().startCommand(0, 1);
    assertNotNull(shadowOf(uploads.get()).getLastForegroundNotification());
    // Destroyed so the uploader does not keep working after the test.
    uploads.destroy();
  }

  /** After killing the process, Android starts the app again and restarts the sticky service with no intent. */
  @Test
  public void foregServiceRestartedWithoutIntentKeepsStoringFixes() {
    TestApp.newProcess();

    // Created with no intent and handed a null one, as a sticky restart does; the helper made by
    // onCreate is all it needs to store the fix.
    Robolectric.buildService(ForegService.class).create().get().onStartCommand(null, 0, 1);
    TestApp.fix("gps", 35.7, 51.4, 5f);

    assertEquals("35.7", TestApp.rows().get(0).getAsString("Lat"));
  }

  @Test
  public void foregServiceStoresAccurateFixesOnly() {
    ForegService service = runForegService("true").get();

    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // On Android 8 and up a foreground notification needs a channel, and ForegService creates one
    // with id 25.
    assertNotNull(notifications.getNotificationChannel("25"));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    // Recording listens on gps, network and fused, with one listener each.
    for (String provider : new String[] {"gps", "network", "fused"}) {
      assertEquals(provider, 1, gps.getLocationUpdateListeners(provider).size());
    }

    TestApp.fix("gps", 35.7, 51.4, 5f);
    // The network fix at accuracy 20 is dropped, so only the gps fix becomes a row.
    TestApp.fix("network", 35.8, 51.5, 20f);

    List<ContentValues> rows = TestApp.rows();
    assertEquals(1, rows.size());
    ContentValues row = rows.get(0);
    assertEquals("35.7", row.getAsString("Lat"));
    assertEquals("51.4", row.getAsString("Lng"));
    // Every column reads back as text; Speed 3.5 is the speed TestApp.location sets, and
    // MachineId, TripId and mobileNo are RunService's arguments 7, 42 and "0912".
    assertEquals("3.5", row.getAsString("Speed"));
    assertEquals("7", row.getAsString("MachineId"));
    assertEquals("42", row.getAsString("TripId"));
    assertEquals("0912", row.getAsString("mobileNo"));
    // Tarikh holds a four-digit year, month and day, a T, then hours, minutes and seconds, with no
    // zone or fraction.
    assertTrue(row.getAsString("Tarikh").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
    // With the battery option "true", no settings screen is opened.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void foregServiceOpensBatterySettingsOnlyForFalse() {
    // "FaLsE" opens the prompt, so the comparison ignores case.
    ServiceController<ForegService> controller = runForegService("FaLsE");
    Intent prompt = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
    assertEquals("package:ir.velrolia.rn.srvdriver", prompt.getDataString());

    Intent absent = new Intent(app, ForegService.class);
    // A later start whose intent lacks the battery extra opens nothing.
    controller.withIntent(absent).startCommand(0, 2);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void foregServiceRemovesListenersOnDestroy() {
    runForegService("true").destroy();

    // No provider keeps a listener after onDestroy.
    assertTrue(gps.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void stopServiceStopsBothAndWritesLastLocation() {
    runForegService("true");

    module.StopService();

    // ForegService is stopped before SenderService.
    assertEquals(ForegService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(SenderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // No fix was sent, so the first row is the marker: zero coordinates, IsLastPoint 1, Speed 0,
    // empty mobileNo, and the TripId 42 remembered from RunService.
    ContentValues marker = TestApp.rows().get(0);
    assertEquals("0", marker.getAsString("Lat"));
    assertEquals("0", marker.getAsString("Lng"));
    assertEquals("1", marker.getAsString("IsLastPoint"));
    assertEquals("0", marker.getAsString("Speed"));
    assertEquals("", marker.getAsString("mobileNo"));
    assertEquals("42", marker.getAsString("TripId"));
  }

  @Test
  public void stopLocationUpdatesRemovesListenersAndWritesTripEnd() {
    module.startLocationUpdates();

    module.stopLocationUpdates();

    assertTrue(gps.getLocationUpdateListeners().isEmpty());
    ContentValues marker = TestApp.rows().get(0);
    // The live-mode marker differs from StopService's: mobileNo is LastTripLocation and Speed is
    // 1000.
    assertEquals("LastTripLocation", marker.getAsString("mobileNo"));
    assertEquals("1000", marker.getAsString("Speed"));
    assertEquals("1", marker.getAsString("IsLastPoint"));
  }

  @Test
  public void getCountByMachineIdCountsRowsOfTrip() {
    runForegService("true");
    TestApp.fix("gps", 35.7, 51.4, 5f);
    TestApp.fix("gps", 35.8, 51.5, 5f);
    Promise promise = mock(Promise.class);

    module.getCountByMachineId(42, promise);
    module.getCountByMachineId(7, promise);

    // The count matches on TripId: 42 is the trip id of both stored rows and gives 2, while 7 is
    // only their MachineId and gives 0.
    verify(promise).resolve(2);
    verify(promise).resolve(0);
  }

  @Test
  public void getCountByMachineIdRejectsWithoutTable() {
    Promise promise = mock(Promise.class);

    module.getCountByMachineId(42, promise);

    // Before any service has run, the count rejects with DB_ERROR and "Failed to get count".
    verify(promise).reject(eq("DB_ERROR"), eq("Failed to get count"), any(Exception.class));
  }
}
