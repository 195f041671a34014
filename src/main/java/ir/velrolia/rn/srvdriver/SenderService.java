/*
 * Foreground service that every five seconds, on a Timer thread, uploads up to ten of the oldest
 * GPSLocation rows and deletes each row the server accepts. onStartCommand shows the notification,
 * takes the base URL from the start intent and schedules the repeating task; onDestroy cancels the
 * timer. It reads the database through GPSInfoModule.dbHelper, so that field must be set before
 * the first pass, as RunService does. The inSync flag and a countdown of outstanding replies keep
 * passes from overlapping.
 */
package ir.velrolia.rn.srvdriver;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;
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

public class SenderService extends Service {
    /**
     * Static, so a URL delivered by one start intent stays for later instances; every start that
     * arrives with an intent replaces it with that intent's apiUrl extra.
     */
    private static String apiUrl = "http://192.168.1.2/";

    /**
     * One timer per service instance; after onDestroy cancels it, it cannot schedule again, and a
     * recreated service gets a new Timer from this initializer.
     */
    Timer timer = new Timer();
    /**
     * True from the start of a pass until every reply of that pass has arrived; timer runs that
     * find it true skip their turn.
     */
    Boolean inSync = false;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Runs first because a service launched with startForegroundService must enter the
        // foreground promptly.
        startForeground();
        // A null intent, as on a sticky restart, keeps the previous apiUrl.
        if (intent != null) {
            apiUrl = intent.getStringExtra("apiUrl");
        }
        SendingTask task = new SendingTask();
        // First run at once, then every 5000 ms with fixed delay, so a slow run pushes the next
        // one back.
        timer.schedule(task,0,5000);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent when no start is pending.
        return START_STICKY;
    }

    private void startForeground() {
        try{
            String mChannelId ="25";

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
            // intents on API 31 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // The small icon is looked up by name at runtime; getIdentifier returns 0 when no
            // drawable has that name.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, mChannelId)
                    .setSmallIcon(getResources().getIdentifier("ic_launcher", "drawable", getPackageName()))
                    .setContentTitle("رانندگان ساتریپ")
                    .setContentText("ساتریپ در حال ردیابی ...")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent);

            Notification notificationFinal = notification.build();

            // Data sync type from API 30; on API 29 the typed call below gets 0.
            int foregrdType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Every start uses id 100, so repeated starts update the same notification instead
                // of adding another.
                this.startForeground(100, notificationFinal, foregrdType);
            } else {
                this.startForeground(100, notificationFinal);
            }

        }catch(Exception ex)
        {
        }


    }

    /**
     * Same pass as GPSInfoModule.SendStoredGPSInfoToServer, except that the projection leaves out
     * IsLastPoint, so rows sent from here carry no IsLastPoint field. Requires
     * GPSInfoModule.dbHelper to be non-null.
     */
    private void SendLocationsToServer() {
        if (inSync == false) {
            inSync = true;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS).build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(apiUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build();
            ApiService apiService = retrofit.create(ApiService.class);

            String[] projection = {"_ID", "Lat", "Lng", "Tarikh", "MachineId", "TripId", "Speed","mobileNo"};

            SQLiteDatabase db = GPSInfoModule.dbHelper.getReadableDatabase();

            // The LIMIT rides on the ORDER BY text and caps a pass at the ten oldest rows.
            String sortOrder = "_ID ASC LIMIT 10";

            Cursor cursor = db.query(
                    GPSLocationTableDbHelper.TABLE_NAME,   // The table to query
                    projection,                            // The array of columns to return (pass null to get all)
                    null,                               // The columns for the WHERE clause
                    null,                              // The values for the WHERE clause
                    null,                                  // don't group the rows
                    null,                                  // don't filter by row groups
                    sortOrder                              // The sort order
            );
            // The pass ends when the last reply of its rows has come back.
            AtomicInteger pending = new AtomicInteger(cursor.getCount());
            while (cursor.moveToNext()) {
                long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_ID"));
                String Lat = cursor.getString(cursor.getColumnIndexOrThrow("Lat"));
                String Lng = cursor.getString(cursor.getColumnIndexOrThrow("Lng"));
                String GPSDateTime = cursor.getString(cursor.getColumnIndexOrThrow("Tarikh"));
                int MachineId = cursor.getInt(cursor.getColumnIndexOrThrow("MachineId"));
                int TripId = cursor.getInt(cursor.getColumnIndexOrThrow("TripId"));
                int Speed = cursor.getInt(cursor.getColumnIndexOrThrow("Speed"));
                String mobileNo = cursor.getString(cursor.getColumnIndexOrThrow("mobileNo"));

                GPSInfo gpsInfo = new GPSInfo();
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
                gpsInfo.mobileNo = mobileNo;
                gpsInfo.Sended = false;

                Gson gson = new Gson();
                String json = gson.toJson(gpsInfo);

                GPSModel model = new GPSModel();
                model.GPSInfo = json;

                Call<myResponse> call = apiService.createPost(model);
                call.enqueue(new retrofit2.Callback<myResponse>() {
                    @Override
                    public void onResponse(Call<myResponse> call, Response<myResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Only errorCode "0" deletes the row; any other code, an HTTP error or
                            // onFailure leaves it for a later pass.
                            if (response.body().errorCode.equals("0") == true) {
                                String selection = "_ID = ?";
                                String[] selectionArgs = {String.valueOf(itemId)};

                                try {
                                    int deletedRows = db.delete(
                                            GPSLocationTableDbHelper.TABLE_NAME,
                                            selection,
                                            selectionArgs
                                    );
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // Each reply counts down once; with 3 rows, the third reply to arrive,
                        // success or failure, clears inSync.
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
            // An empty table enqueues nothing, so this is the only place such a pass clears
            // inSync.
            if (pending.get() == 0) {
                inSync = false;
            }
        }
    }

    /**
     * Gson writes these field names as the JSON keys; unlike the module's payload, it has no
     * IsLastPoint.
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
        String mobileNo;
        Boolean Sended;
    }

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
     * The relative path is resolved against apiUrl.
     */
    public interface ApiService {
        @Headers("Content-Type: application/json")
        @POST("GIS/GPSLocationDetail/Teltonika_Save")
        Call<myResponse> createPost(@Body GPSModel body);
    }

    /**
     * Runs on the Timer's own background thread, not on the main thread.
     */
    class SendingTask extends TimerTask {
        @Override
        public void run() {
            SendLocationsToServer();
        }
    }

    /**
     * Cancelling stops future runs. A pass that is already running finishes, and its enqueued
     * requests can still reply after the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel(); //For Cancel Timer
        timer.purge(); //To remove the cancelled task
    }


}
