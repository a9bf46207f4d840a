package com.obralix.recorder.data.local.db;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;

import d.q.f_2;
import d.q.i_2;
import d.q.j_2;

import com.obralix.recorder.model2.CropEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Each write calls __db.b() before its try block. It calls __db.k() only when the work returns
 * without throwing, and __db.d() always runs in the finally block.
 */
public final class VideoDaoImpl implements VideoDao {
        private final f_2 __db;
        private final d.q.c_2<CropEffect> __insertionAdapterOfCropEffect;
        private final d.q.b<CropEffect> __deletionAdapterOfCropEffect;
        private final j_2 __preparedStmtOfDeleteByPath;

        public VideoDaoImpl(f_2 __db) {
            this.__db = __db;

            this.__insertionAdapterOfCropEffect = new d.q.c_2<CropEffect>(__db) {
                @Override
                public String c() {
                    // nullif(?, 0) turns an id of 0 into NULL, so a CropEffect whose id is 0 is
                    // stored without an explicit id. OR REPLACE overwrites an existing row that
                    // clashes on a unique or primary key instead of failing.
                    return "INSERT OR REPLACE INTO `video_table`(`id`,`name`,`path`,`timeCreate`,`size`,`duration`) VALUES (nullif(?, 0),?,?,?,?,?)";
                }

                @Override
                public void a(d.r.a.f_2 stmt, CropEffect value) {
                    // Bind indices 1 to 6 follow the column order in the INSERT text. Reordering
                    // one side without the other moves values into the wrong columns.
                    stmt.a(1, value.getId());
                    // A null name or path takes the one-argument call rather than the String
                    // overload.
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
                    stmt.a(4, value.getTimeCreate());
                    stmt.a(5, value.getSize());
                    stmt.a(6, value.getDuration());
                }
            };
            this.__deletionAdapterOfCropEffect = new d.q.b<CropEffect>(__db) {
                @Override
                public String c() {
                    // Rows are matched on id alone, so the other fields of the passed CropEffect
                    // play no part. An id that matches no row deletes nothing.
                    return "DELETE FROM `video_table` WHERE `id` = ?";
                }

                @Override
                public void a(d.r.a.f_2 stmt, CropEffect value) {
                    stmt.a(1, value.getId());
                }
            };
            // Created but never stored or used.
            new j_2(__db) {
                @Override
                public String c() {
                    final String _query = "DELETE FROM video_table";
                    return _query;
                }
            };
            this.__preparedStmtOfDeleteByPath = new j_2(__db) {
                @Override
                public String c() {
                    // Matches the path exactly and removes every row with that path, not only the
                    // first.
                    final String _query = "DELETE  from video_table WHERE path=? ";
                    return _query;
                }
            };
        }

        @Override
        public long insert(CropEffect task) {
            __db.b();
            try {
                long _result = __insertionAdapterOfCropEffect.b(task);
            // Reached only when the insert did not throw. On an exception, control goes straight
            // to the finally and k() is skipped.
            __db.k();
            return _result;
        } finally {
            __db.d();
        }
    }

        @Override
        public void insertAll(ArrayList<CropEffect> list) {
            __db.b();
            try {
                // The whole list goes through a single b()/k()/d() sequence rather than one per
                // item. k() is skipped if any item throws.
                __insertionAdapterOfCropEffect.a(list);
            __db.k();
        } finally {
            __db.d();
        }
    }

        @Override
        public void delete(CropEffect task) {
            __db.b();
            try {
                __deletionAdapterOfCropEffect.a(task);
            __db.k();
        } finally {
            __db.d();
        }
    }

        @Override
        public void deleteByPath(String pathNude) {
            // The statement is taken before b() and handed back through a(_stmt) after d() in the
            // finally, so it is returned even when the delete throws.
            final d.r.a.f_2 _stmt = __preparedStmtOfDeleteByPath.a();
            __db.b();
            try {
                int _argIndex = 1;
                if (pathNude == null) {
                    _stmt.a(_argIndex);
                } else {
                    _stmt.a(_argIndex, pathNude);
                }
                _stmt.j();
            __db.k();
        } finally {
            __db.d();
            __preparedStmtOfDeleteByPath.a(_stmt);
        }
    }

        @Override
        public f.b.f_2<List<CropEffect>> getAllVideos() {
            // Largest timeCreate comes first. Rows with equal timeCreate have no fixed order.
            final String _sql = "SELECT * from video_table ORDER BY timeCreate DESC";
            // The second argument matches the number of ? placeholders in the query: 0 here, 1 in
            // the path lookups.
            final i_2 _statement = i_2.b(_sql, 0);
            // The query runs only inside call(), not when this method returns.
            return f.b.f_2.a(new Callable<List<CropEffect>>() {
                @Override
                public List<CropEffect> call() throws Exception {
                    final Cursor _cursor = __db.a(_statement);
                    try {
                        // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                        // absent, so renaming a table column breaks every read in this class.
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                        final int _cursorIndexOfPathNude = _cursor.getColumnIndexOrThrow("path");
                        final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
                        final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                        final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");
                        // An empty table gives an empty list, never null.
                        final List<CropEffect> _result = new ArrayList<CropEffect>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final CropEffect _item;
                            _item = new CropEffect();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                            final String _tmpItemName;
                            _tmpItemName = _cursor.getString(_cursorIndexOfName);
                            _item.setName(_tmpItemName);
                            final String _tmpPathNude;
                            _tmpPathNude = _cursor.getString(_cursorIndexOfPathNude);
                            _item.setPath(_tmpPathNude);
                            final long _tmpTimeCreate;
                            _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                            _item.setTimeCreate(_tmpTimeCreate);
                            final long _tmpFileSize;
                            _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                            _item.setSize(_tmpFileSize);
                            final long _tmpTotalTime;
                            _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                            _item.setDuration(_tmpTotalTime);
                            _result.add(_item);
                        }
                        return _result;
                    } finally {
                        // Closed in finally so the cursor is released even if reading a row
                        // throws.
                        _cursor.close();
                    }
                }

                @Override
                protected void finalize() {
                    // Runs from finalize, so only when this Callable is garbage-collected and not
                    // after each call().
                    _statement.b();
                }
            });
        }

        @Override
        public LiveData<List<CropEffect>> observeVideos() {
            final String _sql = "SELECT * from video_table ORDER BY timeCreate DESC";
            final i_2 _statement = i_2.b(_sql, 0);
            return new ComputableLiveData<List<CropEffect>>(__db.h()) {
                private  d.q.d_2.c_2 _observer;

                @Override
                protected List<CropEffect> a() {
                    // The observer is built and passed to __db.f().b only on the first compute.
                    // Later computes skip this because _observer is then non-null.
                    if (_observer == null) {
                        // Bound to video_table only, so changes to other tables do not reach
                        // a(Set).
                        _observer = new d.q.d_2.c_2("video_table") {
                            @Override
                            public void a(Set<String> tables) {
                                c();
                            }
                        };
            __db.f().b(_observer);
        }
        // Each compute runs a fresh query and builds a new list, largest timeCreate first.
        final Cursor _cursor = __db.a(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");

            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");

            final int _cursorIndexOfPathNude = _cursor.getColumnIndexOrThrow("path");

            final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");

            final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");

            final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");

            final List<CropEffect> _result = new ArrayList<CropEffect>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CropEffect _item;
                _item = new CropEffect();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpItemName;
                _tmpItemName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpItemName);
                final String _tmpPathNude;
                _tmpPathNude = _cursor.getString(_cursorIndexOfPathNude);
                _item.setPath(_tmpPathNude);
                final long _tmpTimeCreate;
                _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                _item.setTimeCreate(_tmpTimeCreate);
                final long _tmpFileSize;
                _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                _item.setSize(_tmpFileSize);
                final long _tmpTotalTime;
                _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                _item.setDuration(_tmpTotalTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    protected void finalize() {
        _statement.b();
    }
}.b();
        }

        @Override
        public CropEffect getByPath(String pathNude) {
            final String _sql = "SELECT * from video_table WHERE path=?";
            // One placeholder, so 1 is passed, and the path is bound at index 1 before the query
            // runs.
            final i_2 _statement = i_2.b(_sql, 1);
            int _argIndex = 1;
            if (pathNude == null) {
                _statement.a(_argIndex);
            } else {
                _statement.a(_argIndex, pathNude);
            }
            final Cursor _cursor = __db.a(_statement);
            try {
                final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                final int _cursorIndexOfPathNude = _cursor.getColumnIndexOrThrow("path");
                final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
                final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");
                final CropEffect _result;
                // Only the first matching row is read, and null is returned when nothing matches.
                // If several rows share a path, which one comes first is not fixed, since the
                // query has no ORDER BY.
                if(_cursor.moveToFirst()) {
                    _result = new CropEffect();
                    final long _tmpId;
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                    _result.setId(_tmpId);
                    final String _tmpItemName;
                    _tmpItemName = _cursor.getString(_cursorIndexOfName);
                    _result.setName(_tmpItemName);
                    final String _tmpPathNude;
                    _tmpPathNude = _cursor.getString(_cursorIndexOfPathNude);
                    _result.setPath(_tmpPathNude);
                    final long _tmpTimeCreate;
                    _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                    _result.setTimeCreate(_tmpTimeCreate);
                    final long _tmpFileSize;
                    _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                    _result.setSize(_tmpFileSize);
                    final long _tmpTotalTime;
                    _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                    _result.setDuration(_tmpTotalTime);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _cursor.close();
                // _statement.b() runs right after the cursor closes because this statement is not
                // used again.
                _statement.b();
            }
        }

        @Override
        public f.b.f_2<CropEffect> getByPathRx(String pathNude) {
            final String _sql = "SELECT * from video_table WHERE path=?";
            // The path is bound here, when getByPathRx is called, not inside call(). Every later
            // call() reads with that same value.
            final i_2 _statement = i_2.b(_sql, 1);
            int _argIndex = 1;
            if (pathNude == null) {
                _statement.a(_argIndex);
            } else {
                _statement.a(_argIndex, pathNude);
            }
            return f.b.f_2.a(new Callable<CropEffect>() {
                @Override
                public CropEffect call() throws Exception {
                    final Cursor _cursor = __db.a(_statement);
                    try {
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                        final int _cursorIndexOfPathNude = _cursor.getColumnIndexOrThrow("path");
                        final int _cursorIndexOfTimeCreate = _cursor.getColumnIndexOrThrow("timeCreate");
                        final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
                        final int _cursorIndexOfTotalTime = _cursor.getColumnIndexOrThrow("duration");
                        final CropEffect _result;
                        // call() returns null when no row matches the path.
                        if(_cursor.moveToFirst()) {
                            _result = new CropEffect();
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _result.setId(_tmpId);
                            final String _tmpItemName;
                            _tmpItemName = _cursor.getString(_cursorIndexOfName);
                            _result.setName(_tmpItemName);
                            final String _tmpPathNude;
                            _tmpPathNude = _cursor.getString(_cursorIndexOfPathNude);
                            _result.setPath(_tmpPathNude);
                            final long _tmpTimeCreate;
                            _tmpTimeCreate = _cursor.getLong(_cursorIndexOfTimeCreate);
                            _result.setTimeCreate(_tmpTimeCreate);
                            final long _tmpFileSize;
                            _tmpFileSize = _cursor.getLong(_cursorIndexOfSize);
                            _result.setSize(_tmpFileSize);
                            final long _tmpTotalTime;
                            _tmpTotalTime = _cursor.getLong(_cursorIndexOfTotalTime);
                            _result.setDuration(_tmpTotalTime);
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
                    _statement.b();
                }
            });
        }
    }
