/*
 * Defines and creates the one-table SQLite schema for accounts through SQLiteOpenHelper, with uid
 * as a text primary key, and exposes the column names that EzAccountStore uses. A version change
 * in either direction drops the table and rebuilds it empty.
 */
package com.telrinia.sdk.eztoken.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EzAccountsOpenHelper extends SQLiteOpenHelper
{
 
  public static final String TABLE_NAME = "ezaccounts";
 
  /**
   * _id is a plain INTEGER column rather than the key, and inserts in EzAccountStore never set it,
   * so it stays null.
   */
  public static final String KEY_ID = "_id";
  public static final String CUSTOMER_SERIAL = "sn";
  public static final String CUSTOMER_UID = "uid";
  public static final String CUSTOMER_GID = "gid";
  public static final String CUSTOMER_DEVICE = "device";
  public static final String TOKEN_DATE_CREATED = "dateCreated";
  
  
 
  public static final String DATABASE_NAME = "EzAccountsDatabase.db";
  /**
   * Raising this number triggers onUpgrade, which discards every stored row.
   */
  private static final int DATABASE_VERSION = 1;
 
  // Database creation sql statement
  private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER," + CUSTOMER_SERIAL + " TEXT, " +
      CUSTOMER_UID + " TEXT PRIMARY KEY," + CUSTOMER_GID + " TEXT," + CUSTOMER_DEVICE + " TEXT,"
      + TOKEN_DATE_CREATED + " TEXT)";
  
 
 
  public EzAccountsOpenHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    
  }
 
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    System.out.println(">> onCreate called....");	  
    db.execSQL(DATABASE_CREATE);
    
  }

 
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
  }

@Override
public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Downgrades reuse the drop-and-recreate path, so all data is lost here as well.
	this.onUpgrade(db, oldVersion, newVersion);
	
}

 
 
}
