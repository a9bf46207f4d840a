/*
 * Declares the Room database with image and video DAOs and hands out one lazily built instance per
 * process. A lock ensures that concurrent first calls build it only once.
 */
package com.obralix.recorder.data.local.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class MyDatabase extends RoomDatabase {
    private static MyDatabase instance;

    private static final Object lock = new Object();

    // Migration from version 1 to 2; built but never registered with the builder
    static {
        new androidx.room.migration.Migration(1, 2) {
            @Override
            public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE image_table(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50)," +
                                   "path VARCHAR(255)," +
                                   "timeCreate NUMERIC," +
                                   "size  NUMERIC," +
                                   "video_id INTEGER," +
                                   "type TINYINT)");
            }
        };
    }

    public static  MyDatabase getInstance(Context context)   {
        // The lock is taken on every call, including after the instance exists.
        synchronized (lock) {
            if (instance == null) {
                // Uses the application context, so the singleton never holds the caller's activity
                // or service.
                RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), MyDatabase.class, "RecoderScreen.db");
                // Lets the blocking DAO writes run on the main thread without Room throwing.
                builder.allowMainThreadQueries();
                instance = (MyDatabase) builder.build();
            }
        }
        return instance;
    }

    public abstract ImageDao imageDao();

    public abstract VideoDao videoDao();
}
