/*
 * Walks through one short recorded trip end to end under Robolectric, printing each stage. It
 * starts MainActivity, fetches the GPSInfo module, and runs both services from the intents
 * RunService started. It then feeds four fixes, waits for the uploader to empty the table, and
 * stops. Nothing is asserted; the outcome is read from the printed row counts.
 */
package ir.velrolia.rn.srvdriver;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start: launches the app under Robolectric and does the JavaScript caller's part of a
 * short trip against the GIS server at -DapiUrl (default http://127.0.0.1:8085/, see stubs/).
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  private static void printCount(GPSInfoModule gps, String when) {
    // PromiseImpl passes the resolved value as the first element of its argument array; only the
    // resolve callback is given.
    gps.getCountByMachineId(42, new PromiseImpl(count -> System.out.println(when + ": " + count[0] + " rows of trip 42"), null));
  }

  @Test
  public void trip() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println(app.getClass().getSimpleName() + " started; MainActivity resumed: "
        + activity.getLifecycle().getCurrentState() + ", showing a ReactRootView for \"" + root.getJSModuleName() + "\"");

    GPSInfoModule gps = new TestApp().gpsInfo();
    gps.setApiUrl(System.getProperty("apiUrl", "http://127.0.0.1:8085/"));
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // RunService starts ForegService and then SenderService, so the two getNextStartedService
    // calls below take them in that order.
    gps.RunService(7, 42, "09120000000", "true");
    ServiceController<ForegService> recorder = Robolectric.buildService(ForegService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    ServiceController<SenderService> sender = Robolectric.buildService(SenderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

    TestApp.fix("gps", 35.7001, 51.4001, 5f);
    TestApp.fix("gps", 35.7002, 51.4003, 8f);
    // Accuracy 45 is dropped, which is why three of the four fixes are counted.
    TestApp.fix("gps", 35.9, 51.9, 45f);
    TestApp.fix("gps", 35.7004, 51.4006, 4f);
    printCount(gps, "stored (3 accurate fixes of 4)");
    // Polls at most 150 times every 100 ms, 15 seconds in all, until the uploader has deleted
    // every row; if no server answers, it gives up and the next count shows what remains.
    for (int i = 0; i < 150 && !TestApp.rows().isEmpty(); i++) {
      Thread.sleep(100);
    }
    printCount(gps, "left after the server took them");

    gps.StopService();
    recorder.destroy();
    sender.destroy();
    // The count after stopping is the marker row that StopService writes for trip 42.
    printCount(gps, "after StopService (its last-location marker)");
  }
}
