/*
 * Concrete Room database that creates the DAO implementations on demand and tells Room how to
 * build, drop, check and open the two tables. createOpenHelper wraps a schema-version-1 delegate
 * in an open helper. For a new file the delegate runs createAllTables and then the onCreate
 * callbacks, and validateMigration compares the tables with the expected layout. On each open it
 * records the database, starts invalidation tracking and runs the onOpen callbacks. clearAllTables
 * empties both tables in one transaction and then compacts the file.
 */
package com.obralix.recorder.data.local.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class MyDatabase_Impl extends MyDatabase {
    /**
     * volatile, so the unsynchronized null check in videoDao sees a fully built DAO published by
     * another thread.
     */
    private volatile VideoDao videoDaoField;

    private volatile ImageDao imageDaoField;

    @Override
    public ImageDao imageDao() {
      // Double-checked locking: once the field is set the fast path skips the lock, and the
      // recheck inside the lock stops two threads from each building an ImageDao_Impl.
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
    public void clearAllTables() {
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
        super.beginTransaction();
        // Both deletes share one transaction, so either both tables are emptied or, if one throws,
        // neither is.
        _db.execSQL("DELETE FROM `video_table`");
        _db.execSQL("DELETE FROM `image_table`");
        super.setTransactionSuccessful();
      } finally {
        super.endTransaction();
        // Runs after the transaction ends, so the WAL contents are checkpointed into the main file
        // before the VACUUM below compacts it.
        _db.query("PRAGMA wal_checkpoint(FULL)").close();
        // VACUUM cannot run inside a transaction, so it is skipped when the caller still has an
        // outer transaction open.
        if (!_db.inTransaction()) {
          _db.execSQL("VACUUM");
        }
      }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
      // These table names must match the ones DAO observers register for, such as image_table in
      // ImageDao_Impl.
      return new InvalidationTracker(this, "video_table","image_table");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // 1 is the schema version. The two hashes passed after the delegate are checked against
      // room_master_table on open to detect a schema mismatch.
      final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
        @Override
        public void createAllTables(SupportSQLiteDatabase _db) {
          // Column types and NOT NULL flags here must match the expectations in validateMigration() exactly, or
          // opening throws IllegalStateException.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `video_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `path` TEXT, `timeCreate` INTEGER NOT NULL, `size` INTEGER NOT NULL, `duration` INTEGER NOT NULL)");
          _db.execSQL("CREATE TABLE IF NOT EXISTS `image_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `path` TEXT, `timeCreate` INTEGER NOT NULL, `size` INTEGER NOT NULL, `video_id` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
          _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
          // Stores the same identity hash as the first string passed to RoomOpenHelper below, in
          // the row with id 42.
          _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f6e566324a0aeeb11241d9fc45d7fbc0\")");
        }

        @Override
        public void dropAllTables(SupportSQLiteDatabase _db) {
          // Only the two data tables are dropped; room_master_table stays.
          _db.execSQL("DROP TABLE IF EXISTS `video_table`");
          _db.execSQL("DROP TABLE IF EXISTS `image_table`");
        }

        @Override
        protected void onCreate(SupportSQLiteDatabase _db) {
          // mCallbacks may be null. When it is not, its entries are called in list order with the opened
          // database.
          if (MyDatabase_Impl.this.mCallbacks != null) {
            final int _size = MyDatabase_Impl.this.mCallbacks.size();
            for (int _i = 0; _i < _size; _i++) {
              ((RoomDatabase.Callback) MyDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
            }
          }
        }

        @Override
        public void onOpen(SupportSQLiteDatabase _db) {
          // Set before the callbacks run, so both the callbacks and the tracker see the open
          // database.
          MyDatabase_Impl.this.mDatabase = _db;
          MyDatabase_Impl.this.internalInitInvalidationTracker(_db);
          if (MyDatabase_Impl.this.mCallbacks != null) {
            final int _size = MyDatabase_Impl.this.mCallbacks.size();
            for (int _i = 0; _i < _size; _i++) {
              ((RoomDatabase.Callback) MyDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
            }
          }
        }

        @Override
        protected void validateMigration(SupportSQLiteDatabase _db) {
          final HashMap<String, TableInfo.Column> _columnsVideoTable = new HashMap<String, TableInfo.Column>(6);
          // The last argument is the primary key position: 1 for id and 0 for columns outside the
          // key. true marks NOT NULL.
          _columnsVideoTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
          _columnsVideoTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
          _columnsVideoTable.put("path", new TableInfo.Column("path", "TEXT", false, 0));
          _columnsVideoTable.put("timeCreate", new TableInfo.Column("timeCreate", "INTEGER", true, 0));
          _columnsVideoTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
          _columnsVideoTable.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _foreignKeysVideoTable = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _indicesVideoTable = new HashSet<TableInfo.Index>(0);
          final TableInfo _infoVideoTable = new TableInfo("video_table", _columnsVideoTable, _foreignKeysVideoTable, _indicesVideoTable);
          // Reads the actual layout from the open database file for comparison.
          final TableInfo _existingVideoTable = TableInfo.read(_db, "video_table");
          // TableInfo equality covers columns, foreign keys and indices. An extra index, or a
          // nullable timeCreate in the file, also fails here.
          if (! _infoVideoTable.equals(_existingVideoTable)) {
            throw new IllegalStateException("Migration didn't properly handle video_table(com.obralix.recorder.data.models.Video).\n"
                    + " Expected:\n" + _infoVideoTable + "\n"
                    + " Found:\n" + _existingVideoTable);
          }
          final HashMap<String, TableInfo.Column> _columnsImageTable = new HashMap<String, TableInfo.Column>(7);
          _columnsImageTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
          _columnsImageTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
          _columnsImageTable.put("path", new TableInfo.Column("path", "TEXT", false, 0));
          _columnsImageTable.put("timeCreate", new TableInfo.Column("timeCreate", "INTEGER", true, 0));
          _columnsImageTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
          _columnsImageTable.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 0));
          _columnsImageTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
          final HashSet<TableInfo.ForeignKey> _foreignKeysImageTable = new HashSet<TableInfo.ForeignKey>(0);
          final HashSet<TableInfo.Index> _indicesImageTable = new HashSet<TableInfo.Index>(0);
          final TableInfo _infoImageTable = new TableInfo("image_table", _columnsImageTable, _foreignKeysImageTable, _indicesImageTable);
          final TableInfo _existingImageTable = TableInfo.read(_db, "image_table");
          if (! _infoImageTable.equals(_existingImageTable)) {
            throw new IllegalStateException("Migration didn't properly handle image_table(com.obralix.recorder.data.models.Image).\n"
                    + " Expected:\n" + _infoImageTable + "\n"
                    + " Found:\n" + _existingImageTable);
          }
        }
      }, "f6e566324a0aeeb11241d9fc45d7fbc0", "aa38495b5e566b5374312ec0f7f42acb");
      // configuration.name carries the file name given to the builder, RecoderScreen.db, and the
      // factory held in the configuration creates the helper that opens it.
      final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
      _sqliteConfigBuilder.name(configuration.name);
      _sqliteConfigBuilder.callback(_openCallback);
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
      return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }
}
