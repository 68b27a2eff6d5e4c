/*
 * Defines the single SQLite table table_radar and lets SQLiteOpenHelper create it on first open
 * and rebuild it when the version passed to the constructor rises.
 */
package net.quanelix.radarmobilemobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RadarSqlLite extends SQLiteOpenHelper {
	
	public static final String TABLE_RADAR = "table_radar";
	public static final String COL_DPT = "DPT";
	public static final String COL_MARQUE = "MARQUE";
	public static final String COL_TYPE = "TYPE";
	public static final String COL_COULEUR = "COULEUR";
	public static final String COL_PLAQUE = "PLAQUE";
	public static final String COL_ID ="ID";
	
	/**
	 * ID is assigned automatically, and each of the five text columns is NOT NULL, so an insert
	 * that omits any of them fails.
	 */
	private static final String CREATE_BDD = "CREATE TABLE " + TABLE_RADAR + " (" +
											 COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
											 COL_DPT + " TEXT NOT NULL, " + 
	                                         COL_MARQUE + " TEXT NOT NULL, " +
											 COL_TYPE + " TEXT NOT NULL, " +
											 COL_COULEUR + " TEXT NOT NULL, " +
                                             COL_PLAQUE + " TEXT NOT NULL );";
	
	/**
	 * name and version go straight to SQLiteOpenHelper; a version above the stored one triggers
	 * onUpgrade on the next open.
	 */
	public RadarSqlLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_BDD);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Drop and recreate the table on any upgrade
	   {
		   // Every stored row is discarded, and onCreate then rebuilds the empty table with the
		   // current columns.
		   db.execSQL("DROP TABLE " + TABLE_RADAR + ";");
		   onCreate(db);	    
		}
	}

}
