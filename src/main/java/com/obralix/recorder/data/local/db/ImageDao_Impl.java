package com.obralix.recorder.data.local.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.obralix.recorder.model2.MediaItem;

import d.q.f_2;
import d.q.i_2;
import d.q.j_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Each write below runs between __db.b() and __db.d(). d() sits in finally, so it is reached even
 * when the statement throws; k() runs only if the statement succeeds.
 */
public final class ImageDao_Impl implements ImageDao {
    private final f_2 __db;

    private final d.q.c_2<MediaItem> __insertionAdapterOfMediaItem;

    private final d.q.b<MediaItem> __deletionAdapterOfMediaItem;

    private final j_2 __preparedStmtOfDeleteByPath;

    public ImageDao_Impl(f_2 __db) {
      this.__db = __db;
      this.__insertionAdapterOfMediaItem = new d.q.c_2<MediaItem>(__db) {
        @Override
        public String c() {
          // nullif turns id 0 into NULL, so SQLite assigns a new id. Any other id replaces the row
          // holding it; for example, sequence 7 overwrites row 7.
          return "INSERT OR REPLACE INTO `image_table`(`id`,`name`,`path`,`timeCreate`,`size`,`video_id`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
        }

        @Override
        public void a(d.r.a.f_2 stmt, MediaItem value) {
          // Columns are bound by position, not by name: duration goes to timeCreate, lastPlayed to
          // video_id and frameCount to type. The read queries use the same mapping, so both sides
          // must change together.
          stmt.a(1, value.getSequence());
          // A null name or path is bound as SQL NULL, and both columns accept it.
          if (value.getName() == null) {
            stmt.a(2);
          } else {
            stmt.a(2, value.getName());
          }
          if (value.getPath() == null) {
            stmt.a(3);
          } else {
            stmt.a(3, value.getPath());
          }
          stmt.a(4, value.getDuration());
          stmt.a(5, value.getSize());
          stmt.a(6, value.getLastPlayed());
          stmt.a(7, value.getFrameCount());
        }
      };
      this.__deletionAdapterOfMediaItem = new d.q.b<MediaItem>(__db) {
        @Override
        public String c() {
          // Matches on id alone; the item's other fields are ignored. An item with sequence 0
          // matches no row written by the insert adapter, because nullif never stores 0.
          return "DELETE FROM `image_table` WHERE `id` = ?";
        }

        @Override
        public void a(d.r.a.f_2 stmt, MediaItem value) {
          stmt.a(1, value.getSequence());
        }
      };
      new j_2(__db) {
        @Override
        public String c() {
          final String _query = "DELETE FROM image_table";
          return _query;
        }
      };
      this.__preparedStmtOfDeleteByPath = new j_2(__db) {
        @Override
        public String c() {
          // The path match is exact and case-sensitive. A null path binds NULL, and path=NULL is
          // never true, so nothing is deleted.
          final String _query = "DELETE  from image_table WHERE path=? ";
          return _query;
        }
      };
    }

    @Override
    public void delete(MediaItem image) {
      __db.b();
      try {
        __deletionAdapterOfMediaItem.a(image);
        __db.k();
      } finally {
        __db.d();
      }
    }

    @Override
    public void insert(MediaItem image) {
      __db.b();
      try {
        __insertionAdapterOfMediaItem.a(image);
        __db.k();
      } finally {
        __db.d();
      }
    }

    @Override
    public f.b.f_2<MediaItem> getImageByPath(String path) {
      // Same rule here: a null path matches no row, so the result is null.
      final String _sql = "SELECT * from image_table WHERE path==?";
      final i_2 _statement = i_2.b(_sql, 1);
      int _argIndex = 1;
      if (path == null) {
        _statement.a(_argIndex);
      } else {
        _statement.a(_argIndex, path);
      }
      // The query runs only inside call(), not when this method returns.
      return f.b.f_2.a(new Callable<MediaItem>() {
        @Override
        protected void finalize() {
          _statement.b();
        }

        @Override
        public MediaItem call() throws Exception {
          final Cursor _cursor = __db.a(_statement);
          try {
            // Each lookup throws if the column is missing from the result.
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfLastPlayed = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("type");
            final MediaItem _result;
            // Only the first row is read. With duplicate paths and no ORDER BY, which row that is
            // remains unspecified.
            if(_cursor.moveToFirst()) {
              _result = new MediaItem();
              _result.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _result.setName(_cursor.getString(_cursorIndexOfName));
              _result.setPath(_cursor.getString(_cursorIndexOfPath));
              _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
              _result.setSize(_cursor.getLong(_cursorIndexOfSize));
              _result.setLastPlayed(_cursor.getLong(_cursorIndexOfLastPlayed));
              _result.setFrameCount(_cursor.getInt(_cursorIndexOfFrameCount));
            } else {
              // When no row matches, the result is null.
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
      __db.b();
      try {
        // The whole list shares one b()/d() pair, so if any item throws, k() is skipped for every
        // item.
        __insertionAdapterOfMediaItem.a(images);
        __db.k();
      } finally {
        __db.d();
      }
    }

    @Override
    public f.b.f_2<List<MediaItem>> getAllImages() {
      // Newest first by timeCreate, which holds the MediaItem's duration value under the mapping
      // above.
      final String _sql = "SELECT * from image_table ORDER BY timeCreate DESC";
      final i_2 _statement = i_2.b(_sql, 0);
      return f.b.f_2.a(new Callable<List<MediaItem>>() {
        @Override
        protected void finalize() {
          _statement.b();
        }

        @Override
        public List<MediaItem> call() throws Exception {
          final Cursor _cursor = __db.a(_statement);
          try {
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfLastPlayed = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("type");
            // Sized to the row count up front. An empty table gives an empty list, never null.
            final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final MediaItem _item;
              _item = new MediaItem();
              _item.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _item.setName(_cursor.getString(_cursorIndexOfName));
              _item.setPath(_cursor.getString(_cursorIndexOfPath));
              _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
              _item.setSize(_cursor.getLong(_cursorIndexOfSize));
              _item.setLastPlayed(_cursor.getLong(_cursorIndexOfLastPlayed));
              _item.setFrameCount(_cursor.getInt(_cursorIndexOfFrameCount));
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
      __db.b();
      try {
        // As in insertAll, all deletions share one b()/d() pair.
        __deletionAdapterOfMediaItem.a(mediaItems);
        __db.k();
      } finally {
        __db.d();
      }
    }

    @Override
    public void deleteByPath(String path) {
      // The statement obtained from a() is passed to a(_stmt) in finally, after d(), even when
      // execution throws.
      final d.r.a.f_2 _stmt = __preparedStmtOfDeleteByPath.a();
      __db.b();
      try {
        int _argIndex = 1;
        if (path == null) {
          _stmt.a(_argIndex);
        } else {
          _stmt.a(_argIndex, path);
        }
        _stmt.j();
        __db.k();
      } finally {
        __db.d();
        __preparedStmtOfDeleteByPath.a(_stmt);
      }
    }

    @Override
    public f.b.f_2<MediaItem> getImageById(long id) {
      final String _sql = "SELECT * from image_table WHERE id==?";
      final i_2 _statement = i_2.b(_sql, 1);
      int _argIndex = 1;
      _statement.a(_argIndex, id);
      return f.b.f_2.a(new Callable<MediaItem>() {
        @Override
        protected void finalize() {
          _statement.b();
        }

        @Override
        public MediaItem call() throws Exception {
          final Cursor _cursor = __db.a(_statement);
          try {
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfLastPlayed = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("type");
            final MediaItem _result;
            if(_cursor.moveToFirst()) {
              _result = new MediaItem();
              _result.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _result.setName(_cursor.getString(_cursorIndexOfName));
              _result.setPath(_cursor.getString(_cursorIndexOfPath));
              _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
              _result.setSize(_cursor.getLong(_cursorIndexOfSize));
              _result.setLastPlayed(_cursor.getLong(_cursorIndexOfLastPlayed));
              _result.setFrameCount(_cursor.getInt(_cursorIndexOfFrameCount));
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
      final String _sql = "SELECT * from image_table ORDER BY timeCreate DESC";
      final i_2 _statement = i_2.b(_sql, 0);
      return new androidx.lifecycle.c_2<List<MediaItem>>(__db.h()) {
        private d.q.d_2.c_2 _observer;

        @Override
        protected void finalize() {
          _statement.b();
        }

        @Override
        protected List<MediaItem> a() {
          // The observer is created and registered only on the first a() call. Later calls reuse
          // it, so running the query again adds no duplicate observers.
          if (_observer == null) {
            _observer = new d.q.d_2.c_2("image_table") {
              @Override
              public void a(Set<String> tables) {
                c();
              }
            };
            __db.f().b(_observer);
          }

          final Cursor _cursor = __db.a(_statement);
          try {
            final int _cursorIndexOfSequence = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("timeCreate");
            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
            final int _cursorIndexOfLastPlayed = _cursor.getColumnIndexOrThrow("video_id");
            final int _cursorIndexOfFrameCount = _cursor.getColumnIndexOrThrow("type");
            final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final MediaItem _item;
              _item = new MediaItem();
              _item.setSequence(_cursor.getLong(_cursorIndexOfSequence));
              _item.setName(_cursor.getString(_cursorIndexOfName));
              _item.setPath(_cursor.getString(_cursorIndexOfPath));
              _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
              _item.setSize(_cursor.getLong(_cursorIndexOfSize));
              _item.setLastPlayed(_cursor.getLong(_cursorIndexOfLastPlayed));
              _item.setFrameCount(_cursor.getInt(_cursorIndexOfFrameCount));
              _result.add(_item);
            }
            return _result;
          } finally {
            _cursor.close();
          }
        }
      }.b();
    }
  }
