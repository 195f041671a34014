/*
 * Runs a foreground service that stores device location fixes as rows in the GPSLocation table,
 * using the database from GPSInfoModule.dbHelper. onCreate creates the notification channel and
 * registers one listener for each of the fused, network and gps providers, all with a 5000 ms
 * interval and no minimum distance. onStartCommand copies the machine, trip and mobile number
 * extras into static fields and promotes the service with a notification. Each listener writes a
 * row using whatever static values the latest start set, and two static helpers write marker rows
 * with those same values. onDestroy unregisters the listeners.
 */
package ir.velrolia.rn.srvdriver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ForegService extends Service {
    private static final String CHANNEL_ID = "5";
    private static final float LOCATION_DISTANCE = 0.0f;
    private static final int LOCATION_INTERVAL = 5000;
    /**
     * These are static so the nested listener and the static insert methods can read them without
     * a service reference. They keep the values from the most recent start until another start
     * replaces them.
     */
    private static int MachineId;
    private static final String TAG = "ForegService = ";
    private static int TripId = 0;
    private static String mobileNo = "";
    private LocationManager mLocationManager = null;
    /**
     * The order gps, network, fused matters because initializeLocationManager picks listeners by
     * index 2, 1 and 0.
     */
    LocationListener[] mLocationListeners = {new LocationListener("gps"), new LocationListener("network"), new LocationListener("fused")};

    @Override // android.app.Service
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind, so the service runs only through start
        // requests.
        return null;
    }

    private void startForeground() {
        int fgtype;
        // Any failure while building the notification or promoting the service is ignored, and
        // onStartCommand still returns START_STICKY.
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Tapping the notification opens MainActivity. The intent is immutable, so the system
            // cannot fill in extras.
            PendingIntent appIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // Posts to channel "25", the one createNotificationChannel registers. The icon is
            // looked up by name at runtime, and getIdentifier gives 0 if no drawable has that
            // name.
            Notification notification = new NotificationCompat.Builder(this, "25").setSmallIcon(getResources().getIdentifier("ic_launcher", "drawable", getPackageName())).setContentTitle("\u0631\u0627\u0646\u0646\u062f\u06af\u0627\u0646 \u0633\u0627\u062a\u0631\u06cc\u067e").setContentText("\u0633\u0627\u062a\u0631\u06cc\u067e \u062f\u0631 \u062d\u0627\u0644 \u0631\u062f\u06cc\u0627\u0628\u06cc ...").setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(appIntent).build();
            // For example, on API 29 fgtype is 0, so the three-argument startForeground below runs
            // without the location type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fgtype = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            } else {
                fgtype = 0;
            }
            // Below API 29 the form without a service type promotes the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Id 100 names the ongoing notification, so repeated starts replace it instead of
                // adding another.
                startForeground(100, notification, fgtype);
            } else {
                startForeground(100, notification);
            }
        } catch (Exception e) {
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Missing extras fall back to 0 for both ids. mobileNo becomes null when absent, and every
        // later GPS row stores that value. A sticky restart passes no intent and keeps the values.
        if (intent != null) {
            MachineId = intent.getIntExtra("MachineId", 0);
            TripId = intent.getIntExtra("TripId", 0);
            mobileNo = intent.getStringExtra("mobileNo");
            // The request runs only when the extra equals "false", ignoring case. A missing extra
            // is null and never matches.
            if ("false".equalsIgnoreCase(intent.getStringExtra("Requested_battery_opt"))) {
                RequestIgnoreBatteryOptimizations();
            }
        }
        // Runs on every start command, including sticky restarts with a null intent.
        startForeground();
        // The system may recreate the service after it is killed.
        return START_STICKY;
    }

    @Override // android.app.Service
    public void onCreate() {
        createNotificationChannel();
        // Listeners are registered once per service instance here, not on each start command, so
        // repeated starts do not register them twice.
        initializeLocationManager();
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            for (LocationListener listener : mLocationListeners) {
                try {
                    // Each removal is wrapped on its own, so one failure does not leave the
                    // remaining listeners registered.
                    mLocationManager.removeUpdates(listener);
                } catch (Exception e) {
                }
            }
        }
    }

    public void RequestIgnoreBatteryOptimizations() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The system asks the user whether to exempt this package from battery optimizations.
        intent.setData(Uri.parse("package:ir.velrolia.rn.srvdriver"));
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Writes a marker row with zero coordinates, IsLastPoint 1, an empty mobileNo and speed 0. It
     * needs GPSInfoModule.dbHelper to be set before it is called.
     */
    public static void InsertLastLocation() {
        SQLiteDatabase mDataBase = GPSInfoModule.dbHelper.getWritableDatabase();
        // The format gives local time with a literal T and no zone offset. Locale.ENGLISH keeps
        // the digits ASCII.
        String Tarikh = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
        ContentValues contentValues = new ContentValues();
        contentValues.put("Lat", "0");
        contentValues.put("Lng", "0");
        contentValues.put("Tarikh", Tarikh);
        contentValues.put("MachineId", MachineId);
        contentValues.put("TripId", TripId);
        contentValues.put("IsLastPoint", 1);
        contentValues.put("mobileNo", "");
        contentValues.put("Speed", 0);
        mDataBase.insert("GPSLocation", null, contentValues);
    }

    /**
     * Differs from InsertLastLocation only by mobileNo "LastTripLocation" and Speed 1000, which
     * lets readers tell the two marker rows apart.
     */
    public static void InsertLastTripLocation() {
        SQLiteDatabase mDataBase = GPSInfoModule.dbHelper.getWritableDatabase();
        String Tarikh = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
        ContentValues contentValues = new ContentValues();
        contentValues.put("Lat", "0");
        contentValues.put("Lng", "0");
        contentValues.put("Tarikh", Tarikh);
        contentValues.put("MachineId", MachineId);
        contentValues.put("TripId", TripId);
        contentValues.put("IsLastPoint", 1);
        contentValues.put("mobileNo", "LastTripLocation");
        contentValues.put("Speed", 1000);
        mDataBase.insert("GPSLocation", null, contentValues);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground posts to it, which is why onCreate
            // creates it first.
            NotificationChannel channel = new NotificationChannel("25", "channelName", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Description");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each provider is requested on its own. A provider the device lacks throws
     * IllegalArgumentException and missing permission throws SecurityException; both are ignored
     * so the other providers still register.
     */
    private void initializeLocationManager() {
        if (this.mLocationManager == null) {
            this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // With distance 0, updates are limited only by time, to about one every 5000 ms per
            // provider. That allows up to three rows per interval when all providers report
            // accurate fixes.
            this.mLocationManager.requestLocationUpdates("fused", LOCATION_INTERVAL, LOCATION_DISTANCE, this.mLocationListeners[2]);
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
        try {
            this.mLocationManager.requestLocationUpdates("network", LOCATION_INTERVAL, LOCATION_DISTANCE, this.mLocationListeners[1]);
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
        try {
            this.mLocationManager.requestLocationUpdates("gps", LOCATION_INTERVAL, LOCATION_DISTANCE, this.mLocationListeners[0]);
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        }
    }

    /**
     * One instance exists per provider, and all of them write to the same table.
     */
    private static class LocationListener implements android.location.LocationListener {
        Location mLastLocation;

        public LocationListener(String provider) {
            this.mLastLocation = new Location(provider);
        }

        @Override // android.location.LocationListener
        public void onLocationChanged(Location location) {
            // only store fixes more accurate than 20 metres
            if (location.getAccuracy() < 20.0f) {
                SQLiteDatabase mDataBase = GPSInfoModule.dbHelper.getWritableDatabase();
                // The timestamp is taken when the callback runs, not from the fix's own time.
                String Tarikh = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
                ContentValues contentValues = new ContentValues();
                // Coordinates are stored as decimal strings, while speed is stored as a number.
                // IsLastPoint is not put here, unlike in the marker rows.
                contentValues.put("Lat", String.valueOf(location.getLatitude()));
                contentValues.put("Lng", String.valueOf(location.getLongitude()));
                contentValues.put("Tarikh", Tarikh);
                contentValues.put("MachineId", ForegService.MachineId);
                contentValues.put("TripId", ForegService.TripId);
                contentValues.put("mobileNo", ForegService.mobileNo);
                // Speed is in metres per second, and it is 0.0 when the fix has none.
                contentValues.put("Speed", location.getSpeed());
                mDataBase.insert("GPSLocation", null, contentValues);
            }
        }

        @Override // android.location.LocationListener
        public void onProviderDisabled(String provider) {
        }

        @Override // android.location.LocationListener
        public void onProviderEnabled(String provider) {
        }

        @Override // android.location.LocationListener
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
