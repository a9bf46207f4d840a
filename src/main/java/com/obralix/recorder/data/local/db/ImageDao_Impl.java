/*
 * Implements the image DAO over a Room database. Writes go through prepared insertion, deletion
 * and delete-by-path statements that are built once in the constructor and run synchronously
 * inside transactions. Reads return a Maybe or LiveData that runs its query only when subscribed
 * or observed. Each read maps the same seven columns of image_table onto a new MediaItem through
 * its setters, and inserts bind MediaItem getters in that column order. The LiveData read also
 * registers with the database's invalidation tracker, so writes to image_table trigger a fresh
 * query.
 */
package com.obralix.recorder.data.local.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.obralix.recorder.model2.MediaItem;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Each write below runs between beginTransaction() and endTransaction(). endTransaction() sits in finally, so it is reached even
 * when the statement throws; setTransactionSuccessful() runs only if the statement succeeds.
 */
public final class ImageDao_Impl implements ImageDao {
    /**
     * Shared database handle; every statement, transaction and query in this class goes through
     * it.
     */
    private final RoomDatabase __db;

    /**
     * Inserts one item or a whole list through the INSERT OR REPLACE statement defined in the
     * constructor.
     */
    private final EntityInsertionAdapter<MediaItem> __insertionAdapterOfMediaItem;

    /**
     * Deletes rows by id, for both single and list deletes.
     */
    private final EntityDeletionOrUpdateAdapter<MediaItem> __deletionAdapterOfMediaItem;

    /**
     * Deletes rows by path; acquired and released around each deleteByPath call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

    /**
     * Builds each write statement once; the statements are then reused for every call on this DAO.
     */
    public ImageDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfMediaItem = new EntityInsertionAdapter<MediaItem>(__db) {
        @Override
        public String createQuery() {
          // nullif(?, 0) turns a sequence of 0 into NULL, which lets SQLite assign the next
          // AUTOINCREMENT id. Any other value targets that id, and OR REPLACE overwrites a row
          // that already has it. Example: an item with sequence 0 gets a new id, while one with
          // sequence 5 replaces row 5.
          return "INSERT OR REPLACE INTO `image_table`(`id`,`name`,`path`,`timeCreate`,`size`,`video_id`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, MediaItem value) {
          // Columns are bound by position, not by name. The read queries use the same mapping, so
          // both sides must change together.
          stmt.bindLong(1, value.getSequence());
          if (value.getName() == null) {
            stmt.bindNull(2);
          } else {
            stmt.bindString(2, value.getName());
          }
          if (value.getPath() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, value.getPath());
          }
          stmt.bindLong(4, value.getTimeCreate());
          stmt.bindLong(5, value.getSize());
          stmt.bindLong(6, value.getVideoId());
          stmt.bindLong(7, value.getType());
        }
      };
      this.__deletionAdapterOfMediaItem = new EntityDeletionOrUpdateAdapter<MediaItem>(__db) {
        @Override
        public String createQuery() {
          // Rows are matched only by id, taken from getSequence, so an item whose sequence is 0 or
          // is no longer in the table deletes nothing.
          return "DELETE FROM `image_table` WHERE `id` = ?";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, MediaItem value) {
          stmt.bindLong(1, value.getSequence());
        }
      };
      new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          final String _query = "DELETE FROM image_table";
          return _query;
        }
      };
      this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Removes every row whose path equals the bound value, so several rows sharing a path
          // are all deleted.
          final String _query = "DELETE  from image_table WHERE path=? ";
          return _query;
        }
      };
    }

    @Override
    public void delete(MediaItem image) {
      __db.beginTransaction();
      try {
        // An item whose id matches no row deletes nothing, and the transaction still commits.
        __deletionAdapterOfMediaItem.handle(image);
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    }

    @Override
    public void insert(MediaItem image) {
      __db.beginTransaction();
      try {
        // Because the query uses OR REPLACE, inserting an item that already has a stored id
        // overwrites that row instead of failing.
        __insertionAdapterOfMediaItem.insert(image);
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    }

    @Override
    public io.reactivex.Maybe<MediaItem> getImageByPath(String path) {
      final String _sql = "SELECT * from image_table WHERE path==?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      // A null path is bound as NULL, and path==NULL is never true in SQL, so that lookup finds no
      // row.
      int _argIndex = 1;
      if (path == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, path);
      }
      // The query runs on each subscription, not here. The bound statement is kept until this
      // callable is garbage-collected, when finalize releases it.
      return io.reactivex.Maybe.fromCallable(new Callable<MediaItem>() {
        @Override
        protected void finalize() {
          _statement.release();
        }

        @Override
        public MediaItem call() throws Exception {
          final Cursor _cursor = __db.query(_statement);
          try {
            // Indices are resolved by column name, so a renamed or dropped column makes
            // getColumnIndexOrThrow throw instead of reading the wrong field.
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final MediaItem _result;
            // Only the first row is read. If several rows share this path the rest are ignored,
            // and with no ORDER BY, which row comes first is up to SQLite.
            if(_cursor.moveToFirst()) {
              _result = new MediaItem();
              _result.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _result.setName(_cursor.getString(_cursorIndexOfName));
              _result.setPath(_cursor.getString(_cursorIndexOfPath));
              _result.setTimeCreate(_cursor.getLong(_cursorIndexOfTimeCreate));
              _result.setSize(_cursor.getLong(_cursorIndexOfSize));
              _result.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
              _result.setType(_cursor.getInt(_cursorIndexOfType));
            } else {
              // A null return from the callable makes the Maybe complete without emitting a value.
              _result = null;
            }
            return _result;
          } finally {
            _cursor.close();
          }
        }
      });
    }

    @Override
    public void insertAll(ArrayList<MediaItem> images) {
      __db.beginTransaction();
      try {
        // The whole list shares one beginTransaction()/endTransaction() pair, so if any item throws, setTransactionSuccessful() is skipped for every
        // item.
        __insertionAdapterOfMediaItem.insert(images);
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    }

    @Override
    public io.reactivex.Maybe<List<MediaItem>> getAllImages() {
      // Newest first by timeCreate.
      final String _sql = "SELECT * from image_table ORDER BY timeCreate DESC";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      return io.reactivex.Maybe.fromCallable(new Callable<List<MediaItem>>() {
        @Override
        protected void finalize() {
          _statement.release();
        }

        @Override
        public List<MediaItem> call() throws Exception {
          final Cursor _cursor = __db.query(_statement);
          try {
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            // getCount sizes the list to the exact row count. moveToNext then starts before the
            // first row, so an empty table gives an empty list rather than an empty Maybe.
            final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final MediaItem _item;
              _item = new MediaItem();
              _item.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _item.setName(_cursor.getString(_cursorIndexOfName));
              _item.setPath(_cursor.getString(_cursorIndexOfPath));
              _item.setTimeCreate(_cursor.getLong(_cursorIndexOfTimeCreate));
              _item.setSize(_cursor.getLong(_cursorIndexOfSize));
              _item.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
              _item.setType(_cursor.getInt(_cursorIndexOfType));
              _result.add(_item);
            }
            return _result;
          } finally {
            _cursor.close();
          }
        }
      });
    }

    @Override
    public void deleteAll(List<MediaItem> mediaItems) {
      __db.beginTransaction();
      try {
        // As in insertAll, all deletions share one beginTransaction()/endTransaction() pair.
        __deletionAdapterOfMediaItem.handleMultiple(mediaItems);
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    }

    @Override
    public void deleteByPath(String path) {
      // The statement obtained from acquire() is passed to release(_stmt) in finally, after endTransaction(), even when
      // execution throws.
      final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
      __db.beginTransaction();
      try {
        int _argIndex = 1;
        if (path == null) {
          // A null path binds NULL, which matches no row, so nothing is deleted.
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, path);
        }
        // executeUpdateDelete returns the deleted-row count, which is not used here, so a path
        // with no match still commits.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
        __preparedStmtOfDeleteByPath.release(_stmt);
      }
    }

    @Override
    public io.reactivex.Maybe<MediaItem> getImageById(long id) {
      final String _sql = "SELECT * from image_table WHERE id==?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      // An id with no matching row yields an empty Maybe, as in getImageByPath.
      _statement.bindLong(_argIndex, id);
      return io.reactivex.Maybe.fromCallable(new Callable<MediaItem>() {
        @Override
        protected void finalize() {
          _statement.release();
        }

        @Override
        public MediaItem call() throws Exception {
          final Cursor _cursor = __db.query(_statement);
          try {
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final MediaItem _result;
            if(_cursor.moveToFirst()) {
              _result = new MediaItem();
              _result.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _result.setName(_cursor.getString(_cursorIndexOfName));
              _result.setPath(_cursor.getString(_cursorIndexOfPath));
              _result.setTimeCreate(_cursor.getLong(_cursorIndexOfTimeCreate));
              _result.setSize(_cursor.getLong(_cursorIndexOfSize));
              _result.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
              _result.setType(_cursor.getInt(_cursorIndexOfType));
            } else {
              _result = null;
            }
            return _result;
          } finally {
            _cursor.close();
          }
        }
      });
    }

    @Override
    public LiveData<List<MediaItem>> getAllImagesLive() {
      // Same query and ordering as getAllImages, but it runs again after writes instead of once
      // per subscription.
      final String _sql = "SELECT * from image_table ORDER BY timeCreate DESC";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // compute() runs on the database's query executor, not on the caller's thread.
      return new androidx.lifecycle.ComputableLiveData<List<MediaItem>>(__db.getQueryExecutor()) {
        // Created on the first compute and kept in this field, because the tracker holds it only
        // weakly; without this reference it could be collected and updates would stop.
        private InvalidationTracker.Observer _observer;

        @Override
        protected void finalize() {
          _statement.release();
        }

        @Override
        protected List<MediaItem> compute() {
          // The observer is created and registered only on the first compute() call. Later calls reuse
          // it, so running the query again adds no duplicate observers.
          if (_observer == null) {
            _observer = new InvalidationTracker.Observer("image_table") {
              @Override
              public void onInvalidated(Set<String> tables) {
                // A change to image_table marks the data stale, so compute runs again and delivers
                // a fresh list.
                invalidate();
              }
            };
            __db.getInvalidationTracker().addWeakObserver(_observer);
          }

          // The query and mapping here match getAllImages. A column change must be made in both,
          // and in the two single-row reads.
          final Cursor _cursor = __db.query(_statement);
          try {
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final MediaItem _item;
              _item = new MediaItem();
              _item.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _item.setName(_cursor.getString(_cursorIndexOfName));
              _item.setPath(_cursor.getString(_cursorIndexOfPath));
              _item.setTimeCreate(_cursor.getLong(_cursorIndexOfTimeCreate));
              _item.setSize(_cursor.getLong(_cursorIndexOfSize));
              _item.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
              _item.setType(_cursor.getInt(_cursorIndexOfType));
              _result.add(_item);
            }
            return _result;
          } finally {
            _cursor.close();
          }
        }
      }.getLiveData();
    }
  }
