/*
 * Test harness shared by the Robolectric tests. An instance gives a ReactApplicationContext backed
 * by a mocked CatalystInstance and pulls native modules from the app's real packages onto that
 * context, so events the modules emit land on the mock emitter. Static helpers reset the
 * process-wide state, read back table GPSLocation and push fixes through Robolectric's
 * LocationManager.
 */
package ir.velrolia.rn.srvdriver;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Does the part of React Native's native half that cannot load on a JVM: a mocked CatalystInstance
 * whose RCTDeviceEventEmitter stands for JavaScript. Modules come from the app's own packages.
 */
final class TestApp {
  final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  /**
   * Each TestApp has its own emitter, so verify only sees events from modules built by that
   * instance.
   */
  final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);

  TestApp() {
    CatalystInstance catalyst = mock(CatalystInstance.class);
    // The context asks the instance for its queue threads while initializing, so each queue gets a
    // mock thread rather than null.
    ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
    when(queues.getUIQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(queues.getNativeModulesQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(queues.getJSQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
    // Any module that looks up RCTDeviceEventEmitter on this context gets the mock.
    when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
    context.initializeWithInstance(catalyst);
  }

  /** The "GPSInfo" module that the app's own package creates. */
  GPSInfoModule gpsInfo() {
    return (GPSInfoModule) module("GPSInfo");
  }

  /** The native module that the app's ReactNativeHost registers under the given name. */
  NativeModule module(String name) {
    // Only the host's package list is used; the modules are built fresh on this instance's
    // context, not the host's.
    ReactInstanceManager manager =
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    NativeModuleRegistryBuilder registry = new NativeModuleRegistryBuilder(context, manager);
    for (ReactPackage reactPackage : manager.getPackages()) {
      registry.processPackage(reactPackage);
    }
    return registry.build().getModule(name);
  }

  /** A new process: no module or helper from an earlier test yet, then the app's own start. */
  static void newProcess() {
    // Both statics are cleared first, so only onCreate below refills dbHelper, as on a real
    // process start.
    GPSInfoModule.dbHelper = null;
    GPSInfoModule.reactContext = null;
    RuntimeEnvironment.getApplication().onCreate();
  }

  /** Every row of table GPSLocation, oldest first, each column as text. */
  static List<ContentValues> rows() {
    List<ContentValues> rows = new ArrayList<>();
    // Reads go through the static helper, so MainApplication.onCreate or RunService must have set
    // it first.
    try (Cursor cursor = GPSInfoModule.dbHelper.getReadableDatabase()
        .query(GPSLocationTableDbHelper.TABLE_NAME, null, null, null, null, null, "_ID")) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }

  /** A fix from the provider, moving at 3.5 m/s, taken now. */
  static Location location(String provider, double lat, double lng, float accuracy) {
    Location location = new Location(provider);
    location.setLatitude(lat);
    location.setLongitude(lng);
    location.setAccuracy(accuracy);
    location.setSpeed(3.5f);
    location.setTime(System.currentTimeMillis());
    // The elapsed-realtime stamp follows Robolectric's clock, which the five-second idles in fix
    // advance.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  /**
   * Idles the main looper for five seconds before each fix, so consecutive fixes are five seconds
   * apart on the system clock; the single-Location fix below does not idle first.
   */
  static void fix(String provider, double lat, double lng, float accuracy) {
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    fix(location(provider, lat, lng, accuracy));
  }

  /** Sends the fix through Robolectric's LocationManager to the listeners of its provider. */
  static void fix(Location location) {
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    // simulateLocation hands the fix to listeners registered for its provider, and idling runs the
    // callbacks they posted to the main looper before the test reads results.
    shadowOf(manager).simulateLocation(location);
    ShadowLooper.idleMainLooper();
  }
}
