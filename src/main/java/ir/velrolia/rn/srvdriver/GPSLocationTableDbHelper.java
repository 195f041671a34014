/*
 * Creates and opens the FeedReader.db SQLite file holding the GPSLocation table, where location
 * rows wait until an upload pass deletes the ones the server accepts. SQLiteOpenHelper calls
 * onCreate only the first time the file is opened.
 */
package ir.velrolia.rn.srvdriver;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

 public class GPSLocationTableDbHelper extends SQLiteOpenHelper {

 public static final String TABLE_NAME = "GPSLocation";

 /**
  * _ID is AUTOINCREMENT, so ids are never reused and ascending _ID is insertion order, which the
  * uploads use to send the oldest rows first. Lat, Lng and Tarikh are stored as text and read back
  * as strings.
  */
 private static final String CreateGPSLocationTable =
         "CREATE TABLE GPSLocation (" +
                 "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                 "Lat TEXT," +
                 "Lng TEXT," +
                 "Tarikh TEXT," +
                 "MachineId INTEGER," +
                 "TripId INTEGER," +
                 "Speed INTEGER," +
                 "IsLastPoint INTEGER," +
                 "mobileNo TEXT)";

 private static final String SQL_DELETE_ENTRIES =
         "DROP TABLE IF EXISTS GPSLocation";


 // If you change the database schema, you must increment the database version.
 public static final int DATABASE_VERSION = 1;
 public static final String DATABASE_NAME = "FeedReader.db";

 public GPSLocationTableDbHelper(Context context) {
  super(context, DATABASE_NAME, null, DATABASE_VERSION);
 }
 @Override
 public void onCreate(SQLiteDatabase db) {
  db.execSQL(CreateGPSLocationTable);
 }
 @Override
 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 }
}
