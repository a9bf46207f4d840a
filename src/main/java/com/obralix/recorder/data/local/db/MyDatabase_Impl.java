package com.obralix.recorder.data.local.db;

import d.q.f_2;
import d.q.h_2;

import java.util.HashMap;
import java.util.HashSet;

public final class MyDatabase_Impl extends MyDatabase {
    private volatile VideoDao videoDaoField;

    private volatile ImageDao imageDaoField;

    @Override
    public ImageDao imageDao() {
      // The volatile field and the second check inside synchronized mean each DAO is created once
      // per database object, and other threads see it fully built.
      if (imageDaoField != null) {
        return imageDaoField;
      } else {
        synchronized(this) {
          if(imageDaoField == null) {
            imageDaoField = new ImageDao_Impl(this);
          }
          return imageDaoField;
        }
      }
    }

    @Override
    public VideoDao videoDao() {
      if (videoDaoField != null) {
        return videoDaoField;
      } else {
        synchronized(this) {
          if(videoDaoField == null) {
            videoDaoField = new VideoDaoImpl(this);
          }
          return videoDaoField;
        }
      }
    }

    @Override
    protected d.q.d_2 c() {
      // Both table names are passed here. The live query in ImageDao_Impl observes image_table by
      // this name.
      return new d.q.d_2(this, "video_table","image_table");
    }

    @Override
    protected d.r.a.c_2 a(d.q.a configuration) {
      // Schema version 1. The hash written into room_master_table is also passed as the first hash
      // at the end of this constructor, so both must change together.
      final h_2 _openCallback = new h_2(configuration, new h_2.a(1) {
        @Override
        public void a(d.r.a.b _db) {
          // Column types and NOT NULL flags here must match the expectations in e() exactly, or
          // opening throws IllegalStateException.
          _db.b("CREATE TABLE IF NOT EXISTS `video_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `path` TEXT, `timeCreate` INTEGER NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL)");
          _db.b("CREATE TABLE IF NOT EXISTS `image_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `path` TEXT, `timeCreate` INTEGER NOT NULL, `size` INTEGER NOT NULL, `video_id` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
          _db.b("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
          // INSERT OR REPLACE with a fixed id keeps a single row that holds the current hash.
          _db.b("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f6e566324a0aeeb11241d9fc45d7fbc0\")");
        }

        @Override
        public void b(d.r.a.b _db) {
          // Drops both data tables and all their rows. room_master_table is left in place.
          _db.b("DROP TABLE IF EXISTS `video_table`");
          _db.b("DROP TABLE IF EXISTS `image_table`");
        }

        @Override
        protected void c(d.r.a.b _db) {
          // g may be null. When it is not, its entries are called in list order with the opened
          // database.
          if (MyDatabase_Impl.this.g != null) {
            final int _size = MyDatabase_Impl.this.g.size();
            for (int _i = 0; _i < _size; _i++) {
              ((f_2.b) MyDatabase_Impl.this.g.get(_i)).a(_db);
            }
          }
        }

        @Override
        public void d(d.r.a.b _db) {
          MyDatabase_Impl.this.a_4 = _db;
          MyDatabase_Impl.this.a(_db);
          if (MyDatabase_Impl.this.g != null) {
            final int _size = MyDatabase_Impl.this.g.size();
            for (int _i = 0; _i < _size; _i++) {
              ((f_2.b) MyDatabase_Impl.this.g.get(_i)).b(_db);
            }
          }
        }

        @Override
        protected void e(d.r.a.b _db) {
          // The expected columns mirror the create statement: true marks NOT NULL and 1 marks id
          // as the primary key. For example, name is TEXT, false, 0 because it is nullable.
          final HashMap<String, d.q.l.a.a_2> _columnsVideoTable = new HashMap<String, d.q.l.a.a_2>(6);
          _columnsVideoTable.put("id", new d.q.l.a.a_2("id", "INTEGER", true, 1));
          _columnsVideoTable.put("name", new d.q.l.a.a_2("name", "TEXT", false, 0));
          _columnsVideoTable.put("path", new d.q.l.a.a_2("path", "TEXT", false, 0));
          _columnsVideoTable.put("timeCreate", new d.q.l.a.a_2("timeCreate", "INTEGER", true, 0));
          _columnsVideoTable.put("size", new d.q.l.a.a_2("size", "INTEGER", true, 0));
          _columnsVideoTable.put("duration", new d.q.l.a.a_2("duration", "INTEGER", true, 0));
          final HashSet<d.q.l.a.b> _foreignKeysVideoTable = new HashSet<d.q.l.a.b>(0);
          final HashSet<d.q.l.a.d_2> _indicesVideoTable = new HashSet<d.q.l.a.d_2>(0);
          final d.q.l.a _infoVideoTable = new d.q.l.a("video_table", _columnsVideoTable, _foreignKeysVideoTable, _indicesVideoTable);
          final d.q.l.a _existingVideoTable = d.q.l.a.a(_db, "video_table");
          // If video_table differs in any column, foreign key or index, this throws, and the
          // message carries both schemas.
          if (! _infoVideoTable.equals(_existingVideoTable)) {
            throw new IllegalStateException("Migration didn't properly handle video_table(com.obralix.recorder.data.models.Video).\n"
                    + " Expected:\n" + _infoVideoTable + "\n"
                    + " Found:\n" + _existingVideoTable);
          }
          final HashMap<String, d.q.l.a.a_2> _columnsImageTable = new HashMap<String, d.q.l.a.a_2>(7);
          _columnsImageTable.put("id", new d.q.l.a.a_2("id", "INTEGER", true, 1));
          _columnsImageTable.put("name", new d.q.l.a.a_2("name", "TEXT", false, 0));
          _columnsImageTable.put("path", new d.q.l.a.a_2("path", "TEXT", false, 0));
          _columnsImageTable.put("timeCreate", new d.q.l.a.a_2("timeCreate", "INTEGER", true, 0));
          _columnsImageTable.put("size", new d.q.l.a.a_2("size", "INTEGER", true, 0));
          _columnsImageTable.put("video_id", new d.q.l.a.a_2("video_id", "INTEGER", true, 0));
          _columnsImageTable.put("type", new d.q.l.a.a_2("type", "INTEGER", true, 0));
          final HashSet<d.q.l.a.b> _foreignKeysImageTable = new HashSet<d.q.l.a.b>(0);
          final HashSet<d.q.l.a.d_2> _indicesImageTable = new HashSet<d.q.l.a.d_2>(0);
          final d.q.l.a _infoImageTable = new d.q.l.a("image_table", _columnsImageTable, _foreignKeysImageTable, _indicesImageTable);
          final d.q.l.a _existingImageTable = d.q.l.a.a(_db, "image_table");
          // Same check for image_table, where video_id and type are expected NOT NULL.
          if (! _infoImageTable.equals(_existingImageTable)) {
            throw new IllegalStateException("Migration didn't properly handle image_table(com.obralix.recorder.data.models.Image).\n"
                    + " Expected:\n" + _infoImageTable + "\n"
                    + " Found:\n" + _existingImageTable);
          }
        }
      }, "f6e566324a0aeeb11241d9fc45d7fbc0", "aa38495b5e566b5374312ec0f7f42acb");
      final d.r.a.c_2.b.a _sqliteConfigBuilder = d.r.a.c_2.b.a(configuration.b);
      _sqliteConfigBuilder.a(configuration.c);
      _sqliteConfigBuilder.a(_openCallback);
      final d.r.a.c_2.b _sqliteConfig = _sqliteConfigBuilder.a();
      return configuration.a.a(_sqliteConfig);
    }
}
