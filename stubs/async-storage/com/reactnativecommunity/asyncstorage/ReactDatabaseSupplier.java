/*
 * Stand-in for AsyncStorage's ReactDatabaseSupplier: opens the SQLite database in which the JS
 * side's AsyncStorage keeps its entries (database RKStorage, table catalystLocalStorage of key and
 * value), one per application.
 */
package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper
{
  static final String DATABASE_NAME = "RKStorage";
  static final String TABLE_CATALYST = "catalystLocalStorage";
  static final String KEY_COLUMN = "key";
  static final String VALUE_COLUMN = "value";

  private static ReactDatabaseSupplier sInstance;

  private final Context mContext;

  private ReactDatabaseSupplier(Context context)
  {
    super(context, DATABASE_NAME, null, 1);
    mContext = context;
  }

  public static synchronized ReactDatabaseSupplier getInstance(Context context)
  {
    Context appContext = context.getApplicationContext();
    if (sInstance == null || sInstance.mContext != appContext)
      sInstance = new ReactDatabaseSupplier(appContext);
    return sInstance;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE " + TABLE_CATALYST + " (" + KEY_COLUMN + " TEXT PRIMARY KEY, " + VALUE_COLUMN + " TEXT NOT NULL)");
  }

  /**
   * Empty here, while AsyncStorage deletes and recreates the database when the version changes.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
