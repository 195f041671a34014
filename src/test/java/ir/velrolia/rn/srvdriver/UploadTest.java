/*
 * Tests the upload side against a local MockWebServer. Rows are inserted straight into table
 * GPSLocation, SenderService or SendStoredGPSInfoToServer posts them, and each row stays or goes
 * by the server's answer. Accepted rows are deleted, so the tests read the Lat values left in the
 * table; replyDelay slows every reply to probe overlapping sends.
 */
package ir.velrolia.rn.srvdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The GIS server is a MockWebServer on 127.0.0.1 that takes every point but those at Lat 2 and 3,
 * replying after replyDelay ms.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final MockWebServer server = new MockWebServer();
  private GPSInfoModule module;
  private ServiceController<SenderService> sender;
  /**
   * Volatile because the dispatcher reads it on MockWebServer's threads while the tests set it on
   * the test thread.
   */
  private volatile long replyDelay;

  @Before
  public void startServer() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String lat = point(request).get("Lat").getAsString();
        // Lat 3 gets HTTP 500 and Lat 2 gets a 200 body with errorCode 9; every other point gets
        // errorCode 0, and only those rows are expected to be deleted.
        return (lat.equals("3") ? new MockResponse().setResponseCode(500)
            : new MockResponse().setBody("{\"id\":\"1\",\"errorCode\":\"" + (lat.equals("2") ? "9" : "0") + "\"}"))
            .setHeadersDelay(replyDelay, TimeUnit.MILLISECONDS);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    module = new TestApp().gpsInfo();
    module.setApiUrl(server.url("/").toString());
  }

  @After
  public void stopServer() throws Exception {
    if (sender != null) {
      sender.destroy();
    }
    server.shutdown();
  }

  private static JsonObject point(RecordedRequest request) {
    JsonObject body = new JsonParser().parse(request.getBody().clone().readUtf8()).getAsJsonObject();
    // Every post sends Id 0 in the outer object; the point itself is a JSON string under GPSInfo,
    // parsed a second time here.
    assertEquals(0, body.get("Id").getAsInt());
    return new JsonParser().parse(body.get("GPSInfo").getAsString()).getAsJsonObject();
  }

  private static void insert(int lat, int isLastPoint) {
    ContentValues row = new ContentValues();
    row.put("Lat", String.valueOf(lat));
    row.put("Lng", "51.4");
    row.put("Tarikh", "2026-12-15T10:00:00");
    row.put("MachineId", 7);
    row.put("TripId", 42);
    row.put("Speed", 12);
    row.put("IsLastPoint", isLastPoint);
    row.put("mobileNo", "0912");
    GPSInfoModule.dbHelper.getWritableDatabase().insert(GPSLocationTableDbHelper.TABLE_NAME, null, row);
  }

  /** The Lat of each row left, once the rows that the server took are deleted. */
  private static List<String> latsLeftAfterDeletes(int left) throws InterruptedException {
    // Polls up to 100 times every 50 ms, five seconds in all, until at most left rows remain, then
    // reports what is there even if deletes are still pending.
    for (int i = 0; i < 100 && TestApp.rows().size() > left; i++) {
      Thread.sleep(50);
    }
    List<String> lats = new ArrayList<>();
    for (ContentValues row : TestApp.rows()) {
      lats.add(row.getAsString("Lat"));
    }
    return lats;
  }

  private void startSenderService() {
    module.RunService(7, 42, "0912", "true");
    shadowOf(app).getNextStartedService();
    Intent intent = shadowOf(app).getNextStartedService();
    sender = Robolectric.buildService(SenderService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void senderServicePostsRowsAndDeletesAcceptedOnes() throws Exception {
    insert(1, 0);
    insert(2, 0);
    insert(3, 0);

    startSenderService();
    // With no intent the URL cannot be read again, yet the three posts below must still reach the
    // server.
    sender.get().onStartCommand(null, 0, 2); // a sticky restart keeps the server

    JsonObject point = null;
    for (int i = 0; i < 3; i++) {
      RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
      assertEquals("/GIS/GPSLocationDetail/Teltonika_Save", request.getPath());
      assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
      JsonObject sent = point(request);
      // Requests may arrive in any order, so the Lat 1 point is picked out of the three.
      point = sent.get("Lat").getAsString().equals("1") ? sent : point;
    }
    assertEquals("51.4", point.get("Lng").getAsString());
    assertEquals("2026-12-15T10:00:00", point.get("Datetime").getAsString());
    assertEquals(7, point.get("MachineId").getAsInt());
    assertEquals(42, point.get("TripId").getAsInt());
    assertEquals(12, point.get("Speed").getAsInt());
    assertEquals("0912", point.get("mobileNo").getAsString());
    // Lat 1 was accepted and deleted, while 2 and 3 were refused and stay.
    assertEquals(List.of("2", "3"), latsLeftAfterDeletes(2));

    sender.destroy();
    sender = null;
    int sent = server.getRequestCount();
    Thread.sleep(6000);
    // Six seconds after destroy the request count must not have grown, so the service stops
    // sending once destroyed.
    assertEquals(sent, server.getRequestCount());
  }

  /** Six rows at three seconds a reply, five at a time: the last reply comes after the next tick. */
  @Test
  public void senderServiceWaitsForSlowReplies() throws Exception {
    replyDelay = 3000;
    for (int lat = 4; lat <= 9; lat++) {
      insert(lat, 0);
    }

    startSenderService();
    // 7.5 seconds covers the slow replies; all six rows, Lat 4 to 9, are accepted, so nothing is
    // left.
    Thread.sleep(7500);

    assertEquals(6, server.getRequestCount());
    assertEquals(List.of(), latsLeftAfterDeletes(0));
  }

  @Test
  public void sendStoredPostsTenOldestRowsOnce() throws Exception {
    replyDelay = 500;
    // Lat 0 is the oldest row and the only one with IsLastPoint 1, the flag the assertion below
    // expects to be carried through.
    insert(0, 1);
    for (int lat = 1; lat <= 10; lat++) {
      insert(lat, 0);
    }

    module.SendStoredGPSInfoToServer();
    // The second call comes while the first batch's replies are still 500 ms away, and must not
    // post any row again.
    module.SendStoredGPSInfoToServer();

    for (int i = 0; i < 10; i++) {
      JsonObject point = point(server.takeRequest(5, TimeUnit.SECONDS));
      assertEquals(point.get("Lat").getAsString().equals("0") ? 1 : 0, point.get("IsLastPoint").getAsInt());
    }
    // Exactly ten requests arrive: the ten oldest rows, Lat 0 to 9, each once, and nothing for Lat
    // 10.
    assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    // Left are the two refused rows and Lat 10, which was not in the batch of ten.
    assertEquals(List.of("2", "3", "10"), latsLeftAfterDeletes(3));
    module.SendStoredGPSInfoToServer();
    // A third call posts what remains; Lat 10 is accepted and deleted, while 2 and 3 stay.
    assertEquals(List.of("2", "3"), latsLeftAfterDeletes(2));
  }
}
