package com.obralix.recorder.data.local.db;

import android.content.Context;

import d.q.e_2;
import d.q.f_2;

public abstract class MyDatabase extends f_2 {
    private static MyDatabase instance;

    private static final Object lock = new Object();

    // Migration from version 1 to 2; built but never registered with the builder
    static {
        new d.q.k.a(1, 2) {
            @Override
            public void a(d.r.a.b database) {
                database.b("CREATE TABLE image_table(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50)," +
                                   "path VARCHAR(255)," +
                                   "timeCreate NUMERIC," +
                                   "size  NUMERIC," +
                                   "video_id INTEGER," +
                                   "type TINYINT)");
            }
        };
    }

    /**
     * Builds one shared instance under lock on the first call. The application context is used so
     * that a passed Activity is not held. The name "RecoderScreen.db" is used as it stands;
     * changing it opens a different file.
     */
    public static  MyDatabase getInstance(Context context)   {
        synchronized (lock) {
            if (instance == null) {
                f_2.a builder = e_2.a(context.getApplicationContext(), MyDatabase.class, "RecoderScreen.db");
                builder.a();
                instance = (MyDatabase) builder.b();
            }
        }
        return instance;
    }

    public abstract ImageDao imageDao();

    public abstract VideoDao videoDao();
}
