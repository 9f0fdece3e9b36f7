/*
 * Creates and migrates the SQLite schema for the track library: folders, tracks, bookmarks,
 * global_info, alarms and playlistfiles. SQLiteOpenHelper calls onCreate on a new database file
 * and onUpgrade when the stored version is below VERSION. onCreate builds the latest schema in one
 * pass, while onUpgrade replays each step from the stored version onward. A schema change
 * therefore needs an edit in onCreate, a new guarded step in onUpgrade and a higher VERSION, or
 * new and upgraded databases will differ.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this makes the helper run onUpgrade on existing files; the last upgrade step is
	 * guarded by oldVersion <= 7, matching the value 8.
	 */
	public static final int VERSION = 8;
	public TrackDatabase(Context context) {
		// A null cursor factory selects the default cursors.
		super(context, "trackdata.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One builder is reused for every table and cleared with setLength(0); the tabs inside the
		// strings are plain whitespace to SQLite.
		StringBuilder sql = new StringBuilder();
		
		sql.append("CREATE TABLE folders");
		sql.append(" ( pid     \t\t\t\tINTEGER PRIMARY KEY AUTOINCREMENT");
		sql.append(" , parent_folder_pid\t   \tINTEGER");
		sql.append(" , path    \t\t\t\tTEXT NOT NULL");
		sql.append(" , cover_file\t\t\tTEXT");
		sql.append(" , has_subfolders    \tINTEGER");
		sql.append(" , has_sub_with_audio    INTEGER");
		sql.append(" , audio_files  \t\t\tINTEGER");
		sql.append(" , verified  \t\t\tINTEGER");
        sql.append(" , recent_track\t\t\tTEXT )");

		db.execSQL(sql.toString());
		db.execSQL("CREATE INDEX idx_folders_parent ON folders( parent_folder_pid )");

		sql.setLength(0);
		sql.append("CREATE TABLE tracks");
		sql.append(" ( pid     \t\t\t\tINTEGER PRIMARY KEY AUTOINCREMENT");
		sql.append(" , folder_pid\t    \tINTEGER NOT NULL");
		sql.append(" , filename \t\t\t\tTEXT NOT NULL");
		sql.append(" , title \t\t\t\tTEXT");
		sql.append(" , album \t\t\t\tTEXT");
		sql.append(" , artist \t\t\t\tTEXT");
		sql.append(" , cd_no    \t\t\t\tINTEGER");
		sql.append(" , track_no    \t\t\tINTEGER");
		sql.append(" , has_cover    \t\t\tINTEGER");
		sql.append(" , has_tags    \t\t\tINTEGER");
		sql.append(" , filedate    \t\t\tLONG");
		sql.append(" , verified  \t\t\tINTEGER )");

		db.execSQL(sql.toString());
		db.execSQL("CREATE INDEX idx_tracks_folder ON tracks( folder_pid )");
		
		sql.setLength(0);
		sql.append("CREATE TABLE bookmarks");
		sql.append(" ( pid     \t\t\t\tINTEGER PRIMARY KEY AUTOINCREMENT");
		// NOCASE makes filename comparisons and the (type, filename) index ignore letter case.
		sql.append(" , filename \t\t\t\tTEXT NOT NULL COLLATE NOCASE");
		sql.append(" , type \t\t\t\t\tINTEGER");
		sql.append(" , name \t\t\t\t\tTEXT");
        sql.append(" , createtime\t\t\tINTEGER");
		sql.append(" , position \t\t\t\tINTEGER");
		sql.append(" , length \t\t\t\tINTEGER");
		sql.append(" , verified  \t\t\tINTEGER )");
        
        db.execSQL(sql.toString());
        // The composite index serves lookups by type alone or by type and filename together.
        db.execSQL("CREATE INDEX idx_bookmarks_filename ON bookmarks( type, filename )");

        sql.setLength(0);
        sql.append("CREATE TABLE global_info");
        sql.append(" ( last_update\t\t\tINTEGER )");
        
        db.execSQL(sql.toString());
        
        sql.setLength(0);
        sql.append("CREATE TABLE alarms");
        sql.append(" ( type\t\t\t\t   \tINTEGER");
        sql.append(" , date    \t\t\t\tLONG");
        sql.append(" , time\t\t\t\t\tINTEGER");
        sql.append(" , active\t\t    \tINTEGER )");
        
        db.execSQL(sql.toString());
        db.execSQL("CREATE INDEX idx_alarms ON alarms( type )");
        
        sql.setLength(0);
        sql.append("CREATE TABLE playlistfiles");
        // As primary key, filename is unique, so inserting the same name twice fails with a
        // constraint error.
        sql.append(" ( filename \t\t\t\tTEXT PRIMARY KEY )");
        
        db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any SQLiteException skips all later steps. It is logged and rethrown, so the helper rolls
		// the upgrade back and does not record the new version; the next open tries it again.
		try {
			// Only this step tests equality; every later step uses <=, so an old database runs all
			// following steps in order, e.g. oldVersion 5 runs the steps for 5, 6 and 7.
			if( oldVersion == 1 )
			db.execSQL("ALTER TABLE bookmarks ADD length INTEGER");
			
			if( oldVersion <= 2 )
				db.execSQL("ALTER TABLE folders ADD recent_track TEXT");
			
			// Clears has_tags for tracks whose filename ends in .ogg, matched without regard to
			// case.
			if( oldVersion <= 3 )
				db.execSQL("update tracks set has_tags = null where filename like '%.ogg' COLLATE NOCASE");
			
			if( oldVersion <= 4 )
			{
		        StringBuilder sql = new StringBuilder();
		        sql.append("CREATE TABLE alarms");
		        sql.append(" ( type\t\t\t\t   \tINTEGER");
		        sql.append(" , date    \t\t\t\tLONG");
		        sql.append(" , time\t\t\t\t\tINTEGER");
		        sql.append(" , active\t\t    \tINTEGER )");
		        
		        db.execSQL(sql.toString());
		        db.execSQL("CREATE INDEX idx_alarms ON alarms( type )");
			}
			
			if( oldVersion <= 5 )
            {
				// Adds the two columns onCreate defines; their position differs from a new table,
				// which does not matter for access by column name.
				db.execSQL("ALTER TABLE tracks ADD filedate LONG");
				db.execSQL("ALTER TABLE tracks ADD cd_no INTEGER");
            }
			
			if( oldVersion <= 6 )
			{
	            StringBuilder sql = new StringBuilder();
	            sql.append("CREATE TABLE playlistfiles");
	            sql.append(" ( filename \t\t\t\tTEXT PRIMARY KEY )");
	            
	            db.execSQL(sql.toString());
			}

			if( oldVersion <= 7 )
            {
				// Scales position by 1000 for type 1 bookmarks, e.g. 42 becomes 42000.
				db.execSQL("update bookmarks set position = position*1000 where type = 1");
            }
    		} catch (SQLiteException e) {
    			Log.e("MortPlayer Music", "Error updating database", e);
    			throw e;
    		}		
	}
	
}
