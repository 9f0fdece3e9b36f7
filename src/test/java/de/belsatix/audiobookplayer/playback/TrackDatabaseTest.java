/*
 * Checks that when TrackDatabase's upgrade from version 6 throws, the exception reaches the caller
 * and the stored version stays 6, so the step is tried again on the next open.
 */
package de.belsatix.audiobookplayer.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aFailedUpgradeStepLeavesTheOldVersionForTheNextOpen() {
		File path = context.getDatabasePath("trackdata.db");
		path.getParentFile().mkdirs();
		// a version 6 database on which the step for version 6 fails (its table is there already)
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE playlistfiles ( filename TEXT PRIMARY KEY )");
		db.execSQL("CREATE TABLE bookmarks ( type INTEGER, position INTEGER )");
		// setVersion writes SQLite's user_version, which getVersion reads back at the end.
		db.setVersion(6);
		db.close();
		try {
			// SQLiteOpenHelper runs onUpgrade and the version change in one transaction, so the
			// exception rolls both back.
			new TrackDatabase(context).getWritableDatabase();
			fail();
		} catch (SQLiteException expected) {
		}
		// Opened read-only and without the helper, so no upgrade runs again.
		db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(6, db.getVersion());
		db.close();
	}
}
