/*
 * Room DAO implementation for Preference rows. upsert runs in a transaction through an adapter
 * that first tries the INSERT and, on a constraint conflict, falls back to the UPDATE keyed on
 * key. getAll maps every row of the preference table to a new Preference, and getCount returns the
 * row count. Each query acquires a pooled RoomSQLiteQuery and releases it, after closing its
 * cursor, in a finally block.
 */
package com.jalvitia.shared;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "CastCanBeRemovedNarrowingVariableType"})
public final class PreferenceDao_Impl implements PreferenceDao {
  private final RoomDatabase __db;

  private final EntityUpsertionAdapter<Preference> __upsertionAdapterOfPreference;

  public PreferenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfPreference = new EntityUpsertionAdapter<Preference>(new EntityInsertionAdapter<Preference>(__db) {
      @Override
      public String createQuery() {
        return "INSERT INTO `Preference` (`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Preference value) {
        // Null fields bind SQL NULL, since bindString cannot take a null value.
        if (value.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.key);
        }
        if (value.value == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.value);
        }
      }
    }, new EntityDeletionOrUpdateAdapter<Preference>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE `Preference` SET `key` = ?,`value` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Preference value) {
        if (value.key == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.key);
        }
        if (value.value == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.value);
        }
        // The third placeholder is the WHERE key, so a row is rewritten under the same key it is
        // matched by; a null key binds NULL, which "= ?" never matches, so no row is updated.
        if (value.key == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.key);
        }
      }
    });
  }

  @Override
  public void upsert(final Preference pref) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __upsertionAdapterOfPreference.upsert(pref);
      // Without this call endTransaction rolls the upsert back; an exception from upsert skips it,
      // so a failed write is never committed.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Preference> getAll() {
    final String _sql = "SELECT * FROM preference";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop; a missing column throws instead of
      // reading the wrong data.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // Presized to the cursor's row count; an empty table gives an empty list, not null.
      final List<Preference> _result = new ArrayList<Preference>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Preference _item;
        _item = new Preference();
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _item.key = null;
        } else {
          _item.key = _cursor.getString(_cursorIndexOfKey);
        }
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _item.value = null;
        } else {
          _item.value = _cursor.getString(_cursorIndexOfValue);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM preference";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) without GROUP BY returns one row, so the zero branch only covers a cursor that
      // returns no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both columns are plain strings, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
