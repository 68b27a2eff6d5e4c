/*
 * Wraps the SQLite file radar.db, opened through RadarSqlLite, and maps rows of table_radar to
 * Radar objects. Each query method opens the database in read mode itself and closes it in its
 * finally block. insertRadar, updateRadar and deleteRadars use bdd as they find it, so the caller
 * must call open(WRITE_MODE) first and close afterwards. Queries return null rather than an empty
 * list when nothing matches or an exception is caught.
 */
package net.quanelix.radarmobilemobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RadarBDD {

	private static final int VERSION_BDD = 1;
	private static final String NOM_BDD = "radar.db";
	public static final String READ_MODE = "R";
	public static final String WRITE_MODE = "W";

	/**
	 * These indices must follow the order of getColumns, because cursorToRadars reads the columns
	 * by position.
	 */
	private static final int NUM_COL_ID = 0;
	private static final int NUM_COL_DPT = 1;
	private static final int NUM_COL_MARQUE = 2;
	private static final int NUM_COL_TYPE = 3;
	private static final int NUM_COL_COULEUR = 4;
	private static final int NUM_COL_PLAQUE = 5;

	private SQLiteDatabase bdd;

	private RadarSqlLite radarSQLite;

	public RadarBDD(Context context) {
		// On crée la BDD et sa table
		radarSQLite = new RadarSqlLite(context, NOM_BDD, null, VERSION_BDD);
	}

	public void open(String mode) {
		// Strings are compared by reference, so only the READ_MODE constant itself, or the same
		// interned literal, selects a readable database; any other value opens it writable.
		if (mode == READ_MODE) {
			// on ouvre la BDD en mode lecture
			bdd = radarSQLite.getReadableDatabase();
		} else {
			// on ouvre la BDD en mode ecriture
			bdd = radarSQLite.getWritableDatabase();
		}
	}

	public void close() {
		// on ferme l'accès à la BDD
		if (bdd != null) {
			bdd.close();
		}
	}

	public SQLiteDatabase getBDD() {
		return bdd;
	}

	public long insertRadar(Radar radar) {
		// Cree un objet contentValues
		ContentValues values = fillValues(radar);
		// On insere l'objet dans la BDD via le ContentValues
		return bdd.insert("table_radar", null, values);
	}

	public int updateRadar(int id, Radar radar) {
		// La mise a jour necessite un objet contentvalues
		ContentValues values = fillValues(radar);
		// The id is concatenated into the where clause as an integer; the result is the number of
		// rows changed.
		return bdd.update("table_radar", values,
				"ID = " + id, null);
	}

	private ContentValues fillValues(Radar radar) {
		ContentValues values = new ContentValues();
		// ID is not put, so an insert lets the database assign it, and insert returns the new row
		// id, or -1 on error.
		values.put("DPT", radar.getDpt());
		values.put("MARQUE", radar.getMarque());
		values.put("TYPE", radar.getType());
		values.put("COULEUR", radar.getCouleur());
		values.put("PLAQUE", radar.getPlaque());
		return values;
	}

	public List<Radar> getRadars(String dpt) {
		Cursor c = null;
		try {
			open(READ_MODE);
			String where = null;
			String[] whereArgs = null;
			// An empty dpt means no filter, so all rows are returned ordered by DPT; a null dpt
			// throws, is caught, and yields null.
			if (!dpt.equals("")) {
				where = "DPT= ?";
				whereArgs = new String[] { dpt };
			}
			c = bdd.query("table_radar", getColumns(), where, whereArgs,
					null, null, "DPT");
			return cursorToRadars(c);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			close();
		}
		return null;
	}

	public List<Radar> getRadarsMultiSelect(String dpt) {
		Cursor c = null;
		try {
			open(READ_MODE);
			String where = null;
			if (dpt != null) {
				where = "DPT in (" + dpt + ")";
			}
			c = bdd.query("table_radar", getColumns(), where, null,
					null, null, "DPT");
			return cursorToRadars(c);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			close();
		}
		return null;
	}

	private String[] getColumns() {
		String[] columns = { "ID", "DPT",
				"MARQUE", "TYPE",
				"COULEUR", "PLAQUE" };
		return columns;
	}

	private List<Radar> cursorToRadars(Cursor c) {
		List<Radar> radars = null;
		// Zero rows give null, not an empty list, so callers must check for null.
		if (c.getCount() == 0)
			return radars;
		else {
			c.moveToFirst();
			radars = new ArrayList<Radar>();
		}

		while (!c.isAfterLast()) {
			Radar radar = new Radar();
			radar.setId(c.getInt(NUM_COL_ID));
			radar.setDpt(c.getString(NUM_COL_DPT));
			radar.setMarque(c.getString(NUM_COL_MARQUE));
			radar.setType(c.getString(NUM_COL_TYPE));
			radar.setCouleur(c.getString(NUM_COL_COULEUR));
			radar.setPlaque(c.getString(NUM_COL_PLAQUE));
			radars.add(radar);
			c.moveToNext();
		}
		return radars;
	}

	public void deleteRadars() {
		try {
			bdd.delete("table_radar", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Radar> getRadars(String type, String couleur, String dpt) {
		Cursor c = null;
		try {
			open(READ_MODE);
			String where = null;
			// An empty type returns null without querying; the finally block still closes the
			// database.
			if (type.equals(""))
				return null;
			where = "TYPE = ? AND COULEUR LIKE ? AND DPT= ?";
			// couleur is a prefix: a value of "B" matches any colour starting with B.
			String[] whereArgs = { type, couleur + "%", dpt };
			c = bdd.query("table_radar", getColumns(), where, whereArgs,
					null, null, "DPT");
			if (c.getCount() <= 0)
				return null;
			return cursorToRadars(c);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
			close();
		}
		return null;
	}

	public List<Radar> getRadarsByPlaque(String plaque) {
		List<Radar> lr = null;
		try {
			open(READ_MODE);
			if (!plaque.equals("")) {
				// plaque goes to LIKE unchanged, so without % wildcards it matches the whole plate
				// only, ignoring ASCII case as SQLite's LIKE does by default.
				String where = "PLAQUE LIKE ?";
				Cursor c = bdd.query("table_radar", getColumns(), where,
						new String[] { plaque }, null, null, "DPT");
				if (c.getCount() > 0) {
					lr = cursorToRadars(c);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return lr;
	}
}
