/*
 * React Native native module, found by JavaScript as GPSInfo, that streams device location fixes
 * to JS as events, starts and stops the two tracking services, counts stored rows and uploads
 * buffered rows from the GPSLocation table. The location listeners filter fixes and push them out
 * through sendEvent. RunService creates the static dbHelper that SenderService also reads, so it
 * must run before that service's first pass. SendStoredGPSInfoToServer reads up to ten of the
 * oldest rows and posts each one separately. It deletes a row only when the server answers with
 * errorCode "0", and inSync blocks a new pass until every reply of the current one has arrived.
 */
package ir.velrolia.rn.srvdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class GPSInfoModule extends ReactContextBaseJavaModule {
    /**
     * Shared with SenderService, which opens the database through this field; RunService and
     * SendStoredGPSInfoToServer each replace it with a new helper.
     */
    public static GPSLocationTableDbHelper dbHelper ;
    /**
     * Assigned in the constructor and used by startLocationUpdates and sendEvent.
     */
    public static ReactApplicationContext reactContext;
    private LocationManager locationManager;
    private LocationListener GPSLocationListener;
    private LocationListener FusedLocationListener;
    private static final int LOCATION_INTERVAL = 1000; // مدت زمان بروزرسانی موقعیت بر حسب میلی‌ثانیه
    /**
     * Retrofit base URL; RunService hands the current value to SenderService, so setApiUrl must be
     * called before RunService for the service to see a new value. Retrofit rejects a base URL
     * that does not end with a slash.
     */
    private static String apiUrl = "http://192.168.1.2/";
    /**
     * True while an upload pass still has replies outstanding; cleared once the pass's pending
     * count reaches zero.
     */
    public Boolean inSync = false;

    public GPSInfoModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void setApiUrl(String url) {
        apiUrl = url;
    }

    /**
     * Registers two listeners with identical handling, one on the fused provider and one on GPS,
     * each only if that provider is enabled at this moment; a provider switched on later is not
     * used until this is called again. Updates come at most every LOCATION_INTERVAL ms and after
     * at least 1 m of movement.
     */
    @ReactMethod
    public void startLocationUpdates() {
        locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            sendEvent("GPS_ERROR", "Location Manager not available");
            return;
        }

        FusedLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Drops fixes whose accuracy radius is 20 m or more; a fix at 15 m is emitted, one
                // at 25 m is skipped silently. A fix without a bearing is sent with Bearing 0.
                if (location != null  &&  location.getAccuracy() < 20) {
                    float lBearing = 0;
                    if (location.hasBearing()){
                        lBearing = location.getBearing();
                    }
                     WritableMap params = Arguments.createMap();
                     params.putString("latitude", String.valueOf(location.getLatitude()));
                     params.putString("longitude", String.valueOf(location.getLongitude()));
                     params.putString("Bearing", String.valueOf(lBearing));
                     params.putString("speed", String.valueOf(location.getSpeed()));
                     // sendEvent only takes a String, so JS receives the map's string form rather
                     // than an object.
                     sendEvent("GPS_LOCATION", String.valueOf(params));
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            // These callbacks only fire for the provider this listener was registered on.
            @Override public void onProviderEnabled(String provider) {
                sendEvent("GPS_STATUS", "GPS Enabled");
            }
            @Override public void onProviderDisabled(String provider) {
                sendEvent("GPS_STATUS", "GPS Disabled");
            }
         };

        GPSLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null  &&  location.getAccuracy() < 20) {
                    float lBearing = 0;
                    if (location.hasBearing()){
                        lBearing = location.getBearing();
                    }
                    WritableMap params = Arguments.createMap();
                    params.putString("latitude", String.valueOf(location.getLatitude()));
                    params.putString("longitude", String.valueOf(location.getLongitude()));
                    params.putString("Bearing", String.valueOf(lBearing));
                    params.putString("speed", String.valueOf(location.getSpeed()));
                    sendEvent("GPS_LOCATION", String.valueOf(params));
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {
                sendEvent("GPS_STATUS", "GPS Enabled");
            }
            @Override public void onProviderDisabled(String provider) {
                sendEvent("GPS_STATUS", "GPS Disabled");
            }
        };

        try {
            // Both providers can be active at once, so JS may get two GPS_LOCATION events for
            // nearly the same moment.
            if (locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, LOCATION_INTERVAL, 1, FusedLocationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 1, GPSLocationListener);
            }
        } catch (SecurityException e) {
            // Location permission not granted; updates are not started
        }
    }

    /**
     * Removes whichever listeners exist and then calls ForegService.InsertLastTripLocation;
     * nothing at all happens if startLocationUpdates never obtained a LocationManager.
     */
    @ReactMethod
    public void stopLocationUpdates() {
        if (locationManager != null) {
            if (FusedLocationListener != null) {
                 locationManager.removeUpdates(FusedLocationListener);
            }
            if (GPSLocationListener != null) {
                 locationManager.removeUpdates(GPSLocationListener);
            }
            ForegService.InsertLastTripLocation();
        }
    }

    /**
     * Emits on the global device event emitter, so every JS subscriber to eventName receives the
     * payload.
     */
    private void sendEvent(String eventName, String params) {
        reactContext
                .getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
    /**
     * Creates the shared dbHelper before starting ForegService with the trip extras and
     * SenderService with the current apiUrl. On API 26 and later both start as foreground services
     * and must call startForeground soon after starting, which SenderService does in
     * onStartCommand.
     */
    @ReactMethod
    public void RunService(int pMachineId,int pTripId,String pMobileNo,String pRequested_battery_opt) {
        Context context = getReactApplicationContext();
        dbHelper = new GPSLocationTableDbHelper(context);

        Intent serviceIntent = new Intent(context, ForegService.class);
        serviceIntent.putExtra("MachineId",pMachineId);
        serviceIntent.putExtra("TripId",pTripId);
        serviceIntent.putExtra("mobileNo",pMobileNo);
        serviceIntent.putExtra("Requested_battery_opt",pRequested_battery_opt);


        Intent serviceIntent2 = new Intent(context, SenderService.class);
        serviceIntent2.putExtra("apiUrl",apiUrl);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
            context.startForegroundService(serviceIntent2);
        } else {
            context.startService(serviceIntent);
            context.startService(serviceIntent2);
        }

    }

    /**
     * Sends both stop requests first, then calls ForegService.InsertLastLocation.
     */
    @ReactMethod
    public void StopService() {
        Context context = getReactApplicationContext();
        Intent stopIntent = new Intent(context, ForegService.class);
        context.stopService(stopIntent);
        Intent stopIntent2 = new Intent(context, SenderService.class);
        context.stopService(stopIntent2);
        ForegService.InsertLastLocation();
    }

    /**
     * Resolves with the number of GPSLocation rows whose TripId equals the argument. COUNT(*)
     * always yields one row, so the result is 0 only when nothing matches. The file is opened
     * directly, not through the helper, so if the table was never created the query throws and the
     * promise is rejected with DB_ERROR.
     */
    @ReactMethod
    public void getCountByMachineId(int machineId, Promise promise) {
        try {
            Context context = getReactApplicationContext();
            SQLiteDatabase db = context.openOrCreateDatabase(
                    "FeedReader.db",
                    Context.MODE_PRIVATE,
                    null
            );

            String query = "SELECT COUNT(*) AS Tedad FROM GPSLocation WHERE TripId = ?";
            String[] selectionArgs = new String[]{String.valueOf(machineId)};

            Cursor cursor = db.rawQuery(query, selectionArgs);

            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("Tedad"));
            }

            cursor.close();
            db.close();

            promise.resolve(count);
        } catch (Exception e) {
            promise.reject("DB_ERROR", "Failed to get count", e);
        }
    }

    /**
     * A call made while a pass is still in flight returns without doing anything.
     */
    @ReactMethod
    public void SendStoredGPSInfoToServer() {
        if (inSync == false){
            inSync = true;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS).build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(apiUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build();
            ApiService apiService = retrofit.create(ApiService.class);

            String[] projection = { "_ID", "Lat", "Lng", "Tarikh", "MachineId","TripId","Speed","IsLastPoint","mobileNo" };

            Context context = getReactApplicationContext();
            dbHelper = new GPSLocationTableDbHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The LIMIT is appended to the ORDER BY text, so a pass reads at most the ten oldest
            // rows by _ID.
            String sortOrder =  "_ID ASC LIMIT 10";

            Cursor cursor = db.query(
                    GPSLocationTableDbHelper.TABLE_NAME,   // The table to query
                    projection,                            // The array of columns to return (pass null to get all)
                    null,                                  // The columns for the WHERE clause
                    null,                                  // The values for the WHERE clause
                    null,                                  // Don't group the rows
                    null,                                  // Don't filter by row groups
                    sortOrder                              // The sort order
            );
            // The pass ends when the last reply of its rows has come back.
            AtomicInteger pending = new AtomicInteger(cursor.getCount());
            // Each row gets its own POST. Requests are enqueued without waiting, so all of a
            // pass's requests can be in flight together.
            while(cursor.moveToNext()) {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_ID"));
                String Lat = cursor.getString(cursor.getColumnIndexOrThrow("Lat"));
                String Lng = cursor.getString(cursor.getColumnIndexOrThrow("Lng"));
                String GPSDateTime = cursor.getString(cursor.getColumnIndexOrThrow("Tarikh"));
                int MachineId= cursor.getInt(cursor.getColumnIndexOrThrow("MachineId"));
                int TripId = cursor.getInt(cursor.getColumnIndexOrThrow("TripId"));
                int Speed = cursor.getInt(cursor.getColumnIndexOrThrow("Speed"));
                int IsLastPoint = cursor.getInt(cursor.getColumnIndexOrThrow("IsLastPoint"));
                String mobileNo = cursor.getString(cursor.getColumnIndexOrThrow("mobileNo"));

                GPSInfo gpsInfo = new GPSInfo();
                // Only Datetime, position, Speed, the ids, IsLastPoint and mobileNo come from the
                // row; Id, IMEI, Altitude, Angle, Satellites and Sended are the same for every
                // row.
                gpsInfo.Id = 1;
                gpsInfo.IMEI = "0000000";
                gpsInfo.Datetime = GPSDateTime;
                gpsInfo.Lng = Lng;
                gpsInfo.Lat = Lat;
                gpsInfo.Speed = Speed;
                gpsInfo.Altitude = -1;
                gpsInfo.Angle = -1;
                gpsInfo.Satellites = -1;
                gpsInfo.MachineId = MachineId;
                gpsInfo.TripId = TripId;
                gpsInfo.IsLastPoint = IsLastPoint;
                gpsInfo.mobileNo = mobileNo;
                gpsInfo.Sended = false;

                Gson gson = new Gson();
                // Gson uses GPSInfo's field names as the JSON keys, so renaming a field changes
                // what the server receives.
                String json = gson.toJson(gpsInfo);

                GPSModel model = new GPSModel();
                // The row travels as a JSON string inside GPSModel, so the body is JSON that
                // carries a second, string-encoded JSON document; GPSModel.Id stays 0.
                model.GPSInfo = json;

                Call<myResponse> call = apiService.createPost(model);
                call.enqueue(new retrofit2.Callback<myResponse>() {
                    @Override
                    public void onResponse(Call<myResponse> call, Response<myResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Any other code, an HTTP error or a failure leaves the row in the
                            // table, and because it stays among the oldest it is sent again on the
                            // next pass.
                            if (response.body().errorCode.equals("0") == true) {
                                String selection = "_ID = ?";
                                String[] selectionArgs = { String.valueOf(itemId) };

                                try{
                                    // Only the cursor was closed after the loop, so db is still
                                    // usable inside this callback.
                                    int deletedRows = db.delete(
                                            GPSLocationTableDbHelper.TABLE_NAME,
                                            selection,
                                            selectionArgs
                                    );
                                }catch (Exception ex){

                                }
                            }
                        }
                        // Each reply, good or bad, counts down once; with 10 rows pending starts
                        // at 10, and the tenth reply to arrive clears inSync.
                        if (pending.decrementAndGet() == 0) {
                            inSync = false;
                        }
                    }

                    @Override
                    public void onFailure(Call<myResponse> call, Throwable t) {
                        if (pending.decrementAndGet() == 0) {
                            inSync = false;
                        }
                    }
                });

            }
            cursor.close();
            // With an empty table no callback is ever enqueued, so this check is what clears
            // inSync; when requests were sent, the callbacks clear it instead.
            if (pending.get() == 0) {
                inSync = false;
            }
        }
    }

    /**
     * Request body for createPost, serialized by the Gson converter.
     */
    public class GPSModel {
        String GPSInfo;
        int Id;
    }

    /**
     * Filled by Gson by field name; only errorCode is read.
     */
    public class myResponse {
        private String id;
        private String errorCode;
        private String token;
        private String errorMessage;
        private String outputJson;
    }


    /**
     * Retrofit builds the client from this interface and resolves the relative path against
     * apiUrl.
     */
    public interface ApiService {
        @Headers("Content-Type: application/json")
        @POST("GIS/GPSLocationDetail/Teltonika_Save")
        Call<myResponse> createPost(@Body GPSModel body);
    }

    /**
     * JavaScript looks the module up in NativeModules under this name.
     */
    @Override
    public String getName() {
        return "GPSInfo";
    }

    /**
     * Payload for one stored row; its field names become the JSON keys sent to the server.
     */
    public class GPSInfo{
        int Id;
        String IMEI;
        String Datetime;
        String Lng;
        String Lat;
        int Speed;
        int Altitude;
        int Satellites ;
        int Angle ;
        int MachineId;
        int TripId;
        int IsLastPoint;
        String mobileNo;
        Boolean Sended;
    }

    public void RequestIgnoreBatteryOptimizations() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package name is written out in full, so it must match the application id or the
        // prompt targets a different package.
        intent.setData(Uri.parse("package:" + "ir.velrolia.rn.srvdriver"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Use Activity instead of getReactApplicationContext()
        Activity currentActivity = getCurrentActivity();

        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        }
    }


}
