/*
 * Stand-in for AsyncStorage's AsyncLocalStorageUtil: reads one entry that the JS side stored.
 */
package com.reactnativecommunity.asyncstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AsyncLocalStorageUtil
{
  /**
   * The value stored under key, or null when there is none.
   */
  public static String getItemImpl(SQLiteDatabase db, String key)
  {
    Cursor cursor = db.query(ReactDatabaseSupplier.TABLE_CATALYST, new String[] {ReactDatabaseSupplier.VALUE_COLUMN}, ReactDatabaseSupplier.KEY_COLUMN + " = ?", new String[] {key}, null, null, null);
    try
    {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
    finally
    {
      cursor.close();
    }
  }
}
