/*
 * Stores and reads video_table rows (id, name, path, creation time, size, duration) as CropEffect
 * objects over a RoomDatabase. The constructor prepares reusable insert, delete-by-id and
 * delete-by-path statements, and the write methods run them inside database transactions. Reads
 * build a RoomSQLiteQuery per call and copy each cursor row into a new CropEffect through setters.
 * getAllVideos and getByPathRx defer the query until the returned Maybe runs. observeVideos
 * returns LiveData that re-queries on the database's query executor whenever video_table changes,
 * while getByPath queries on the calling thread.
 */
package com.obralix.recorder.data.local.db;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obralix.recorder.model2.CropEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Each write calls beginTransaction() before its try block. It calls setTransactionSuccessful() only when the work returns
 * without throwing, and endTransaction() always runs in the finally block.
 */
public final class VideoDaoImpl implements VideoDao {
        /**
         * Shared by every statement and query here; it also supplies the transaction calls, the
         * query executor and the invalidation tracker.
         */
        private final RoomDatabase __db;
        private final EntityInsertionAdapter<CropEffect> __insertionAdapterOfCropEffect;
        private final EntityDeletionOrUpdateAdapter<CropEffect> __deletionAdapterOfCropEffect;
        /**
         * A pooled statement, so every acquire() in deleteByPath must be matched by release().
         */
        private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;

        public VideoDaoImpl(RoomDatabase __db) {
            this.__db = __db;

            this.__insertionAdapterOfCropEffect = new EntityInsertionAdapter<CropEffect>(__db) {
                @Override
                public String createQuery() {
                    // INSERT OR REPLACE makes a row that clashes with an existing key replace it
                    // instead of failing. nullif(?, 0) stores NULL rather than 0 for the id, so an
                    // unsaved object with id 0 does not take id 0; with an INTEGER PRIMARY KEY
                    // column SQLite then picks the id. An id of 7 instead overwrites row 7.
                    return "INSERT OR REPLACE INTO `video_table`(`id`,`name`,`path`,`timeCreate`,`size`,`duration`) VALUES (nullif(?, 0),?,?,?,?,?)";
                }

                @Override
                public void bind(SupportSQLiteStatement stmt, CropEffect value) {
                    // Bind positions follow the column list in createQuery: 1 id, 2 name, 3 path,
                    // 4 timeCreate, 5 size, 6 duration. Name and path go through bindNull when
                    // null because the string binder takes no null.
                    stmt.bindLong(1, value.getSourceId());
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
                    stmt.bindLong(6, value.getDurationValue());
                }
            };
            this.__deletionAdapterOfCropEffect = new EntityDeletionOrUpdateAdapter<CropEffect>(__db) {
                @Override
                public String createQuery() {
                    // Matches on id alone, so the other fields of the passed object are ignored;
                    // an object with id 0, or with an id not in the table, deletes nothing.
                    return "DELETE FROM `video_table` WHERE `id` = ?";
                }

                @Override
                public void bind(SupportSQLiteStatement stmt, CropEffect value) {
                    stmt.bindLong(1, value.getSourceId());
                }
            };
            // Created but never stored or used.
            new SharedSQLiteStatement(__db) {
                @Override
                public String createQuery() {
                    final String _query = "DELETE FROM video_table";
                    return _query;
                }
            };
            this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
                @Override
                public String createQuery() {
                    // Removes every row with that path, not just one.
                    final String _query = "DELETE  from video_table WHERE path=? ";
                    return _query;
                }
            };
        }

        @Override
        public long insert(CropEffect task) {
            __db.beginTransaction();
            try {
                // Returns the row id that SQLite reports for the written row, including when
                // REPLACE overwrote an existing one.
                long _result = __insertionAdapterOfCropEffect.insertAndReturnId(task);
            // Reached only when the insert did not throw. On an exception, control goes straight
            // to the finally and setTransactionSuccessful() is skipped.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

        @Override
        public void insertAll(ArrayList<CropEffect> list) {
            __db.beginTransaction();
            try {
                // The whole list goes through a single begin/success/end sequence rather than one per
                // item. setTransactionSuccessful() is skipped if any item throws.
                __insertionAdapterOfCropEffect.insert(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

        @Override
        public void delete(CropEffect task) {
            __db.beginTransaction();
            try {
                // Deletes the row whose id matches task's id; the count of affected rows is not
                // returned to the caller.
                __deletionAdapterOfCropEffect.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

        @Override
        public void deleteByPath(String path) {
            // The statement is taken before beginTransaction() and handed back through release(_stmt) after endTransaction() in the
            // finally, so it is returned even when the delete throws.
            final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
            __db.beginTransaction();
            try {
                int _argIndex = 1;
                // A null path is bound as NULL, and since path=NULL is never true in SQL, such a
                // call deletes nothing.
                if (path == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, path);
                }
                // The number of deleted rows is discarded, so callers cannot tell whether a
                // matching path existed.
                _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByPath.release(_stmt);
        }
    }

        @Override
        public io.reactivex.Maybe<List<CropEffect>> getAllVideos() {
            // Rows come newest first by timeCreate.
            final String _sql = "SELECT * from video_table ORDER BY timeCreate DESC";
            // Zero bind arguments, because the query has no placeholders.
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
            // The query runs when the Maybe is subscribed, and again on each later subscription.
            // An empty table yields an empty list, which is emitted as a success rather than an
            // empty completion.
            return io.reactivex.Maybe.fromCallable(new Callable<List<CropEffect>>() {
                @Override
                public List<CropEffect> call() throws Exception {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Column indexes are looked up by name once, before the loop, so the
                        // table's column order does not matter. A missing column throws
                        // IllegalArgumentException, and the finally still closes the cursor.
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                        final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
                        final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
                        final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                        final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");
                        // Presized to the row count so the list does not grow while rows are
                        // added.
                        final List<CropEffect> _result = new ArrayList<CropEffect>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final CropEffect _item;
                            _item = new CropEffect();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _item.setSourceId(_tmpId);
                            final String _tmpItemName;
                            _tmpItemName = _cursor.getString(_cursorIndexOfName);
                            _item.setName(_tmpItemName);
                            final String _tmpPath;
                            _tmpPath = _cursor.getString(_cursorIndexOfPath);
                            _item.setPath(_tmpPath);
                            final long _tmpTimeCreate;
                            _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                            _item.setTimeCreate(_tmpTimeCreate);
                            final long _tmpFileSize;
                            _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                            _item.setSize(_tmpFileSize);
                            final long _tmpTotalTime;
                            _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                            // The duration column is written from getDurationValue on insert but
                            // read back through setProbedDuration.
                            _item.setProbedDuration(_tmpTotalTime);
                            _result.add(_item);
                        }
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                }

                // The statement stays held while the callable is reachable, so repeated
                // subscriptions reuse it; it is released when the callable is finalized.
                @Override
                protected void finalize() {
                    _statement.release();
                }
            });
        }

        @Override
        public LiveData<List<CropEffect>> observeVideos() {
            final String _sql = "SELECT * from video_table ORDER BY timeCreate DESC";
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
            // ComputableLiveData runs compute() on the query executor when the LiveData first
            // becomes active and after each invalidate(), so the query stays off the caller's
            // thread.
            return new ComputableLiveData<List<CropEffect>>(__db.getQueryExecutor()) {
                private  InvalidationTracker.Observer _observer;

                @Override
                protected List<CropEffect> compute() {
                    // The observer is built and passed to addWeakObserver only on the first compute.
                    // Later computes skip this because _observer is then non-null.
                    if (_observer == null) {
                        // Bound to video_table only, so changes to other tables do not reach
                        // onInvalidated(Set).
                        _observer = new InvalidationTracker.Observer("video_table") {
                            @Override
                            public void onInvalidated(Set<String> tables) {
                                // invalidate() schedules another compute(), so observers receive a
                                // freshly queried list after any write to video_table.
                                invalidate();
                            }
                        };
            // The tracker holds the observer weakly; the _observer field keeps it strongly
            // reachable for as long as this LiveData object lives, so notifications stop only once
            // the LiveData itself is collected.
            __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The same _statement is reused on every recompute, which works because it has no bound
        // arguments to reset.
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");

            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");

            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");

            final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");

            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");

            final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");

            // Presized to the row count; the mapping below matches getAllVideos column for column.
            final List<CropEffect> _result = new ArrayList<CropEffect>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CropEffect _item;
                _item = new CropEffect();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setSourceId(_tmpId);
                final String _tmpItemName;
                _tmpItemName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpItemName);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _item.setPath(_tmpPath);
                final long _tmpTimeCreate;
                _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                _item.setTimeCreate(_tmpTimeCreate);
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                _item.setSize(_tmpFileSize);
                final long _tmpTotalTime;
                _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                _item.setProbedDuration(_tmpTotalTime);
                _result.add(_item);
            }
            // An empty table produces an empty list, not null, so observers never receive null
            // from a completed compute.
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    protected void finalize() {
        // Released only at finalization, because every recompute needs the statement again.
        _statement.release();
    }
}.getLiveData();
        }

        @Override
        public CropEffect getByPath(String path) {
            // Runs on the calling thread, unlike getAllVideos, getByPathRx and observeVideos.
            final String _sql = "SELECT * from video_table WHERE path=?";
            // One bind argument, for the single path placeholder.
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
            int _argIndex = 1;
            if (path == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, path);
            }
            final Cursor _cursor = __db.query(_statement);
            try {
                final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
                final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
                final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");
                final CropEffect _result;
                // Only the first row is read. With several rows sharing a path and no ORDER BY,
                // which one comes back depends on SQLite's scan order. With no match the method
                // returns null.
                if(_cursor.moveToFirst()) {
                    _result = new CropEffect();
                    final long _tmpId;
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                    _result.setSourceId(_tmpId);
                    final String _tmpItemName;
                    _tmpItemName = _cursor.getString(_cursorIndexOfName);
                    _result.setName(_tmpItemName);
                    final String _tmpPath;
                    _tmpPath = _cursor.getString(_cursorIndexOfPath);
                    _result.setPath(_tmpPath);
                    final long _tmpTimeCreate;
                    _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                    _result.setTimeCreate(_tmpTimeCreate);
                    final long _tmpFileSize;
                    _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                    _result.setSize(_tmpFileSize);
                    final long _tmpTotalTime;
                    _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                    _result.setProbedDuration(_tmpTotalTime);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _cursor.close();
                // _statement.release() runs right after the cursor closes because this statement is not
                // used again.
                _statement.release();
            }
        }

        @Override
        public io.reactivex.Maybe<CropEffect> getByPathRx(String path) {
            // Same query as getByPath, but the path is bound now, at call time, while the query
            // runs only when the Maybe is subscribed.
            final String _sql = "SELECT * from video_table WHERE path=?";
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
            int _argIndex = 1;
            if (path == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, path);
            }
            // When call() returns null because no row matched, Maybe.fromCallable completes
            // without a value instead of emitting null.
            return io.reactivex.Maybe.fromCallable(new Callable<CropEffect>() {
                @Override
                public CropEffect call() throws Exception {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                        final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
                        final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
                        final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                        final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");
                        final CropEffect _result;
                        // As in getByPath, only the first matching row is mapped.
                        if(_cursor.moveToFirst()) {
                            _result = new CropEffect();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _result.setSourceId(_tmpId);
                            final String _tmpItemName;
                            _tmpItemName = _cursor.getString(_cursorIndexOfName);
                            _result.setName(_tmpItemName);
                            final String _tmpPath;
                            _tmpPath = _cursor.getString(_cursorIndexOfPath);
                            _result.setPath(_tmpPath);
                            final long _tmpTimeCreate;
                            _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                            _result.setTimeCreate(_tmpTimeCreate);
                            final long _tmpFileSize;
                            _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                            _result.setSize(_tmpFileSize);
                            final long _tmpTotalTime;
                            _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                            _result.setProbedDuration(_tmpTotalTime);
                        } else {
                            _result = null;
                        }
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                }

                @Override
                protected void finalize() {
                    // Released at finalization, so each subscription to the same Maybe can rerun
                    // the bound statement.
                    _statement.release();
                }
            });
        }
    }
