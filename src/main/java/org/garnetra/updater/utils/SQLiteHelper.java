/*
 * Opens the media player's add-on database from the player's data folder on external storage, not
 * from this app's private database directory. When the file is new, it creates the table of
 * installed add-ons.
 */
package org.garnetra.updater.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

// The media player's add-on database, in its .kodi/userdata/Database folder
public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Addons27.db";

	public SQLiteHelper(Context context) {
		// Passing a full path as the name makes SQLiteOpenHelper open that file instead of one
		// under the app's databases folder.
		super(context, databasePath(), null, 1);
	}

	private static String databasePath() {
		File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Constant.MEDIA_PLAYER_PACKAGE + "/files/.kodi/userdata/Database");
		// The folder is created first because SQLite cannot create a database file in a directory
		// that does not exist.
		folder.mkdirs();
		return new File(folder, DATABASE_NAME).getPath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps this harmless when the file already holds the table. Because addonID
		// is UNIQUE, a second row with the same add-on id is rejected.
		db.execSQL("CREATE TABLE IF NOT EXISTS installed (id INTEGER PRIMARY KEY, addonID TEXT UNIQUE, enabled BOOLEAN, installDate TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
