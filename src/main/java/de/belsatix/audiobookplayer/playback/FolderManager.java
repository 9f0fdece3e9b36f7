package de.belsatix.audiobookplayer.playback;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import de.belsatix.audiobookplayer.MainPreferences;
import de.belsatix.audiobookplayer.R;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.PlayMode;
import de.belsatix.mortplayer.RepeatMode;
import de.belsatix.mortplayer.ShuffleMode;
import de.belsatix.mortplayer.TrackInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Class which reads and holds the folder/files structure
 * of the audio file folder.
 */
public class FolderManager {
	/**
	 * Pid for temporary folder which is not stored in database.
	 */
	public static final int FOLDER_PID_TEMP     = -2;

	/**
	 * Pid of virtual playlist folder.
	 */
	public static final int FOLDER_PID_PLAYLIST = -3;

	/**
	 * Special index for playlist folder. 
	 */
	public static final int FOLDER_INDEX_PLAYLIST = -2;

	/**
	 * Special index for invalid folder.
	 */
	public static final int FOLDER_INDEX_INVALID = -1;
	
	/**
	 * Becomes true only when a whole init run finishes without abortInit being set. An aborted or
	 * failed run leaves the previous value.
	 */
	private boolean initialized = false;
	private boolean abortInit = false;
	
	private FolderInfo rootFolder = null;
	/**
	 * Holds only folders that have playable files. currentFolderIndex, nextFolderIndex,
	 * temporaryFolderIndex and the entries of shuffleFolders are positions in this list, so
	 * adding, removing or sorting entries changes what those indices point to.
	 */
	private List<FolderInfo> foldersWithFiles = new ArrayList<FolderInfo>();
	
	/**
	 * Files of the folder at currentFolderIndex; currentFileIndex is a position in this list. -1
	 * in either index means nothing is selected.
	 */
	private List<TrackInfo> currentFiles = new ArrayList<TrackInfo>();
	private int currentFolderIndex = FOLDER_INDEX_INVALID;
	private int currentFileIndex = -1;

	/**
	 * The queued next track. nextFileIndex == -1 means nothing is queued. nextFileByUser marks a
	 * track chosen through setNextTrack; nextFileRepeat marks that the user chose the current
	 * track again.
	 */
	private List<TrackInfo> nextFiles = new ArrayList<TrackInfo>();
	private int nextFolderIndex = FOLDER_INDEX_INVALID;
	private int nextFileIndex = -1;
	private boolean nextFileByUser = false;
	private boolean nextFileRepeat = false;

	/**
	 * The temporary folder is never stored in the database. Its tracks use their list position as
	 * pid, and the folder takes the slot temporaryFolderIndex in foldersWithFiles with pid
	 * FOLDER_PID_TEMP.
	 */
	private List<TrackInfo> temporaryFiles = new ArrayList<TrackInfo>();
	private String temporaryFolderPath = null;
	private int temporaryFolderIndex = FOLDER_INDEX_INVALID;
	
	/**
	 * Playlist entries hold absolute paths in getFile(), while folder tracks hold only the file
	 * name. That is why path building differs for FOLDER_INDEX_PLAYLIST throughout.
	 */
	private List<TrackInfo> playlist = new ArrayList<TrackInfo>();
	private FolderInfo playlistFolderInfo;

	/**
	 * Position where the current pass started. gotoNextTrackAutoNext compares against it to notice
	 * that a full pass is complete and playback should stop.
	 */
	private int startFolderIndex = FOLDER_INDEX_INVALID;
	private int startFileIndex = -1;
	
	/**
	 * Pids of selected folders that have audio, in the order they were selected; folder navigation
	 * walks this order. Selected folders without audio are kept separately so they never become a
	 * navigation target.
	 */
	private List<Long> selectedFolders = new ArrayList<Long>();
	private List<Long> selectedFoldersWithoutFiles = new ArrayList<Long>();
	
	private RepeatMode repeatMode = RepeatMode.OFF;
	private RepeatMode defRepeatMode = RepeatMode.ON;
	private ShuffleMode shuffleMode = ShuffleMode.NONE;
	private PlayMode playMode = PlayMode.ALL;

	/**
	 * Upper bound for the random part of the shuffle-all lists. The current track and the queued
	 * track can add up to two entries on top.
	 */
	private int maxFilesForShuffleAll = 1000;
	
	/**
	 * In FOLDERS modes shuffleFolders is the folder play order and shuffleFolderIndex the position
	 * in it, while shuffleFiles is the order over currentFiles. In ALL mode both arrays are
	 * parallel: entry i is a (folder index, file index) pair, and shuffleFileIndex is the position
	 * in both.
	 */
	private int shuffleFolderIndex;
	private int shuffleFileIndex;
	private int[] shuffleFolders = null;
	private int[] shuffleFiles = null;
	
	private Random rand = new Random( System.currentTimeMillis() );
	
	private Comparator sortComparator;
	
	private SQLiteDatabase trackDatabase;
	public static List<String> supportedExtensions = new ArrayList<String>();
	private Id3TagReader tagReader;
	private Context context;
	
	private String currentlyReadDirectory = null;
	private String currentlyReadFile = null;
	/**
	 * An interned string literal, so this monitor is shared by every FolderManager instance and by
	 * any other code locking the same literal.
	 */
	private static final String currentlyReadLock = "readLock";

	static {
		supportedExtensions.add( ".mp3" );
		
		supportedExtensions.add( ".3gp" );
		supportedExtensions.add( ".mp4" );
		supportedExtensions.add( ".m4a" );

		supportedExtensions.add( ".mid" );
		supportedExtensions.add( ".xmf" );
		supportedExtensions.add( ".mxmf" );
		supportedExtensions.add( ".rtttl" );
		supportedExtensions.add( ".rtx" );
		supportedExtensions.add( ".imy" );
		
		supportedExtensions.add( ".ogg" );
		supportedExtensions.add( ".wav" );
		
		supportedExtensions.add( ".aac" );
		supportedExtensions.add( ".awb" );
		supportedExtensions.add( ".wma" );
		
		supportedExtensions.add( ".amr" );
		
		supportedExtensions.add( ".dcf" );
		supportedExtensions.add( ".m4b" );
		supportedExtensions.add(".flac");
		supportedExtensions.add(".fla");
	}
	
	/**
	 * Opens a writable database that stays open until close(). The playlist pseudo-folder is built
	 * once here and reused for FOLDER_INDEX_PLAYLIST and FOLDER_PID_PLAYLIST.
	 */
	public FolderManager( Context context ) {
		TrackDatabase tdb = new TrackDatabase( context );
		
		this.context = context;
		this.tagReader = new Id3TagReader( context, false );
		this.trackDatabase = tdb.getWritableDatabase();
		this.sortComparator = new TrackInfo.SmartComparator();
		
		playlistFolderInfo = new FolderInfo();
		playlistFolderInfo.setPid( FOLDER_PID_PLAYLIST );
		playlistFolderInfo.setFullPath( File.separator );
		playlistFolderInfo.setDisplayedPath( context.getString( R.string.playlist ) );
	}
	
	public void close() {
		trackDatabase.close();
	}
	
	/**
	 * Initializes the folder and file structure from given root folder.
	 * 
	 * @param rootPath Path of the root (audio books) folder
	 * @param mode Update mode 
	 */
	public synchronized void initFolderInfos( String rootPath, int mode ) {
		Log.d( "MortPlayer Audio Books", "initFolderInfos" );
		
		// All state is reset before the existence check, so an early return leaves no indices
		// pointing into the old folder list.
		rootFolder = new FolderInfo();
		rootFolder.setFullPath( rootPath );

		foldersWithFiles.clear();
		currentFolderIndex = FOLDER_INDEX_INVALID;
		currentFileIndex = -1;
		currentFiles.clear();

		nextFolderIndex = FOLDER_INDEX_INVALID;
		nextFileIndex = -1;
		nextFiles.clear();
		
		selectedFolders.clear();
		selectedFoldersWithoutFiles.clear();
		
		// The temporary folder lost its slot when foldersWithFiles was cleared;
		// readTemporaryFolder appends it again further down.
		temporaryFolderIndex = FOLDER_INDEX_INVALID;
		
		try {
			// Needs rootFolder, because the migration in createMortPlayerDirectory reads its path.
			// A failure is ignored; later writes into the directory then fail on their own.
			createMortPlayerDirectory();
		} catch( IOException e ) {
		}
		
		if( ! new File( rootPath ).exists() ) {
			Log.d( "MortPlayer Music", "media not available" );
			return;
		}
		
		abortInit = false;
		
		updateEncodings( false );
		// readFolderInfos replaces rootFolder with the database row whose parent is null, which
		// also carries the pid.
		if( mode < PlaybackService.UPDATE_VERIFY ) {
			readFolderInfos( rootPath );
			if( mode == PlaybackService.UPDATE_READ_UPD_TIME ) {
				trackDatabase.beginTransaction();
				try {
					trackDatabase.delete( "global_info", null, null );
					
					ContentValues dbValues  = new ContentValues();
					dbValues.put( "last_update", System.currentTimeMillis() );
					trackDatabase.insert( "global_info", null, dbValues );
	
					trackDatabase.setTransactionSuccessful();
				} catch( Exception e ) {
					Log.e( "MortPlayer AB", "Error reading structure", e );
				} finally {
					trackDatabase.endTransaction();
				}
			}
		}
		// An empty cache, for example on first start or after a wipe, forces a scan. With mode 0/1
		// the scan only clears global_info, so existing rows are found again by path and keep
		// their pids.
		if( mode >= PlaybackService.UPDATE_VERIFY || foldersWithFiles.isEmpty() ) {
			updateFolderInfos( rootPath, mode );
		}
		
		// Re-read after the main list is complete, so the temporary folder is appended behind the
		// scanned folders.
		if( temporaryFolderPath != null ) {
			readTemporaryFolder( temporaryFolderPath );
		}

		// fill playlist from the default playlist file
		readDefaultPlaylist();
		
		Log.d( "MortPlayer Audio Books", "update shuffle lists" );
		// Built last because the shuffle arrays index into foldersWithFiles and the playlist, and
		// both are complete only at this point.
		updateShuffleLists();
		
		if( ! abortInit ) {
			initialized = true;
		}
	}
	
	/**
	 * Updates the folder and file structure from given root folder.
	 * 
	 * @param rootPath Path of the root (audio books) folder
	 * @param mode Update mode 
	 */
	private void updateFolderInfos( String rootPath, int mode ) {
		abortInit = false;
		
		if( ! new File( rootPath ).exists() ) {
			return;
		}

		trackDatabase.beginTransaction();
		
		try {
			// verified = 0 marks every row as stale; the scan sets verified = 1 on everything it
			// finds, and the rows still at 0 are pruned afterwards. playlistfiles is emptied
			// because the scan re-inserts every playlist file it meets.
			switch( mode ) {
			case PlaybackService.UPDATE_READ:
			case PlaybackService.UPDATE_READ_UPD_TIME:
				trackDatabase.delete( "global_info", null, null );
				break;
			case PlaybackService.UPDATE_VERIFY:
				// reads everything but keeps bookmarks
				trackDatabase.execSQL( "update folders set verified = 0" );
				trackDatabase.execSQL( "update tracks  set verified = 0" );
				trackDatabase.delete( "playlistfiles", null, null );
				trackDatabase.execSQL( "update bookmarks set verified = 0" );
				trackDatabase.delete( "global_info", null, null );
				break;
			case PlaybackService.UPDATE_RELOAD:
				// reads everything but keeps bookmarks and playlists
				trackDatabase.execSQL( "update folders set verified = 0" );
				trackDatabase.execSQL( "update tracks  set verified = 0, has_tags = null" );
				trackDatabase.delete( "playlistfiles", null, null );
				trackDatabase.execSQL( "update bookmarks set verified = 0" );
				deleteTagCoversAndFolderPlaylists( false );
				trackDatabase.delete( "global_info", null, null );
				break;
			case PlaybackService.UPDATE_CLEAR:
				// deletes everything
				deleteTagCoversAndFolderPlaylists( true );
				trackDatabase.delete( "folders", null, null );
				trackDatabase.delete( "tracks", null, null );
				trackDatabase.delete( "playlistfiles", null, null );
				trackDatabase.delete( "global_info", null, null );
				trackDatabase.execSQL( "delete from sqlite_sequence where name = 'folders'" );
				trackDatabase.execSQL( "delete from sqlite_sequence where name = 'tracks'" );
				// bookmarks are only cleaned up, not deleted
				trackDatabase.execSQL( "update bookmarks set verified = 0" );
				break;
			}

			Log.d( "MortPlayer AB", "Reading structure of " + rootPath );
			
			// Covers are not decoded during the scan; getFirstCoverFile extracts them on demand
			// later.
			tagReader.setSkipCover( true );
			readSubFolder( rootFolder, mode, false, 0 );
			
			synchronized( currentlyReadLock ) {
				// Null values tell a progress observer using getCurrentlyReadDirectory that the
				// scan is finished.
				currentlyReadDirectory = null;
				currentlyReadFile = null;
			}
	
			if( ! abortInit ) {
				// Modes 0/1 never reset verified, and mode 4 deleted every row before scanning, so
				// only modes 2 and 3 can leave stale folder rows.
				if( mode > PlaybackService.UPDATE_READ_UPD_TIME && mode != PlaybackService.UPDATE_CLEAR ) {
					String mpDir = getMortPlayerDirectory();
					Cursor c = trackDatabase.rawQuery( "SELECT pid "
							+ "  FROM folders "
							+ " WHERE verified = 0 ",
							null );
					while( c.moveToNext() ) {
						// Extracted covers are named <pid>.jpg/.png/.gif. These belong to folder
						// rows that are about to be deleted.
						File f = new File( mpDir + "/" + c.getLong( 0 ) + ".jpg" );
						if( f.exists() ) {
							f.delete();
						}
						f = new File( mpDir + "/" + c.getLong( 0 ) + ".png" );
						if( f.exists() ) {
							f.delete();
						}
						f = new File( mpDir + "/" + c.getLong( 0 ) + ".gif" );
						if( f.exists() ) {
							f.delete();
						}
					}
					c.close();
					// Tracks are deleted before folders, so the subquery still sees the pids of
					// the unverified folders.
					trackDatabase.execSQL( "delete from tracks  where verified = 0 or folder_pid in ( select pid from folders  where verified = 0 )" );
					trackDatabase.execSQL( "delete from folders where verified = 0" );
				}
				
				// check on files in db because user could have deleted them
				Cursor result = trackDatabase.rawQuery(
						"SELECT pid, filename "
						+ "  FROM bookmarks "
						+ " WHERE verified = 0",
						new String[ 0 ] );
				while( result.moveToNext() ) {
					File bmFile = new File( result.getString( 1 ) );
					if( bmFile.exists() ) {
						trackDatabase.execSQL( "update bookmarks set verified = 1 where pid = " + result.getLong( 0 ) );
					}
				}
				result.close();
				
				trackDatabase.execSQL( "delete from bookmarks where verified = 0" );
				
				ContentValues dbValues = new ContentValues();
				dbValues.put( "last_update", System.currentTimeMillis() );
				// Written only on a complete scan. global_info was emptied earlier in this
				// transaction, so getLastUpdateTime finds exactly one row.
				trackDatabase.insert( "global_info", null, dbValues );
	
				trackDatabase.setTransactionSuccessful();
			}
		} catch( Exception e ) {
			Log.e( "MortPlayer AB", "Error reading structure", e );
			// a failed scan leaves the manager as it was, like an aborted one
			abortInit = true;
		} finally {
			trackDatabase.endTransaction();
		}
		
		// The scan appends folders in traversal order; sorting gives them their natural FolderInfo
		// order. This changes indices, which initFolderInfos has already reset.
		Collections.sort( foldersWithFiles );
		
		Log.d( "MortPlayer Music", "updateFolderInfos finished" );
	}
	
	/**
	 * Deletes covers which are stored on SD card
	 * because they are extracted from MP3 file.
	 * 
	 * @param withPlaylists True if folder playlists should also be deleted.
	 */
	private void deleteTagCoversAndFolderPlaylists( boolean withPlaylists ) {
		String dirName = getMortPlayerDirectory();
		
		File dir = new File( dirName );
		if( ! dir.exists() ) {
			return;
		}
		
		File[] files = dir.listFiles();
		if( files == null ) {
			return;
		}
		
		for( File delFile : files ) {
			if( ! delFile.isFile() ) {
				continue;
			}
			if( delFile.getName().equals( ".nomedia" ) ) {
				continue;
			}
			if( withPlaylists || ! delFile.getName().endsWith( ".m3u8" ) ) {
				delFile.delete();
			}
		}
	}
	
	/**
	 * Reads files from temporary folder.
	 * 
	 * @param path Path of temporary folder
	 */
	public void readTemporaryFolder( String path ) {
		FolderInfo fi;
		
		temporaryFolderPath = path;
		if( temporaryFolderIndex != FOLDER_INDEX_INVALID ) {
			fi = foldersWithFiles.get( temporaryFolderIndex );
		} else {
			fi = new FolderInfo();
			temporaryFolderIndex = foldersWithFiles.size();
			foldersWithFiles.add( fi );
		}
		
		fi.setFullPath( path );
		fi.setParentFolder( null );
		fi.setPid( FOLDER_PID_TEMP );

		// The root pid becomes the parent, so getSubFolders(root) can list the temporary folder;
		// the null set a few lines above is overwritten here.
		fi.setParentFolder( rootFolder.getPid() );
		
		temporaryFiles.clear();
		// Mode 0 together with temporaryFolder = true skips every database access in
		// readSubFolder.
		readSubFolder( fi, PlaybackService.UPDATE_READ, true, 0 );
		if( temporaryFiles.size() > 0 ) {
			// A negative pid makes sortFiles skip the saved-order and folder-playlist lookups and
			// use only the comparator.
			sortFiles( FOLDER_PID_TEMP, path, temporaryFiles );
		} else {
			// An empty temporary folder is not listed at all.
			foldersWithFiles.remove( temporaryFolderIndex );
			temporaryFolderIndex = FOLDER_INDEX_INVALID;
		}
	}
	
	/**
	 * Reads a sub folder recursively into database and on demand into given foldersWithFiles list.
	 * 
	 * @param folderInfo Info about folder to read.
	 * @param mode Init mode
	 * @param temporaryFolder true if a temporary folder is read
	 * @param level nesting level of folder.
	 */
	private void readSubFolder( FolderInfo folderInfo, int mode, boolean temporaryFolder, int level ) {
		File folderFile = new File( folderInfo.getFullPath() );
		if( ! folderFile.exists() || abortInit ) {
			return;
		}

		long folderPid = -1;
		// check if database already has info for this folder
		if( mode != PlaybackService.UPDATE_RELOAD && ! temporaryFolder ) {
			Cursor result = trackDatabase.rawQuery(
					"SELECT pid, "
					+ "       parent_folder_pid, path, "
					+ "       cover_file, has_subfolders, has_sub_with_audio, audio_files, verified "
					+ "  FROM folders "
					+ " WHERE path = ? COLLATE NOCASE",
					new String[] {
							folderInfo.getFullPath()
					} );
			// Matching is case-insensitive. Anything other than exactly one hit is treated as a
			// new folder and inserted.
			if( result.getCount() == 1 ) {
				result.moveToFirst();

				Long backupFolder = folderInfo.getParentFolder();
				fillFolderInfoFromCursor( folderInfo, result );
				folderPid = folderInfo.getPid();
				folderInfo.setParentFolder( backupFolder );
			}
			result.close();
		}
		
		// The temporary folder keeps FOLDER_PID_TEMP and never gets a row.
		if( folderPid == -1 && ! temporaryFolder ) {
			// create folder
			ContentValues dbValues = new ContentValues();
			dbValues.put( "path", folderInfo.getFullPath() );
			folderPid = trackDatabase.insert( "folders", null, dbValues );
			folderInfo.setPid( folderPid );
		}
		
		Log.d( "MortPlayer AB", "Reading contents of " + folderInfo.getFullPath() );

		int count = 0;
		synchronized( currentlyReadLock ) {
			currentlyReadDirectory = folderInfo.getDisplayedPath();
		}
		List<File> subfolders = new ArrayList<File>();
		// listFiles returns null for a non-directory or an I/O error; the folder then counts as
		// empty.
		if( folderFile.listFiles() != null ) {
			for( File dirEntry : folderFile.listFiles() ) {
				if( abortInit ) {
					break;
				}
				if( dirEntry.getName().startsWith( "." ) ) {
					continue;
				}
				if( dirEntry.isDirectory() ) {
					if( temporaryFolder || level >= 10 ) {
						// no sub folders for temporary folder and below level 10
						continue;
					}
					subfolders.add( dirEntry );
				} else if( dirEntry.isFile() ) {
					if( isSupportedFile( dirEntry ) ) {
						boolean foundFile = false;
						
						if( temporaryFolder ) {
							TrackInfo ti = new TrackInfo();
							ti.setFile( dirEntry.getName() );
							
							ti.setAlbum( folderInfo.getDisplayedPath() );
							// isSupportedFile guarantees a dot after the last separator, so the
							// substring is safe. For example, "01 Intro.mp3" becomes the title "01
							// Intro".
							ti.setTitle( dirEntry.getName().substring( 0, dirEntry.getName().lastIndexOf( '.' )) );
							ti.setHasTags( null );
							ti.setHasCover( false );
							// The pid equals the position in temporaryFiles.
							ti.setPid( (long) temporaryFiles.size() );
							ti.setFileDate( dirEntry.lastModified() );
							
							temporaryFiles.add( ti );
						} else {
							if( mode != PlaybackService.UPDATE_RELOAD ) {
								Cursor result = trackDatabase.rawQuery(
										"SELECT pid, filedate "
										+ "  FROM tracks "
										+ " WHERE folder_pid = ? "
										+ "   AND filename = ? COLLATE NOCASE",
										new String[] {
											Long.toString( folderInfo.getPid() ),
											dirEntry.getName()
									} );
								// The file date is refreshed on every scan for known tracks.
								if( result.getCount() == 1 ) {
									result.moveToFirst();
									long trackPid = result.getLong( 0 );
									Long oldFileDate = result.getLong( 1 );
									trackDatabase.execSQL( "UPDATE tracks "
											+ "SET verified = 1 "
											+ ", filedate = " + dirEntry.lastModified()
											+ " WHERE pid = " + trackPid );
									
									// force tag update if changed file date
									if( oldFileDate == null || dirEntry.lastModified() > oldFileDate ) {
										trackDatabase.execSQL( "UPDATE tracks SET has_tags = null WHERE pid = " + trackPid );
									}
									
									foundFile = true;
								}
								result.close();
							}
							if( !foundFile ) {
								ContentValues dbValues = new ContentValues();
								dbValues.put( "folder_pid", folderPid );
								dbValues.put( "filename", dirEntry.getName() );
								dbValues.put( "filedate", dirEntry.lastModified() );
								dbValues.put( "verified", 1 );
								trackDatabase.insert( "tracks", null, dbValues );
							}
							// Keeps automatic and user bookmarks of this file from being pruned
							// after the scan. sqlEscapeString quotes the path for inline SQL.
							trackDatabase.execSQL( "UPDATE bookmarks SET verified = 1 WHERE filename = " + DatabaseUtils.sqlEscapeString( dirEntry.getAbsolutePath() ) );
						}
						count++;
					} else if( isPlaylistFile( dirEntry ) ) {
						// Every playlist file found under the root is registered for
						// getPlaylistFiles.
						ContentValues dbValues = new ContentValues();
						dbValues.put( "filename", dirEntry.getAbsolutePath() );
						trackDatabase.insert( "playlistfiles", null, dbValues );
					}
				}
			}
		}
		if( abortInit ) {
			return;
		}
		
		// Counts only supported audio files directly in this folder, not in its subfolders.
		folderInfo.setPlayableFiles( count );
		if( count > 0 && ! temporaryFolder ) {
			foldersWithFiles.add( folderInfo );
		}
		
		if( subfolders.size() > 0 ) {
			for( File file : subfolders ) {
				if( abortInit ) { break; }
				
				// Guards against a listing that returns the folder itself, which would recurse
				// without end.
				if( ! file.getAbsolutePath().equalsIgnoreCase( folderFile.getAbsolutePath() ) ) {
					FolderInfo subFolderInfo = new FolderInfo();
					subFolderInfo.setParentFolder( folderPid );
					subFolderInfo.setFullPath( file.getAbsolutePath() );

					readSubFolder( subFolderInfo, mode, false, level + 1 );
					// The flag propagates upward through the recursion: a folder is marked if any
					// descendant has audio.
					if( subFolderInfo.getHasPlayableFilesInSubfolders() || subFolderInfo.getPlayableFiles() > 0 ) {
						folderInfo.setHasPlayableFilesInSubfolders( true );
					}
				}
			}
		}
		
		if( abortInit || temporaryFolder ) {
			return;
		}

		// write subfolder info and mark existing folders
		ContentValues values;
		values = new ContentValues();
		values.put( "parent_folder_pid", folderInfo.getParentFolder() );
		values.put( "has_subfolders", subfolders.size() > 0 ? 1 : 0 );
		values.put( "has_sub_with_audio", folderInfo.getHasPlayableFilesInSubfolders() ? 1 : 0 );
		values.put( "audio_files", folderInfo.getPlayableFiles() );
		// Covers are not resolved by the scan; getFirstCoverFile handles them separately.
		values.put( "cover_file", (String) null );
		values.put( "verified", 1 );
		trackDatabase.update( "folders", values, "pid = ?",
				new String[] { Long.toString( folderPid ) } );
	}
	
	/**
	 * Reads existing folders and files from database to memory.
	 * 
	 * @param rootPath Path of the root (audio books) folder
	 */
	private void readFolderInfos( String rootPath ) {
		Log.d( "MortPlayer AB", "Load saved folder data" );
		boolean foundRootFolder = false;
		
		foldersWithFiles.clear();
		currentFolderIndex = FOLDER_INDEX_INVALID;
		currentFileIndex = -1;
		
		Cursor result = trackDatabase.rawQuery(
				"SELECT pid, "
				+ "       parent_folder_pid, path, "
				+ "       cover_file, has_subfolders, has_sub_with_audio, audio_files, verified "
				+ "  FROM folders "
				+ " WHERE audio_files > 0 "
				+ " ORDER BY path COLLATE NOCASE",
				null );
		while( result.moveToNext() ) {
			FolderInfo fi = createFolderInfoFromCursor( result );
			foldersWithFiles.add( fi );
			if( fi.getParentFolder() == null ) {
				rootFolder = fi;
				foundRootFolder = true;
				Log.d( "MortPlayer AB", "Root folder: " + fi.getFullPath() );
			}
		}
		result.close();
		
		if( ! foundRootFolder ) {
			result = trackDatabase.rawQuery(
					"SELECT pid, "
					+ "       parent_folder_pid, path, "
					+ "       cover_file, has_subfolders, has_sub_with_audio, audio_files, verified "
					+ "  FROM folders "
					+ " WHERE parent_folder_pid IS NULL",
					null );
			
			if( result.moveToNext() ) {
				FolderInfo fi = createFolderInfoFromCursor( result );
				rootFolder = fi;
			}
			result.close();
		}
	}
	
	/**
	 * Checks if given file is supported by MP framework.
	 * 
	 * @param file File object of given file
	 * @return true if supported
	 */
	public boolean isSupportedFile( File file ) {
		String filename = file.getAbsolutePath();
		if( filename.lastIndexOf( '.' ) > filename.lastIndexOf( File.separatorChar ) ) {
			String ext = filename.substring( filename.lastIndexOf( '.' ) ).toLowerCase();
			if( supportedExtensions.contains( ext ) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if given file is a playlist file.
	 * 
	 * @param file File object of given file
	 * @return true if playlist file
	 */
	public boolean isPlaylistFile( File file ) {
		String filename = file.getAbsolutePath();
		if( filename.lastIndexOf( '.' ) > filename.lastIndexOf( File.separatorChar ) ) {
			String ext = filename.substring( filename.lastIndexOf( '.' ) ).toLowerCase();
			if( ext.equals( ".m3u" ) || ext.equals( ".m3u8") || ext.equals( ".asx" ) || ext.equals( ".pls" ) ) {
				return true;
			}
		}
		return false;
	}
	
	public void abortInit() {
		abortInit = true;
	}
	
	public int getFolderCount() {
		return foldersWithFiles.size();
	}
	
	/**
	 * Finds folder id of a path of a folder.
	 * 
	 * @param folder Path of folder.
	 * @return id of found folder or -1
	 */
	public long findFolder( String folder ) {
		long pos = -1;
		for( int i = 0; i < foldersWithFiles.size(); i++ ) {
			if( folder.equals( foldersWithFiles.get( i ).getFullPath() ) ) {
				pos = foldersWithFiles.get( i ).getPid();
				break;
			}
		}
		return pos;
	}
	
	/**
	 * Returns path of current folder
	 * 
	 * @return Path of current folder (may be null)
	 */
	public String getCurrentFolderPath() {
		if( currentFolderIndex < 0 || currentFolderIndex >= foldersWithFiles.size() ) {
			return null;
		}
		return foldersWithFiles.get( currentFolderIndex ).getFullPath();
	}
	
	/**
	 * Returns info of current folder
	 * 
	 * @return Info of current folder (may be null)
	 */
	public FolderInfo getCurrentFolderInfo() {
		return getFolderInfoByIndex( currentFolderIndex );
	}
	
	/**
	 * Returns FolderInfo by index in foldersWithFiles list.
	 * 
	 * @param index Index in foldersWithFiles list
	 * @return Info of folder or null
	 */
	public FolderInfo getFolderInfoByIndex( int index ) {
		// FOLDER_INDEX_PLAYLIST maps to the pseudo-folder. -1 and any out-of-range index yield
		// null.
		if( index == FOLDER_INDEX_PLAYLIST ) {
			return playlistFolderInfo;
		}
		if( index < 0 || index >= foldersWithFiles.size() ) {
			return null;
		}
		return foldersWithFiles.get( index );
	}

	/**
	 * Returns FolderInfo for folder by id from db.
	 * 
	 * @param folderId Folder id
	 * @return Info of folder or null
	 */
	public FolderInfo getFolderInfoById( long folderId ) {
		FolderInfo fi = null;
		
		if( folderId == FOLDER_PID_TEMP && temporaryFolderIndex != FOLDER_INDEX_INVALID ) {
			fi = foldersWithFiles.get( temporaryFolderIndex );
		} else if( folderId == FOLDER_PID_PLAYLIST ) {
			fi = playlistFolderInfo;
		} else {
			Cursor result = trackDatabase.rawQuery(
					"SELECT pid, parent_folder_pid, path, cover_file, has_subfolders, has_sub_with_audio, audio_files, verified "
					+ "  FROM folders "
					+ " WHERE pid = ?",
					new String[] {
							Long.toString( folderId )
					} );
			if( result.getCount() == 1 ) {
				result.moveToFirst();
				fi = createFolderInfoFromCursor( result );
			}
			result.close();
		}
		
		return fi;
	}
	
	/**
	 * Creates a FolderInfo object from current position of given database cursor.
	 *  
	 * @param result Database cursor
	 * @return FolderInfo object of db record at current position of cursor.
	 */
	private FolderInfo createFolderInfoFromCursor( Cursor result ) {
		FolderInfo fi = new FolderInfo();
		fillFolderInfoFromCursor( fi, result );
		return fi;
	}
	
	/**
	 * Fills a FolderInfo object with values read from current position of given database cursor.
	 *  
	 * @param fi Folder info object to fill
	 * @param result Database cursor
	 */
	private void fillFolderInfoFromCursor( FolderInfo fi, Cursor result ) {
		fi.setPid( result.getLong( 0 ) );

		if( result.isNull( 1 ) ) {
			fi.setParentFolder( null );
		} else {
			fi.setParentFolder( result.getLong( 1 ) );
		}

		fi.setFullPath( result.getString( 2 ) );
		if( result.isNull( 3 ) ) {
			fi.setCoverFile( null );
		} else {
			fi.setCoverFile( result.getString( 3 ) );
		}
		fi.setHasSubfolders( result.getInt( 4 ) == 1 );
		fi.setHasPlayableFilesInSubfolders( result.getInt( 5 ) == 1 );
		fi.setPlayableFiles( result.getInt( 6 ) );
	}
	
	/**
	 * Retrieves all folder info objects which are children of a folder.
	 * 
	 * @param parentPid Pid of parent folder
	 * @return List of child folder info objects. Never null.
	 */
	public List<FolderInfo> getSubFolders( long parentPid ) {
		List<FolderInfo> result = new ArrayList<FolderInfo>();
		
		Cursor childs = trackDatabase.rawQuery(
				"SELECT pid, parent_folder_pid, path, cover_file, has_subfolders, has_sub_with_audio, audio_files, verified "
				+ "  FROM folders "
				+ " WHERE parent_folder_pid = ? "
				+ " ORDER BY has_sub_with_audio DESC, path COLLATE NOCASE",
				new String[] { Long.toString( parentPid ) } );

		while( childs.moveToNext() ) {
			result.add( createFolderInfoFromCursor( childs ) );
		}
		childs.close();
		
		if( temporaryFolderIndex != FOLDER_INDEX_INVALID && parentPid == rootFolder.getPid() ) {
			result.add( foldersWithFiles.get( temporaryFolderIndex ) );
		}
		
		return result;
	}

	/**
	 * Returns folder info object by folder name read from db.
	 * 
	 * @param foldername Folder name
	 * @return Info object of folder or null.
	 */
	public FolderInfo getFolderInfo( String foldername ) {
		FolderInfo result = null;
		Cursor childs = trackDatabase.rawQuery(
				"SELECT pid, parent_folder_pid, path, cover_file, has_subfolders, has_sub_with_audio, audio_files, verified "
				+ "  FROM folders "
				+ " WHERE path = ? COLLATE NOCASE",
				new String[] { foldername } );
		
		if( childs.moveToNext() ) {
			result = createFolderInfoFromCursor( childs );
		}
		childs.close();
		
		return result;
	}

	/**
	 * Returns number of files in current folder
	 * 
	 * @return Files in current folder
	 */
	public int getFileCount() {
		// Also covers FOLDER_INDEX_PLAYLIST, which is negative but not -1.
		if( currentFolderIndex == FOLDER_INDEX_INVALID )
			return 0;
		
		return currentFiles.size();
	}
	
	/**
	 * Returns all folders with audio files.
	 * It's just the reference to internal list and not a new list.
	 * 
	 * @return List of all folders with audio files
	 */
	public List<FolderInfo> getFoldersWithFiles() {
		return foldersWithFiles;
	}
	
	/**
	 * Returns path and filename of current track to play.
	 * @return Path to track to play or null if no track available
	 */
	public String getTrackPath() {
		String trackPath = null;

		// Playlist entries already hold absolute paths. If the list shrank below currentFileIndex,
		// the index is clamped to the last entry; for example, index 5 in a 3-entry playlist
		// becomes 2.
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			if( currentFileIndex >= playlist.size() ) {
				if( playlist.size() == 0 ) {
					return trackPath;
				} else {
					currentFileIndex = playlist.size() - 1;
				}
			}
			trackPath = playlist.get( currentFileIndex ).getFile();
		} else if(
				currentFolderIndex != FOLDER_INDEX_INVALID &&
				currentFolderIndex < foldersWithFiles.size() &&
				currentFileIndex >= 0 &&
				currentFileIndex < currentFiles.size() ) {
			// Folder tracks store bare names, so the folder path is prefixed here.
			trackPath = foldersWithFiles.get( currentFolderIndex ).getFullPath() + "/" + currentFiles.get( currentFileIndex ).getFile();
		}
		
		return trackPath;
	}

	/**
	 * Returns info object of current track.
	 * 
	 * @return TrackInfo object of current track or null if none available
	 */
	public TrackInfo getTrackInfo() {
		TrackInfo ti = null;
		
		if( currentFileIndex >= 0 && currentFileIndex < currentFiles.size() ) {
			ti = currentFiles.get( currentFileIndex );
			// Tags are read lazily on first access to the current track. After that, a cover for
			// the folder is extracted if possible; the playlist has no folder cover.
			if( ti.getHasTags() == null ) {
				if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
					readTagInfos( playlistFolderInfo, ti );
				} else if( currentFolderIndex >= 0 && currentFolderIndex < foldersWithFiles.size() ) {
					readTagInfos( foldersWithFiles.get( currentFolderIndex ), ti );
					getFirstCoverFile( foldersWithFiles.get( currentFolderIndex ).getFullPath(), true );
				}
			}
		}
		return ti;
	}
	
	/**
	 * Moves to first folder with audio files.
	 * 
	 * @return True if a folder with files is available
	 */
	public boolean gotoFirstFolder() {
		if( foldersWithFiles.size() > 0 ) {
			// The shuffle modes rely on updateShuffleLists having filled the arrays. In ALL mode
			// the first pair sets both the folder and the file.
			switch( shuffleMode ) {
			case FOLDERS:
			case FILES_THEN_FOLDERS:
				shuffleFolderIndex = 0;
				currentFolderIndex = shuffleFolders[ 0 ];
				break;
			case ALL:
				shuffleFileIndex = 0;
				currentFolderIndex = shuffleFolders[ 0 ];
				currentFileIndex = shuffleFiles[ shuffleFileIndex ];
				break;
			default:
				if( selectedFolders.size() == 0 ) {
					currentFolderIndex = 0;
				} else {
					gotoFolder( selectedFolders.get( 0 ) );
				}
				break;
			}
		} else {
			currentFolderIndex = FOLDER_INDEX_INVALID;
		}

		// Re-reading the files and dropping the queued track makes the new folder start fresh.
		readFilesOfCurrentFolder();
		nextFileIndex = -1;
		
		return currentFolderIndex != FOLDER_INDEX_INVALID;
	}
	
	/**
	 * Search next folder based on current shuffle and play mode but doesn't change folder.
	 * 
	 * @param current Pid of current folder.
	 * @return Next folder's pid
	 */
	public long getNextFolderId( long current ) {
		long nextId = -1;
		int index;
		
		if( current == -1 ) {
			index = currentFolderIndex;
		} else if( current == FOLDER_PID_PLAYLIST ) {
			index = FOLDER_INDEX_PLAYLIST;
		} else {
			index = findFolderIdInFoldersWithFiles( current );
		}
		
		if( index == FOLDER_INDEX_INVALID || foldersWithFiles.size() <= 0 ) {
			return nextId;
		}
		
		if( selectedFolders.size() == 0 ) {
			// select next normal folder
			if( index == FOLDER_INDEX_PLAYLIST ) {
				nextId = foldersWithFiles.get( 0 ).getPid();
			} else if( index == foldersWithFiles.size() - 1 && playlist.size() > 0 ) {
				nextId = FOLDER_PID_PLAYLIST;
			} else {
				int pos = ( index + 1 ) % foldersWithFiles.size();
				nextId = foldersWithFiles.get( pos ).getPid();
			}
		} else {
			int indexInSelected = -1;
			
			if( current >= 0 ) {
				for( int i = 0; i < selectedFolders.size(); i++ ) {
					if( selectedFolders.get( i ) == current ) {
						indexInSelected = i;
						break;
					}
				}
			}
			if( indexInSelected != -1 ) {
				if( indexInSelected == selectedFolders.size() - 1 && playlist.size() > 0 ) {
					nextId = FOLDER_PID_PLAYLIST;
				} else {
					int pos = ( indexInSelected + 1 ) % selectedFolders.size();
					nextId = selectedFolders.get( pos );
				}
			} else {
				// select first selected
				nextId = selectedFolders.get( 0 ).intValue();
			}
		}
		
		return nextId;
	}
	
	/**
	 * Moves to next folder with audio files based on shuffle mode.
	 * 
	 * @param skipPlaylist If true the playlist folder is not entered.
	 * @return True if a new folder is available
	 */
	public boolean gotoNextFolder( boolean skipPlaylist ) {
		boolean result;
		// A queued track inside the folder being left is dropped, so the same sequence is not
		// played twice.
		if( nextFileIndex != -1 && nextFolderIndex == currentFolderIndex ) {
			// reset to prevent double playing of same file sequence
			nextFileIndex = -1;
			nextFileByUser = false;
		}

		// Track navigation passes skipPlaylist = true. A track the user queued in another folder
		// then takes precedence over the normal folder order.
		if( skipPlaylist && nextFileByUser && nextFileIndex != -1 && nextFolderIndex != FOLDER_INDEX_INVALID ) {
			// user selected the next track
			currentFolderIndex = nextFolderIndex;
			readFilesOfCurrentFolder();
			if( shuffleMode.equals( ShuffleMode.ALL ) ){
				fillShuffleAll();
			}
			nextFileIndex = -1;
			result = true;
		} else if( currentFolderIndex == FOLDER_INDEX_PLAYLIST && playlist.size() > 0 && skipPlaylist ) {
			// repeat playlist
			repeatFolder();
			result = true;
		} else {
			currentFiles.clear();
			// Advances one step per pass until a folder yields files, for one round at most.
			int passes = 0;
			while( foldersWithFiles.size() > 0 && currentFiles.size() == 0 && passes++ <= foldersWithFiles.size() ) {
				ShuffleMode tmpShuffleMode = shuffleMode;
				// The playlist can have its own modes (see setDefaultModes), so leaving it uses
				// the default shuffle mode from the preferences.
				if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
					tmpShuffleMode = getDefaultShuffleMode();
				}
				switch( tmpShuffleMode ) {
				case FOLDERS:
				case FILES_THEN_FOLDERS:
					if( shuffleFolders == null || shuffleFolders.length != foldersWithFiles.size() ) {
						fillShuffleFolders();
					}
					if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
						shuffleFolderIndex = 0;
						currentFolderIndex = shuffleFolders[ shuffleFolderIndex ];
						// Entering a folder resets the modes to the configured defaults, unless
						// repeat-track is active, which then survives the folder change.
						if( ! isRepeatTrack() ) {
							setDefaultModes();
						}
					} else {
						if( shuffleFolderIndex == shuffleFolders.length - 1 && playlist.size() > 0 && ! skipPlaylist ) {
							shuffleFolderIndex = FOLDER_INDEX_PLAYLIST;
							currentFolderIndex = FOLDER_INDEX_PLAYLIST;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else {
							shuffleFolderIndex = ( shuffleFolderIndex + 1 ) % shuffleFolders.length;
							currentFolderIndex = shuffleFolders[ shuffleFolderIndex ];
						}
					}
					break;
				default:
					if( selectedFolders.size() == 0 ) {
						// select next normal folder
						if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
							currentFolderIndex = 0;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else if( currentFolderIndex == foldersWithFiles.size() - 1 && playlist.size() > 0 && ! skipPlaylist ) {
							currentFolderIndex = FOLDER_INDEX_PLAYLIST;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else {
							currentFolderIndex = ( currentFolderIndex + 1 ) % foldersWithFiles.size();
						}
					} else {
						if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
							// select first selected
							currentFolderIndex = findFolderIdInFoldersWithFiles( selectedFolders.get( 0 ) );
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else if( currentFolderIndex == findFolderIdInFoldersWithFiles( selectedFolders.get( selectedFolders.size() - 1 ) ) && playlist.size() > 0 && ! skipPlaylist ) {
							// end of selected folders list
							currentFolderIndex = FOLDER_INDEX_PLAYLIST;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else {
							long currFolderPid = foldersWithFiles.get( currentFolderIndex ).getPid();
							int indexInSelected = -1;
							for( int i = 0; i < selectedFolders.size(); i++ ) {
								if( selectedFolders.get( i ) == currFolderPid ) {
									indexInSelected = i;
									break;
								}
							}
							if( indexInSelected != -1 ) {
								indexInSelected = ( indexInSelected + 1 ) % selectedFolders.size();
								currentFolderIndex = findFolderIdInFoldersWithFiles( selectedFolders.get( indexInSelected ) );
								// Leaves only the switch; the while loop still reads the files of
								// the new folder.
								break;
							}
							// The current folder is outside the selection, so the selection is
							// dropped and plain list order resumes.
							clearSelectedFolders();
							currentFolderIndex = ( currentFolderIndex + 1 ) % foldersWithFiles.size();
						}
					}
					break;
				}
				nextFileIndex = -1;
				readFilesOfCurrentFolder();
			}
			
			if( currentFiles.size() == 0 ) {
				currentFolderIndex = FOLDER_INDEX_INVALID;
				result = false;
			} else {
				// The shuffle-all lists are rebuilt around the newly entered folder.
				if( shuffleMode.equals( ShuffleMode.ALL ) ){
					fillShuffleAll();
				}
				
				result = currentFolderIndex != FOLDER_INDEX_INVALID;
			}
		}
		
		return result;
	}

	/**
	 * Search previous folder based on current shuffle and play mode but doesn't change folder.
	 * 
	 * @param current Pid of current folder.
	 * @return Previous folder's pid
	 */
	public long getPrevFolderId( long current ) {
		long prevId = -1;
		int index;
		
		if( current == -1 ) {
			index = currentFolderIndex;
		} else if( current == FOLDER_PID_PLAYLIST ) {
			index = FOLDER_INDEX_PLAYLIST;
		} else {
			index = findFolderIdInFoldersWithFiles( current );
		}

		if( index == FOLDER_INDEX_INVALID || foldersWithFiles.size() <= 0 ) {
			return prevId;
		}

		if( selectedFolders.size() == 0 ) {
			if( index == FOLDER_INDEX_PLAYLIST ) {
				prevId = foldersWithFiles.get( foldersWithFiles.size() - 1 ).getPid();
			} else if( index == 0 && playlist.size() > 0 ) {
				prevId = FOLDER_PID_PLAYLIST;
			} else {
				int pos = index - 1;
				if( pos < 0 ) {
					pos = foldersWithFiles.size() - 1;
				}
				prevId = foldersWithFiles.get( pos ).getPid();
			}
		} else {
			int indexInSelected = -1;
			
			if( current >= 0 ) {
				for( int i = 0; i < selectedFolders.size(); i++ ) {
					if( selectedFolders.get( i ) == current ) {
						indexInSelected = i;
						break;
					}
				}
			}
			if( indexInSelected != -1 ) {
				if( indexInSelected == 0 && playlist.size() > 0 ) {
					prevId = FOLDER_PID_PLAYLIST;
				} else {
					int pos = indexInSelected - 1;
					if( pos < 0 ) {
						pos = selectedFolders.size() - 1;
					}
					prevId = selectedFolders.get( pos );
				}
			} else {
				// select last selected
				prevId = selectedFolders.get( selectedFolders.size() - 1 ).intValue();
			}
		}

		return prevId;
	}

	/**
	 * Moves to previous folder with audio files based on shuffle mode.
	 * 
	 * @param skipPlaylist If true the playlist folder is not entered.
	 * @return True if a new folder is available
	 */
	public boolean gotoPrevFolder( boolean skipPlaylist ) {
		nextFileIndex = -1;
		boolean result;

		// With skipPlaylist the playlist restarts instead of being left.
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST && skipPlaylist ) {
			repeatFolder();
			result = true;
		} else {
			currentFiles.clear();
			int passes = 0;
			while( foldersWithFiles.size() > 0 && currentFiles.size() == 0 && passes++ <= foldersWithFiles.size() ) {
				ShuffleMode tmpShuffleMode = shuffleMode;
				if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
					tmpShuffleMode = getDefaultShuffleMode();
				}
				switch( tmpShuffleMode ) {
				case FOLDERS:
				case FILES_THEN_FOLDERS:
					if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
						shuffleFolderIndex = shuffleFolders.length - 1;
						currentFolderIndex = shuffleFolders[ shuffleFolderIndex ];
						if( ! isRepeatTrack() ) {
							setDefaultModes();
						}
					} else {
						if( shuffleFolderIndex == 0 && playlist.size() > 0 && ! skipPlaylist ) {
							shuffleFolderIndex = FOLDER_INDEX_PLAYLIST;
							currentFolderIndex = FOLDER_INDEX_PLAYLIST;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else {
							shuffleFolderIndex--;
							if( shuffleFolderIndex < 0 ) {
								shuffleFolderIndex = shuffleFolders.length - 1;
							}
							currentFolderIndex = shuffleFolders[ shuffleFolderIndex ];
						}
					}
					break;
				default:
					if( selectedFolders.size() == 0 ) {
						// select previous normal folder
						if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
							currentFolderIndex = foldersWithFiles.size() - 1;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else if( currentFolderIndex == 0 && playlist.size() > 0 && ! skipPlaylist ) {
							currentFolderIndex = FOLDER_INDEX_PLAYLIST;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else {
							currentFolderIndex--;
							if( currentFolderIndex < 0 ) {
								currentFolderIndex = foldersWithFiles.size() - 1;
							}
						}
					} else {
						if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
							// select last selected
							currentFolderIndex = findFolderIdInFoldersWithFiles( selectedFolders.get( selectedFolders.size() - 1 ) );
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else if( currentFolderIndex == findFolderIdInFoldersWithFiles( selectedFolders.get( 0 ) ) && playlist.size() > 0 && ! skipPlaylist ) {
							// start of selected folders list
							currentFolderIndex = FOLDER_INDEX_PLAYLIST;
							if( ! isRepeatTrack() ) {
								setDefaultModes();
							}
						} else {
							long currFolderPid = foldersWithFiles.get( currentFolderIndex ).getPid();
							int indexInSelected = -1;
							for( int i = 0; i < selectedFolders.size(); i++ ) {
								if( selectedFolders.get( i ) == currFolderPid ) {
									indexInSelected = i;
									break;
								}
							}
							if( indexInSelected != -1 ) {
								indexInSelected--;
								if( indexInSelected < 0 ) {
									indexInSelected = selectedFolders.size() - 1;
								}
								currentFolderIndex = findFolderIdInFoldersWithFiles( selectedFolders.get( indexInSelected ) );
								break;
							} else {
								clearSelectedFolders();
								currentFolderIndex--;
								if( currentFolderIndex < 0 ) {
									currentFolderIndex = foldersWithFiles.size() - 1;
								}
							}
						}

					}
					break;
				}
				nextFileIndex = -1;
				readFilesOfCurrentFolder();
			}

			if( currentFiles.size() == 0 ) {
				currentFolderIndex = FOLDER_INDEX_INVALID;
				result = false;
			} else {
				nextFileIndex = -1;
				// re-read files of current folder
				readFilesOfCurrentFolder();
				
				if( shuffleMode.equals( ShuffleMode.ALL ) ){
					fillShuffleAll();
				}
				// Outside PlayMode.ALL the start point moves to the new track, so
				// gotoNextTrackAutoNext counts the pass from here.
				if( ! playMode.equals( PlayMode.ALL ) ) {
					setStartFile();
				}
				
				result = currentFolderIndex != FOLDER_INDEX_INVALID;
			}
		}
		
		return result;
	}
	
	/**
	 * Moves to given folder if available.
	 * 
	 * @param pid Pid of folder to move too.
	 * @return true if folder is available
	 */
	public boolean gotoFolder( long pid ) {
		if( pid == FOLDER_PID_PLAYLIST && playlist.size() > 0 ) {
			currentFolderIndex = FOLDER_INDEX_PLAYLIST;
			nextFileIndex = -1;
			if( ! isRepeatTrack() ) {
				setDefaultModes();
			}
			readFilesOfCurrentFolder();
			updateShuffleLists();
			return true;
		}
		for( int i = 0; i < foldersWithFiles.size(); i++ ) {
			if( foldersWithFiles.get( i ).getPid() == pid ) {
				currentFolderIndex = i;
				
				if( ! nextFileByUser || nextFolderIndex != currentFolderIndex ) {
					nextFileIndex = -1;
				}
				
				// Jumping to a folder outside the selection cancels the selection.
				if( selectedFolders.size() > 0 && ! selectedFolders.contains( pid ) ) {
					selectedFolders.clear();
				}
				
				nextFileIndex = -1;
				if( ! isRepeatTrack() ) {
					setDefaultModes();
				}
				readFilesOfCurrentFolder();
				updateShuffleLists();
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Moves to first file in current folder
	 * 
	 * @return True if a new file is available
	 */
	public boolean gotoFirstTrack() {
		if( currentFiles.size() > 0 ) {
			// FILES modes start at shuffle position 0, which fillShuffleArray fills with the
			// current file when valid. ALL mode leaves the file chosen by the shuffle-all list.
			switch( shuffleMode ) {
			case ALL:
				// current file is set by the shuffle all list
				break;
			case FILES:
			case FILES_THEN_FOLDERS:
				shuffleFileIndex = 0;
				currentFileIndex = shuffleFiles[ shuffleFileIndex ];
				break;
			default:
				currentFileIndex = 0;
				// Without shuffle, playback resumes at the folder's recent_track (matched
				// case-insensitively), or at file 0 if it is not found.
				String nextFile = getRecentFileForFolder( currentFolderIndex );
				Log.d( "MortPlayer AB", "recent file for folder: " + nextFile );
				if( nextFile != null ) {
					int i = 0;
					for( TrackInfo info : currentFiles ) {
						Log.d( "MortPlayer AB", info.getFile() );
						if( info.getFile().equalsIgnoreCase( nextFile ) ) {
							Log.d( "MortPlayer AB", "found file, index " + i );
							currentFileIndex = i;
							break;
						}
						i++;
					}
				}
				break;
			}
		} else {
			currentFileIndex = -1;
		}

		nextFileIndex = -1;
		
		if( ! playMode.equals( PlayMode.ALL ) ) {
			setStartFile();
		}
		
		return currentFileIndex != -1;
	}

	/**
	 * Moves to previous file in current folder or previous folder
	 * if we're at beginning of current folder.
	 * 
	 * @return True if a new file is available
	 */
	public boolean gotoPrevTrack() {
		nextFileIndex = -1;
		
		switch( shuffleMode ) {
		case ALL:
			int prevFolder = currentFolderIndex;
			// The ALL-mode arrays must be parallel; stepping back wraps from position 0 to the
			// last pair.
			if( shuffleFiles.length != shuffleFolders.length ) {
				throw new RuntimeException( "Invalid shuffle list for shuffle all" );
			} else {
				shuffleFileIndex--;
				if( shuffleFileIndex < 0 ) {
					shuffleFileIndex = shuffleFiles.length - 1;
				}
				currentFolderIndex = shuffleFolders[ shuffleFileIndex ];
				currentFileIndex = shuffleFiles[ shuffleFileIndex ];
			}
			if( currentFolderIndex != prevFolder ) {
				readFilesOfCurrentFolder();
			}
			break;
		case FILES:
		case FILES_THEN_FOLDERS:
			if( shuffleFileIndex > 0 ) {
				shuffleFileIndex--;
				currentFileIndex = shuffleFiles[ shuffleFileIndex ];
			} else {
				// At the start of the shuffle order the previous folder is entered and playback
				// starts at the last entry of its new shuffle order.
				gotoPrevFolderOrRepeat();
				shuffleFileIndex = shuffleFiles.length - 1;
				currentFileIndex = shuffleFiles[ shuffleFileIndex ];
			}
			break;
		default:
			if( currentFileIndex > 0 ) {
				currentFileIndex--;
			} else {
				gotoPrevFolderOrRepeat();
				// Without shuffle, the previous folder starts at its last file.
				currentFileIndex = currentFiles.size() - 1;
			}
			break;
		}
		
		if( ! playMode.equals( PlayMode.ALL ) ) {
			setStartFile();
		}
		
		return currentFileIndex != -1;
	}
	
	/**
	 * Moves to next file in current folder or next folder
	 * if we're at end of current folder.
	 * 
	 * @return True if a new file is available
	 */
	public boolean gotoNextTrack() {
		boolean moved = true;

		switch( shuffleMode ) {
		case ALL:
			int prevFolder = currentFolderIndex;
			// Parallel arrays of different length are rebuilt before stepping. Past the last pair
			// the order wraps to position 0.
			if( shuffleFolders.length != shuffleFiles.length ) {
				updateShuffleLists();
			}
			shuffleFileIndex++;
			if( shuffleFileIndex >= shuffleFiles.length ) {
				shuffleFileIndex = 0;
			}
            currentFolderIndex = shuffleFolders[ shuffleFileIndex ];
            currentFileIndex = shuffleFiles[ shuffleFileIndex ];
            if( currentFolderIndex != prevFolder ) {
				readFilesOfCurrentFolder();
            }
			break;
		case FILES:
		case FILES_THEN_FOLDERS:
			if( shuffleFileIndex < shuffleFiles.length - 1 ) {
				// A track queued in another folder is reached through gotoNextFolder, whose
				// readFilesOfCurrentFolder picks up nextFileIndex.
				if( nextFileIndex != -1 && nextFolderIndex != currentFolderIndex ) {
					// next track is in another folder
					gotoNextFolder( true );
				} else {
					shuffleFileIndex++;
					currentFileIndex = shuffleFiles[ shuffleFileIndex ];
				}
			} else {
				gotoNextFolderOrRepeat();
			}
			break;
		default:
			if( nextFileIndex == -1 ) {
				if( currentFileIndex < currentFiles.size() - 1 ) {
					currentFileIndex++;
				} else {
					gotoNextFolderOrRepeat();
				}
			} else {
				// A track queued in the same folder is jumped to directly, skipping the sequence.
				if( currentFolderIndex == nextFolderIndex ) {
					currentFileIndex = nextFileIndex;
				} else {
					gotoNextFolder( true );
				}
			}
			break;
		}
		
		// The queued track is consumed in every case.
		nextFileIndex = -1;
		
		// moved is always true, so the result only says whether a track is selected.
		return currentFileIndex != -1 ? moved : false;
	}
	
	/**
	 * Goes to previous folder or repeats current folder depending on repeat and play mode.
	 */
	private void gotoPrevFolderOrRepeat() {
		if( repeatMode.equals( RepeatMode.ON ) && playMode.equals( PlayMode.FOLDER ) ) {
			repeatFolder();
		} else {
			gotoPrevFolder( true );
		}
	}
	
	/**
	 * Goes to next folder or repeats current folder depending on repeat and play mode.
	 */
	private void gotoNextFolderOrRepeat() {
		// A folder repeat happens only while the queued next folder is the current one; otherwise
		// playback moves on to the next folder.
		if( repeatMode.equals( RepeatMode.ON ) && playMode.equals( PlayMode.FOLDER ) && nextFolderIndex == currentFolderIndex  ) {
			repeatFolder();
		} else {
			gotoNextFolder( true );
		}
	}
	
	/**
	 * Repeats current folder by going to its first file.
	 * If a next file was selected by the user, this file is used.
	 */
	private void repeatFolder() {
		shuffleFileIndex = 0;
		currentFileIndex = 0;
		
		// A track queued by the user becomes the restart point, and the file shuffle is rebuilt
		// with it first.
		if( nextFileByUser && nextFileIndex != -1 ) {
			currentFileIndex = nextFileIndex;
			fillShuffleFiles();
		}
		if( shuffleFiles == null ) {
			fillShuffleFiles();
		}
		// In FILES modes the restart takes shuffle position 0, which holds the current file after
		// fillShuffleFiles.
		if( (  shuffleMode == ShuffleMode.FILES || shuffleMode == ShuffleMode.FILES_THEN_FOLDERS ) ) {
			shuffleFileIndex = 0;
			currentFileIndex = shuffleFiles[ shuffleFileIndex ];
		}
	}

	/**
	 * Moves to next file in current folder or next folder
	 * if we're at end of current folder.
	 * This function is used by the player directly when current track
	 * ends and something should be selected as next track.
	 * A distinction between the states on selecting the next track is made.
	 * 
	 * @return True if playback should continue
	 */
	public boolean gotoNextTrackAutoNext() {
		boolean repeatOnce = false;
		
		if( repeatMode.equals( RepeatMode.ONCE ) ) {
			repeatMode = defRepeatMode;
			repeatOnce = true;
		} else if( repeatMode.equals( RepeatMode.ON ) && playMode.equals( PlayMode.TRACK ) ) {
			// do nothing, we have to repeat track
		} else {
			if( ! nextFileRepeat ) {
				gotoNextTrack();
			} else {
				nextFileByUser = false;
				nextFileRepeat = false;
			}
		}
		
		boolean repeat = currentFileIndex != -1;
		// With repeat off, playback stops once a pass is complete. Example without shuffle in
		// PlayMode.FOLDER: after the last file, gotoNextTrack enters the next folder at file 0, so
		// the result is false and that file is selected but not played.
		if( repeat && ! repeatOnce && repeatMode.equals( RepeatMode.OFF ) ) {
			switch( playMode ) {
			case TRACK:
				repeat = false;
				break;
			case FOLDER:
				if( shuffleMode.equals( ShuffleMode.ALL ) ) {
					if( currentFileIndex == startFileIndex && currentFolderIndex == startFolderIndex ) {
						repeat = false;
					} else {
						repeat = true;
					}
				} else if( shuffleMode.equals( ShuffleMode.FILES ) || shuffleMode.equals( ShuffleMode.FILES_THEN_FOLDERS ) ) {
					if( shuffleFileIndex != 0 ) {
						repeat = true;
					} else {
						repeat = false;
					}
				} else {
					if( currentFileIndex != 0 ) {
						repeat = true;
					} else {
						repeat = false;
					}
				}
				break;
			case ALL:
				if( shuffleMode.equals( ShuffleMode.ALL ) ) {
					if( shuffleFileIndex != 0 ) {
						repeat = true;
					} else {
						repeat = false;
					}
				} else if( shuffleMode.equals( ShuffleMode.FILES ) || shuffleMode.equals( ShuffleMode.FILES_THEN_FOLDERS ) ) {
					if( shuffleFileIndex == 0 && currentFolderIndex == startFolderIndex ) {
						repeat = false;
					} else {
						repeat = true;
					}
				} else {
					if( currentFileIndex == 0 && currentFolderIndex == startFolderIndex ) {
						repeat = false;
					} else {
						repeat = true;
					}
				}
				break;
			}
		}
		
		return repeat;
	}
	
	/**
	 * Moves to given file index in current folder.
	 * 
	 * @param index Index of new file in current folder
	 * @return true if a new file is selected
	 */
	public boolean gotoTrack( int index ) {
		// An out-of-range index keeps the current file, but the start point and the queue are
		// still reset.
		if( index >= 0 && index < currentFiles.size() ) {
			currentFileIndex = index;
			
			// regenerate shuffle list on user selected track
			switch( shuffleMode ) {
			case FILES:
			case FILES_THEN_FOLDERS:
				fillShuffleFiles();
				break;
			case ALL:
				fillShuffleAll();
				break;
			}
		}
		
		setStartFile();
		nextFileIndex = -1;

		return currentFileIndex != -1;
	}
	
	/**
	 * Returns all files of a folder. Files will be read from database if folder
	 * is not yet read.
	 * 
	 * @param pid Folder pid
	 * @param forceTags Forces reading of tag informations
	 * @return List of all files of this folder
	 */
	public List<TrackInfo> getFilesOfFolder( long pid, Boolean forceTags ) {
		List<TrackInfo> result = null;
		FolderInfo fi = null;
		
		if( pid == FOLDER_PID_TEMP && temporaryFolderIndex != FOLDER_INDEX_INVALID ) {
			result = temporaryFiles;
		} else if( pid == FOLDER_PID_PLAYLIST ) {
			// make sure ids match the list order
			int i = 0;
			for( TrackInfo plTrack : playlist ) {
				plTrack.setPid( (long) i );
				i++;
			}
			
			return playlist;
		} else {
			if( currentFolderIndex >= 0 && pid == foldersWithFiles.get( currentFolderIndex ).getPid() ) {
				result = currentFiles;
				fi = foldersWithFiles.get( currentFolderIndex );
			} else if( nextFolderIndex >= 0 && pid == foldersWithFiles.get( nextFolderIndex ).getPid() ) {
				result = nextFiles;
				fi = foldersWithFiles.get( nextFolderIndex );
			} else {
				int index = findFolderIdInFoldersWithFiles( pid );
				if( index != FOLDER_INDEX_INVALID ) {
					result = new ArrayList<TrackInfo>();
					readFilesOfFolder( index, result );
					fi = foldersWithFiles.get( index );
				}
			}
			
			// forceTags == null means "decide by the sort mode": the tag-based comparators need
			// tags to sort correctly.
			if( forceTags == null && ( sortComparator instanceof TrackInfo.SmartComparator || sortComparator instanceof TrackInfo.TrackNoComparator || sortComparator instanceof TrackInfo.TagComparator ) ) {
				forceTags = true;
			}
			
			if( result != null && forceTags != null && forceTags ) {
				// read tag info if not yet available
				for( TrackInfo ti : result ) {
					if( ti.getHasTags() == null ) {
						readTagInfos( fi, ti );
					}
				}
			}
		}
		
		return result;
	}
	
	public void readTagsOfFiles( long folderPid, List<TrackInfo> files ) {
		FolderInfo fi = getFolderInfoById( folderPid );
		if( fi != null ) {
			for( TrackInfo ti : files ) {
				if( ti.getHasTags() == null ) {
					readTagInfos( fi, ti );
				}
			}
			getFirstCoverFile( fi.getFullPath(), true );
		}
	}
	
	/**
	 * Returns the index of a file in a folder.
	 * 
	 * @param folderPid Folder id
	 * @param filename Filename
	 * @return index or -1
	 */
	public int getFileIndexInFolder( long folderPid, String filename ) {
		List<TrackInfo> tis = getFilesOfFolder( folderPid, null );
		for( int i = 0; i < tis.size(); i++ ) {
			if( tis.get( i ).getFile().equals( filename ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Deletes files from a folder and database.
	 * 
	 * @param folderPid Pid of folder of the files
	 * @param filenames Filenames to delete
	 */
	public void deleteFiles( long folderPid, List<String> filenames ) {
		int deletedFolderIndex = findFolderIdInFoldersWithFiles( folderPid );
		
		if( folderPid == FOLDER_PID_PLAYLIST ) {
			// For the playlist, the filenames are absolute paths. Files under the root are grouped
			// per folder pid, so the recursive call can update each folder's tracks in the
			// database.
			String root = rootFolder.getFullPath().toLowerCase();
			
			Map<Long,List<String>> filesInFolders = new HashMap<Long,List<String>>();
			
			for( String file : filenames ) {
				if( ! new File( file ).delete() ) {
					Log.d( "MortPlayer Music", "Track " + file + " couldn't be deleted" );
				}
				if( file.toLowerCase().startsWith( root ) ) {
					int lastSep = file.lastIndexOf( File.separatorChar );
					if( lastSep != -1 ) {
						String path = file.substring( 0, lastSep );
						// The recursive call runs PlaylistHelper.stripPath over these names before
						// using them.
						String baseFile = file.substring( lastSep ); // includes slash
						long tmpFolderPid = findFolder( path );
						if( tmpFolderPid != -1 ) {
							List<String> filesOfFolder;
							if( filesInFolders.containsKey( tmpFolderPid ) ) {
								filesOfFolder = filesInFolders.get( tmpFolderPid );
							} else {
								filesOfFolder = new ArrayList<String>();
								filesInFolders.put( tmpFolderPid, filesOfFolder );
							}
							if( ! filesOfFolder.contains( baseFile ) ) {
								filesOfFolder.add( baseFile );
							}
						}
					}
				}
			}
			
			// delete all real files in folder from database
			for( Long tmpFolderPid : filesInFolders.keySet() ) {
				deleteFiles( tmpFolderPid, filesInFolders.get( tmpFolderPid ) );
			}
			
			// look for files in playlist and remove them
			// Note: looping from back is important
			for( int i = playlist.size() - 1; i >= 0; i-- ) {
				for( String file : filenames ) {
					if( playlist.get( i ).getFile().equalsIgnoreCase( file ) ) {
						removeFromPlaylist( i, false );
						break;
					}
				}
			}
			saveFolderPlaylist( FOLDER_PID_PLAYLIST, playlist );
			return;
		}

		FolderInfo fi = foldersWithFiles.get( deletedFolderIndex );
		List<String> strippedFilenames = new ArrayList<String>( filenames );
		PlaylistHelper.stripPath( strippedFilenames ); // remove paths if any
		
		int count = 0;
		// Only real folders have database rows. The remaining count decides below whether the
		// folder stays listed.
		if( folderPid >= 0 ) {
			try {
				trackDatabase.beginTransaction();
	
				for( String file : strippedFilenames ) {
					trackDatabase.delete( "tracks",
							"folder_pid = ? AND filename = ?",
							new String[] {
									Long.toString( folderPid ),
									file
							} );
				}
	
				Cursor countCursor = trackDatabase.rawQuery(
						"SELECT count(*) "
						+ "  FROM tracks "
						+ " WHERE folder_pid = ? ",
						new String[] { Long.toString( folderPid ) } );
				if( countCursor.moveToNext() ) {
					count = countCursor.getInt( 0 );
				}
				countCursor.close();
				
				// audio_files must be updated before the parent walk, so this folder no longer
				// counts as a child with audio.
				trackDatabase.execSQL( "UPDATE folders SET audio_files = " + count + " WHERE pid = " + folderPid );
				fi.setPlayableFiles( count );
				
				if( count == 0 ) {
					FolderInfo tmpFi = fi;
					// Clears has_sub_with_audio upward while a parent has no child with audio
					// left. Example: in /root/a/b, if b held the only audio, emptying b clears the
					// flag on a and then checks root.
					while( tmpFi.getParentFolder() != null ) {
						tmpFi = getFolderInfoById( tmpFi.getParentFolder() );
						int parentCount = 0;
						Cursor parentCountCursor = trackDatabase.rawQuery(
								"SELECT count(*) "
								+ "  FROM folders "
								+ " WHERE parent_folder_pid = ? " +
								"   AND ( has_sub_with_audio = 1 OR audio_files > 0 )",
								new String[] { Long.toString( tmpFi.getPid() ) } );
						if( parentCountCursor.moveToNext() ) {
							parentCount = parentCountCursor.getInt( 0 );
						}
						parentCountCursor.close();
						if( parentCount == 0 ) {
							trackDatabase.execSQL( "UPDATE folders SET has_sub_with_audio= 0 WHERE pid = " + tmpFi.getPid() );
						} else {
							break;
						}
					}
				}
				
				trackDatabase.setTransactionSuccessful();
			} catch( Throwable t ) {
				// Rethrowing skips the rest of the method; endTransaction rolls the database
				// changes back.
				throw new RuntimeException( "Error deleting track(s)", t );
			} finally {
				trackDatabase.endTransaction();
			}
		} else if( folderPid == FOLDER_PID_TEMP ) {
			List<TrackInfo> toRemove = new ArrayList<TrackInfo>();
			
			for( TrackInfo ti : temporaryFiles ) {
				for( String file : strippedFilenames ) {
					if( ti.getFile().equalsIgnoreCase( file ) ) {
						toRemove.add( ti );
						break;
					}
				}
			}
			temporaryFiles.removeAll( toRemove );
			count = temporaryFiles.size();
		}
		
		// Files are removed from disk only after the database update; a failed delete is only
		// logged.
		List<String> fullFilenames = new ArrayList<String>();
		for( String file : strippedFilenames ) {
			String fullFilename = fi.getFullPath() + File.separatorChar + file;
			fullFilenames.add( fullFilename.toLowerCase() );
			if( ! new File( fullFilename ).delete() ) {
				Log.d( "MortPlayer Music", "Track " + file + " couldn't be deleted" );
			}
		}
		
		// look for files in playlist and remove them
		// Note: looping from back is important
		boolean plModified = false;
		for( int i = playlist.size() - 1; i >= 0; i-- ) {
			String plFile = playlist.get( i ).getFile().toLowerCase();
			if( fullFilenames.contains( plFile ) ) {
				removeFromPlaylist( i, false );
				plModified = true;
			}
		}
		if( plModified ) {
			saveFolderPlaylist( FOLDER_PID_PLAYLIST, playlist );
		}
		
		if( count == 0 ) {
			// no files left in deleted folder
			foldersWithFiles.remove( deletedFolderIndex );
			if( currentFolderIndex > deletedFolderIndex ) {
				currentFolderIndex--;
			}
			if( temporaryFolderIndex == deletedFolderIndex ) {
				temporaryFolderIndex = FOLDER_INDEX_INVALID;
			} else if( temporaryFolderIndex > deletedFolderIndex ) {
				temporaryFolderIndex--;
			}

			if( nextFolderIndex == deletedFolderIndex ) {
				nextFolderIndex = FOLDER_INDEX_INVALID;
				nextFileIndex = -1;
			}
			
			if( foldersWithFiles.size() > 0 ) {
				if( currentFolderIndex == deletedFolderIndex ) {
					if( currentFolderIndex >= foldersWithFiles.size() ) {
						currentFolderIndex = 0;
					}
	
					nextFolderIndex = FOLDER_INDEX_INVALID;
					nextFileIndex = -1;
	
					readFilesOfCurrentFolder();
				}
	
				if( nextFolderIndex > deletedFolderIndex ) {
					nextFolderIndex--;
				}
				
				// update shuffle lists
				updateShuffleLists();
			}
		} else {
			int newCurrentFileIndex = -1;
			
			if( deletedFolderIndex == currentFolderIndex ) {
				List<TrackInfo> updatedCurrentFiles = new ArrayList<TrackInfo>();
				
				for( int i = 0; i < currentFiles.size(); i++ ) {
					boolean deleted = false;
					
					TrackInfo ti = currentFiles.get( i );
					for( String file : strippedFilenames ) {
						if( ti.getFile().equalsIgnoreCase( file ) ) {
							deleted = true;
							break;
						}
					}
					if( ! deleted ) {
						updatedCurrentFiles.add( ti );
					}

					// Maps the old current position into the filtered list. If the current file
					// survived, this is its own new position; if it was deleted, this points at
					// the next surviving file. Example: in [a, b, c] with b current and deleted,
					// the index becomes 1, which is c. Deleting the last file gives size(), which
					// is clamped below.
					if( i == currentFileIndex ) {
						// new index of the current file
						newCurrentFileIndex = updatedCurrentFiles.size() - ( deleted ? 0 : 1 );
					}
				}
				currentFiles.clear();
				currentFiles.addAll( updatedCurrentFiles );
				
				if( newCurrentFileIndex != -1 ) {
					if( newCurrentFileIndex >= currentFiles.size() ) {
						currentFileIndex = currentFiles.size() - 1;
					} else {
						currentFileIndex = newCurrentFileIndex;
					}
				} else {
					currentFileIndex = 0;
				}
			}
			
			if( deletedFolderIndex != currentFolderIndex && ! shuffleMode.equals( ShuffleMode.ALL ) ) {
				if( deletedFolderIndex == nextFolderIndex ) {
					nextFileIndex = -1;
					nextFolderIndex = FOLDER_INDEX_INVALID;
				}
			} else {
				// resets also a user selected next file
				nextFileIndex = -1;
				nextFolderIndex = FOLDER_INDEX_INVALID;
				
				if( foldersWithFiles.size() > 0 ) {
					// update shuffle lists
					updateShuffleLists();
				}
			}
		}
	}
	
	/**
	 * Finds folder id in folders with files to get its index.
	 * 
	 * @param pid Pid of folder
	 * @return index of folder or -1
	 */
	private int findFolderIdInFoldersWithFiles( long pid ) {
		int index = FOLDER_INDEX_INVALID;
		
		for( int i = 0; i < foldersWithFiles.size(); i++ ) {
			if( foldersWithFiles.get( i ).getPid() == pid ) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Returns list of files of current folder.
	 * 
	 * @return Current files.
	 */
	public List<TrackInfo> getCurrentFiles() {
		return currentFiles;
	}

	/**
	 * Reads files of current folder.
	 * Also tries to restore the last file which was played.
	 */
	protected void readFilesOfCurrentFolder() {
		// The -1 guard stops "no folder selected" from matching an unset temporaryFolderIndex.
		if( currentFolderIndex == temporaryFolderIndex && temporaryFolderIndex != FOLDER_INDEX_INVALID ) {
			currentFiles.clear();
			currentFiles.addAll( temporaryFiles );
		} else if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			currentFiles.clear();
			currentFiles.addAll( playlist );
		} else if( currentFolderIndex == nextFolderIndex && nextFiles != null && nextFiles.size() != 0 ) {
			currentFiles.clear();
			currentFiles.addAll( nextFiles );
		} else {
			readFilesOfFolder( currentFolderIndex, currentFiles );
		}

		// In FILES modes a queued track becomes the current one, and the shuffle order is built
		// with it first.
		if( ( shuffleMode.equals( ShuffleMode.FILES ) || shuffleMode.equals( ShuffleMode.FILES_THEN_FOLDERS ) ) ) {
			if( nextFileIndex != -1 ) {
				currentFileIndex = nextFileIndex;
			}
			fillShuffleFiles();
		}

		// Outside ALL mode, a queued track wins; otherwise gotoFirstTrack restores the folder's
		// recent track. ALL mode keeps the index from the shuffle list.
		if( shuffleMode != ShuffleMode.ALL ) {
			// select at least first file
			if( nextFileIndex != -1 ) {
				currentFileIndex = nextFileIndex;
				shuffleFileIndex = 0;
			} else {
				gotoFirstTrack();
			}
		} else if( currentFileIndex >= currentFiles.size() ) {
			currentFileIndex = 0;
		}
	}
	
	/**
	 * Reads files of next folder.
	 * Also tries to restore the last file which was played.
	 */
	protected void readFilesOfNextFolder() {
		readFilesOfFolder( nextFolderIndex, nextFiles );
		if( nextFileIndex == -1 ) {
			String nextFile = getRecentFileForFolder( nextFolderIndex );
			if( nextFile != null ) {
				int i = 0;
				for( TrackInfo info : nextFiles ) {
					if( info.getFile().equalsIgnoreCase( nextFile ) ) {
						nextFileIndex = i;
						break;
					}
					i++;
				}
			}
		}
	}
	
	/**
	 * Reads files from database and returns it in given list.
	 * 
	 * @param index Index in folder array
	 * @param list List to insert loaded files to
	 */
	public synchronized void readFilesOfFolder( int index, List<TrackInfo> list ) {
		if( index == temporaryFolderIndex ) {
			list.addAll( temporaryFiles );
		} else if( index == FOLDER_INDEX_PLAYLIST ) {
			list.addAll( playlist );
		} else if( index > -1 ) {
			List<TrackInfo> newList = new ArrayList<TrackInfo>();
			
			FolderInfo folderInfo = foldersWithFiles.get( index );
			tagReader.setSkipCover( true );
			
			long pid = foldersWithFiles.get( index ).getPid();
			try {
				Cursor trackCursor = trackDatabase.rawQuery(
						"SELECT pid, filename, title, album, artist, track_no, has_cover, has_tags, cd_no, filedate "
						+ "  FROM tracks "
						+ " WHERE folder_pid = ? "
						+ " ORDER BY filename COLLATE NOCASE",
						new String[] { Long.toString( pid ) } );
				TrackInfo ti;
				while( trackCursor.moveToNext() ) {
					ti = createTrackInfo( folderInfo, trackCursor );
					newList.add( ti );
				}
				trackCursor.close();
			} catch( Throwable t ) {
				throw new RuntimeException( "Error reading files of folder " + pid, t );
			}
			
			// Tags are read before sorting, because the tag-based comparators need them.
			if( sortComparator instanceof TrackInfo.SmartComparator || sortComparator instanceof TrackInfo.TrackNoComparator || sortComparator instanceof TrackInfo.TagComparator ) {
				// read tag info if not yet available
				for( TrackInfo ti : newList ) {
					if( ti.getHasTags() == null ) {
						readTagInfos( folderInfo, ti );
					}
				}
			}
			getFirstCoverFile( folderInfo.getFullPath(), true );
			
			sortFiles( pid, folderInfo.getFullPath(), newList );
			
			list.clear();
			list.addAll( newList );
		}
	}	

	/**
	 * Order precedence: a saved order <pid>.m3u8 in the MortPlayer directory, then a
	 * .m3u/.pls/.asx file in the folder (if useFolderPlaylists, default true), then the
	 * comparator. A playlist applies only when it covers all files (allFilesExist). A negative pid
	 * skips both playlist lookups.
	 */
	private void sortFiles( long pid, String path, List<TrackInfo> files ) {
		SharedPreferences prefs = MainPreferences.getSharedPreferences( context );
		boolean foundPlaylist = false;
		
		String encoding = prefs.getString( "playlistEncoding", "" );
		if( encoding.length() == 0 ) {
			encoding = context.getString( R.string.encoding_default );
			if( encoding.startsWith( "Windows" ) ) {
				encoding = encoding.replace( "Windows", "windows" );
			}
		}
		
		// check if there is a folder playlist
		if( path != null && pid >= 0 ) {
			File baseFile = new File( getMortPlayerDirectory() + "/" + pid + ".m3u8" );
			if( baseFile.exists() ) {
				List<String> plFiles = PlaylistHelper.loadPlaylist( baseFile, encoding );
				if( plFiles != null ) {
					PlaylistHelper.stripPath( plFiles );
					if( PlaylistHelper.allFilesExist( plFiles, files ) ) {
						PlaylistHelper.sortFilesByPlaylist( plFiles, files );
						foundPlaylist = true;
					}
				}
			}
		}
		if( ! foundPlaylist ) {
			if( path != null && pid >= 0 && prefs.getBoolean( "useFolderPlaylists", true ) ) {
				FilenameFilter ff = new FilenameFilter() {
					@Override
					public boolean accept( File dir, String name ) {
						String s = name.toLowerCase();
						return s.endsWith( ".m3u" ) || s.endsWith( ".pls" ) || s.endsWith( ".asx" );
					}
				};
				File[] filesInPath = new File( path ).listFiles( ff );
				if( filesInPath != null && filesInPath.length > 0 ) {
					for( File file : filesInPath ) {
						List<String> plFiles = PlaylistHelper.loadPlaylist( file, encoding );
						if( plFiles != null ) {
							PlaylistHelper.stripPath( plFiles );
							if( PlaylistHelper.allFilesExist( plFiles, files ) ) {
								PlaylistHelper.sortFilesByPlaylist( plFiles, files );
								foundPlaylist = true;
								break;
							}
						}
					}
				}
			}
			if( ! foundPlaylist ) {
				// sort with given comparator
				Collections.sort( files, sortComparator );
			}
		}
	}
	
	/**
	 * Reads tag information of all files in database where tag
	 * information is not yet retrieved.
	 */
	public synchronized void readAllMissingTags() {
		synchronized( currentlyReadLock ) {
			currentlyReadDirectory = null;
			currentlyReadFile = null;
		}
		
		abortInit = false;
		
		ContentValues trackValues = new ContentValues();
		tagReader.setSkipCover( true );

		trackDatabase.beginTransaction();
		try {
			Cursor trackCursor = trackDatabase.rawQuery(
					"SELECT t.pid, t.filename, f.pid, f.path "
					+ "  FROM tracks t "
					+ "  JOIN folders f ON f.pid = t.folder_pid "
					+ " WHERE t.has_tags IS NULL "
					+ " ORDER BY t.folder_pid, t.filename COLLATE NOCASE",
					new String[] { } );
			long trackPid;
			String trackFile, folderPath;
			String oldFolderPath = "";
			
			currentlyReadDirectory = "";
			
			// Rows arrive ordered by folder, so a cover is extracted each time the folder changes,
			// and once more for the last folder after the loop.
			while( ! abortInit && trackCursor.moveToNext() ) {
				trackPid = trackCursor.getLong( 0 );
				trackFile = trackCursor.getString( 1 );
				folderPath = trackCursor.getString( 3 );
				
				synchronized( currentlyReadLock ) {
					currentlyReadDirectory = folderPath.substring( folderPath.lastIndexOf( File.separatorChar ) + 1 );
					currentlyReadFile = trackFile;
				}
	
				trackValues.clear();
				if( tagReader.parse( folderPath + "/" + trackFile ) ) {
					if( tagReader.getTitle() != null && tagReader.getTitle().length() > 0 ) {
						trackValues.put( "title", tagReader.getTitle() );
					}
					if( tagReader.getAlbum() != null && tagReader.getAlbum().length() > 0 ) {
						trackValues.put( "album", tagReader.getAlbum() );
					}
					if( tagReader.getArtist() != null && tagReader.getArtist().length() > 0 ) {
						trackValues.put( "artist", tagReader.getArtist() );
					}
					trackValues.put( "cd_no", tagReader.getCdNo() );
					trackValues.put( "track_no", tagReader.getTrackPos() );
					trackValues.put( "has_cover", tagReader.coverFormat == null ? 0 : 1 );
					trackValues.put( "has_tags", 1 );
					
					Log.d( "MortPlayer Music", "Update tag infos for " + folderPath +"/" + trackFile );
				} else {
					trackValues.put( "has_cover", 0 );
					trackValues.put( "has_tags", 0 );
					
					Log.d( "MortPlayer Music", "No tag infos for " + folderPath + "/" + trackFile );
				}
				trackDatabase.update( "tracks", trackValues, "pid = ?",
						new String[] { Long.toString( trackPid ) } );
				
				if( ! folderPath.equals( oldFolderPath ) ) {
					if( oldFolderPath.length() > 0 ) {
						getFirstCoverFile( oldFolderPath, true );
					}
					oldFolderPath = folderPath;
				}
			}
			if( oldFolderPath.length() > 0 ) {
				getFirstCoverFile( oldFolderPath, true );
			}
			trackCursor.close();
			trackDatabase.setTransactionSuccessful();
		} catch( Throwable t ) {
			Log.e( "MortPlayer Music", "Error updating track info", t );
		} finally {
			try {
				trackDatabase.endTransaction();
			} catch( IllegalStateException e ) {
				// might be it's closed
			}
		}
	}
	
	/**
	 * Returns current repeat mode
	 * 
	 * @return Repeat mode
	 * @see RepeatMode
	 */
	public RepeatMode getRepeatMode() {
		return repeatMode;
	}
	
	/**
	 * Sets repeat mode.
	 * 
	 * @param repeatMode Repeat mode to set
	 * @see RepeatMode
	 */
	public void setRepeatMode( RepeatMode repeatMode ) {
		// RepeatMode.ONCE is transient; defRepeatMode remembers the mode to return to after the
		// single repeat.
		this.repeatMode = repeatMode;
		if( ! repeatMode.equals( RepeatMode.ONCE ) ) {
			defRepeatMode = repeatMode;
		}
		if( ! nextFileByUser ) {
			nextFileIndex = -1;
		}
	}
	
	/**
	 * Returns active shuffle mode
	 * 
	 * @return Shuffle mode
	 * @see ShuffleMode
	 */
	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}
	
	/**
	 * Sets shuffle mode.
	 * @param shuffleMode Shuffle mode to set
	 * @see ShuffleMode
	 */
	public void setShuffleMode( ShuffleMode shuffleMode ) {
		// Runs only on an actual change. A queued track survives only if the user chose it.
		if( ! shuffleMode.equals( this.shuffleMode ) ) {
			this.shuffleMode = shuffleMode;
			if( ! nextFileByUser ) {
				nextFileIndex = -1;
			}
			updateShuffleLists();
		}
	}
	    
	/**
	 * Returns active play mode
	 * 
	 * @return Play mode
	 * @see PlayMode
	 */
	public PlayMode getPlayMode() {
		return playMode;
	}
	
	/**
	 * Sets play mode.
	 * 
	 * @param playMode Mode to set
	 * @see PlayMode
	 */
	public void setPlayMode( PlayMode playMode ) {
		if( ! playMode.equals( this.playMode ) ) {
			this.playMode = playMode;
			if( ! nextFileByUser ) {
				nextFileIndex = -1;
			}
			updateShuffleLists();
		}
	}
	
	/**
	 * Refills all shuffle lists.
	 */
	public synchronized void updateShuffleLists() {
		// The start point moves first, so the pass-end check counts from the current track.
		// ShuffleMode.NONE builds no lists.
		setStartFile();
		switch( shuffleMode ) {
		case FILES:
			fillShuffleFiles();
			break;
		case FOLDERS:
			fillShuffleFolders();
			break;
		case FILES_THEN_FOLDERS:
			fillShuffleFolders();
			fillShuffleFiles();
			break;
		case ALL:
			fillShuffleAll();
			break;
		}
	}

	/**
	 * Refills shuffleFolders and shuffleFiles arrays with folder and file indices.
	 * The length of both arrays should be equal.
	 */
	private synchronized void fillShuffleAll() {
		int start = 0;
		List<Integer> foldersDeck = new ArrayList<Integer>();
		List<Integer> filesDeck = new ArrayList<Integer>();

		if( foldersWithFiles.size() == 0 ) {
			shuffleFolders = new int[ 0 ];
			shuffleFiles   = new int[ 0 ];
			return;
		}
		
		// fill up folders from 0 to folders size
		if( playMode.equals( PlayMode.FOLDER ) || currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			shuffleFolders = new int[ 1 ];
			if( currentFolderIndex < 0 ) {
				shuffleFolders[ 0 ] = rand.nextInt( foldersWithFiles.size() );
			} else {
				shuffleFolders[ 0 ] = currentFolderIndex;
			}
		} else {
			fillShuffleFolders();
		}
		
		// fill list of all files of all folders to randomly select them from
		boolean foundCurrentTrack = false;
		boolean foundNextTrack = false;
		// Folders stop being added once the deck holds twice the limit, so huge collections are
		// not fully enumerated.
		for( int i = 0; i < shuffleFolders.length && foldersDeck.size() < maxFilesForShuffleAll * 2; i++ ) {
			FolderInfo folder = foldersWithFiles.get( shuffleFolders[ i ] );
			
			int fileCount;
			if( folder.getPid() == FOLDER_PID_PLAYLIST ) {
				fileCount = playlist.size();
			} else {
				fileCount = folder.getPlayableFiles();
			}
			
			for( int fileIndex = 0; fileIndex < fileCount; fileIndex++ ) {
				// The current and queued tracks are kept out of the deck and placed at positions 0
				// and 1 below.
				if(
						currentFileIndex != -1 &&
						shuffleFolders[ i ] == currentFolderIndex &&
						fileIndex == currentFileIndex
				) {
					// current track is added at top
					foundCurrentTrack = true;
				} else if(
						nextFileIndex != -1 &&
						shuffleFolders[ i ] == nextFolderIndex &&
						fileIndex == nextFileIndex
				) {
					// next track is added after current track
					foundNextTrack = true;
				} else {
					foldersDeck.add( shuffleFolders[ i ] );
					filesDeck.add( fileIndex );
				}
			}
		}
		
		// remove entries from all files list to fill up shuffle array of length given in settings.
		int pos = -1;
		// Example: limit 1000, deck of 1500, both current and queued found: 1002 entries, two
		// fixed and 1000 drawn at random.
		int fileCount = Math.min( maxFilesForShuffleAll, filesDeck.size() );
		if( foundCurrentTrack ) {
			fileCount++;
		}
		if( foundNextTrack ) {
			fileCount++;
		}
		
		int[] tmpShuffleFolders = new int[ fileCount ];
		int[] tmpShuffleFiles = new int[ fileCount ];

		if( foundCurrentTrack && fileCount > start ) {
			tmpShuffleFolders[ start ] = currentFolderIndex;
			tmpShuffleFiles[ start ] = currentFileIndex;
			start++;
		}
		if( foundNextTrack && fileCount > start ) {
			tmpShuffleFolders[ start ] = nextFolderIndex;
			tmpShuffleFiles[ start ] = nextFileIndex;
			start++;
		}

		// randomly pick the remaining entries
		int i = start;
		try {
			for( ; i < fileCount && filesDeck.size() > 0; i++ ) {
				pos = rand.nextInt( filesDeck.size() );
				tmpShuffleFolders[ i ] = foldersDeck.get( pos );
				tmpShuffleFiles[ i ]   = filesDeck.get( pos );
				foldersDeck.remove( pos );
				filesDeck.remove( pos );
			}
		} catch( ArrayIndexOutOfBoundsException e ) {
			throw new RuntimeException( "array index error: i=" + i + ", pos=" + pos + ", start=" + start + ", filecount=" + fileCount + ", files=" + filesDeck.size() + ", folders=" + foldersDeck.size(), e );
		}
		
		shuffleFolders = tmpShuffleFolders;
		shuffleFiles = tmpShuffleFiles;
		shuffleFileIndex = 0;
		// Side effect: the current folder and file are set from position 0. When the current track
		// was not in the deck, this selects a random one.
		currentFileIndex = shuffleFiles[ shuffleFileIndex ];
		currentFolderIndex = shuffleFolders[ shuffleFileIndex ];
	}

	/**
	 * Refills shuffleFolders array with folder indices.
	 */
	private synchronized void fillShuffleFolders() {
		// fill up folders from 0 to folders size
		if( selectedFolders.size() == 0 ) {
			int count = foldersWithFiles.size();
			shuffleFolders = new int[ count ];
			fillShuffleArray( shuffleFolders, count, currentFolderIndex, nextFileIndex != -1 ? nextFolderIndex : -1 );
		} else {
			int count = selectedFolders.size();
			shuffleFolders = new int[ count ];
			// start and queued are positions in the selection, as the array's values are
			FolderInfo current = getFolderInfoByIndex( currentFolderIndex );
			FolderInfo next = nextFileIndex != -1 ? getFolderInfoByIndex( nextFolderIndex ) : null;
			fillShuffleArray( shuffleFolders, count, current != null ? selectedFolders.indexOf( current.getPid() ) : -1, next != null ? selectedFolders.indexOf( next.getPid() ) : -1 );
			for( int index = 0; index < count; index++ ) {
				shuffleFolders[ index ] = findFolderIdInFoldersWithFiles( selectedFolders.get( shuffleFolders[ index ] ) );
			}
		}
		
		shuffleFolderIndex = 0;
	}
	
	/**
	 * Refills shuffleFiles array with file indices for current folder.
	 */
	private synchronized void fillShuffleFiles() {
		int count = currentFiles.size();
		shuffleFiles = new int[ count ];
		int nextFile = nextFileIndex;
		// The queued track is placed second only if it is in the current folder and differs from
		// the current track.
		if( nextFile != -1 && ( nextFolderIndex != currentFolderIndex || nextFile == currentFileIndex ) ) {
			nextFile = -1;
		}
		fillShuffleArray( shuffleFiles, count, currentFileIndex, nextFile );
		shuffleFileIndex = 0;
	}

	/**
	 * Refills a shuffle list with random numbers between 0 and shuffle list count minus 1.
	 * 
	 * @param array Int array to fill with random numbers.
	 * @param count Count of entries to fill.
	 * @param start Value to put at first position if valid.
	 * @param queued Optional value to put after start value.
	 */
	private void fillShuffleArray( int[] array, int count, int start, int queued ) {
		int pos = -1;
		// A queued value equal to start would otherwise be placed twice.
		if( queued == start ) {
			queued = -1;
		}
		List<Integer> deck = new ArrayList<Integer>();
		int found = 0;
		
		for( int i = 0; i < count; i++ ) {
			if( i == start ) {
				found++;
			} else
			if( i == queued ) {
				found++;
			} else {
				deck.add( i );
			}
		}
		
		if( found > 0 && start >= 0 && start < count ) {
			array[ 0 ] = start;
			if( found > 1 ) {
				array[ 1 ] = queued;
			}
		} else if( found > 0 && queued >= 0 && queued < count ) {
			array[ 0 ] = queued;
		} else {
			found = 0;
		}

		for( int i = found; i < count && deck.size() > 0; i++ ) {
			pos = rand.nextInt( deck.size() );
			array[ i ] = deck.get( pos );
			deck.remove( pos );
		}
	}
	
	public void setMaxFilesForShuffleAll( int maxFilesForShuffleAll ) {
		this.maxFilesForShuffleAll = maxFilesForShuffleAll;
	}
	
	public int getMaxFilesForShuffleAll() {
		return maxFilesForShuffleAll;
	}

	/**
	 * Returns root folder of audio books.
	 * 
	 * @return Info about root folder
	 */
	public FolderInfo getRootFolder() {
		return rootFolder;
	}
	
	/**
	 * Returns last folder structure update time.
	 * 
	 * @return last update time in millisecs or -1
	 */
	public long getLastUpdateTime() {
		Cursor c = trackDatabase.rawQuery(
				"SELECT last_update "
				+ "  FROM global_info",
				null );
		long time;
		if( c.getCount() == 1 ) {
			c.moveToFirst();
			time = c.getLong( 0 );
		} else {
			time = -1;
		}
		c.close();
		
		return time;
	}

	/**
	 * Returns if folder manager was fully initialized.
	 * 
	 * @return true if initialized
	 */
	public synchronized boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Searches for files with a filename like a search string.
	 * 
	 * @param mainFolder Folder pid to search in for search type 1
	 * @param searchType 0 = search whole structure, 1 = search only given folder
	 * @param searchString Part of the filename to search for
	 * @return List of files with folder
	 */
	public Map<FolderInfo, List<TrackInfo>> searchFile( long mainFolder, int searchType, String searchString ) {
		Map<FolderInfo, List<TrackInfo>> map = new HashMap<FolderInfo, List<TrackInfo>>();
		Cursor trackCursor = null;
		
		// sqlEscapeString wraps the value in quotes, which are stripped for use inside a LIKE
		// pattern. % and _ in the search string still act as wildcards.
		String searchLike = DatabaseUtils.sqlEscapeString( searchString );
		// remove quotes from db escaped string
		searchLike = searchLike.substring( 1, searchLike.length() - 1 );
		String searchPath = DatabaseUtils.sqlEscapeString( rootFolder.getFullPath() );
		searchPath = searchPath.substring( 1, searchPath.length() - 1 );
		
		// Type 0 matches file names, or folder paths below the root containing the string. Any
		// other search type returns an empty map.
		if( searchType == 0 ) {
			// search filenames and folder paths
			trackCursor = trackDatabase.rawQuery(
					"SELECT t.pid, t.filename, t.title, t.album, t.artist, t.track_no, t.has_cover, t.has_tags, t.cd_no, t.filedate, f.pid, f.path "
					+ "  FROM tracks t "
					+ " JOIN folders f ON f.pid = t.folder_pid "
					+ " WHERE t.filename LIKE '%" + searchLike + "%' "
					+ " OR f.path LIKE '" + searchPath + "%" + searchLike + "%' "
					+ " ORDER BY f.path, t.filename COLLATE NOCASE",
					new String[ 0 ] );
		} else if( searchType == 1 ) {
			// search only in given folder
			trackCursor = trackDatabase.rawQuery(
					"SELECT pid, filename, title, album, artist, track_no, has_cover, has_tags, cd_no, filedate, folder_pid "
					+ "  FROM tracks "
					+ " WHERE filename LIKE '%" + searchLike + "%' "
					+ "   AND folder_pid = ? "
					+ " ORDER BY filename COLLATE NOCASE",
					new String[] { Long.toString( mainFolder ) } );
		}
		
		FolderInfo folderInfo = null;
		List<TrackInfo> files = null;
		int folderPid = -1;
		if( trackCursor != null ) {
			while( trackCursor.moveToNext() ) {
				// Column 10 is the folder pid in both queries. Grouping relies on rows of one
				// folder being consecutive, which the ORDER BY gives.
				if( trackCursor.getInt( 10 ) != folderPid ) {
					folderPid = trackCursor.getInt( 10 );
					folderInfo = getFolderInfoById( folderPid );
	
					files = new ArrayList<TrackInfo>();
					map.put( folderInfo, files );
				}
	
				TrackInfo ti = createTrackInfo( folderInfo, trackCursor );
	
				if( ti.getHasTags() == null ) {
					// read tag info if not yet available
					readTagInfos( folderInfo, ti );
				}
				
				files.add( ti );
			}
			trackCursor.close();
		}
		
		return map;
	}

	/**
	 * The cursor must deliver pid, filename, title, album, artist, track_no, has_cover, has_tags,
	 * cd_no, filedate in columns 0 to 9. Tag columns are trusted only when has_tags == 1.
	 */
	private TrackInfo createTrackInfo( FolderInfo folderInfo, Cursor trackCursor ) {
		TrackInfo ti = new TrackInfo();
		
		ti.setPid( trackCursor.getLong( 0 ) );
		Integer hasTags = null;
		if( ! trackCursor.isNull( 7 ) ) {
			hasTags = trackCursor.getInt( 7 );
		}
		ti.setHasTags( hasTags );
		ti.setFile( trackCursor.getString( 1 ) );
		if( hasTags != null && hasTags == 1 ) {
			ti.setTitle( trackCursor.getString( 2 ) );
			ti.setAlbum( trackCursor.getString( 3 ) );
			ti.setArtist( trackCursor.getString( 4 ) );
			if( trackCursor.isNull( 5 ) ) {
				ti.setTrackNo( null );
			} else {
				ti.setTrackNo( trackCursor.getInt( 5 ) );
			}
			ti.setHasCover( trackCursor.getInt( 6 ) == 1 );
			if( trackCursor.isNull( 8 ) ) {
				// Without a stored CD number, CD 1 is assumed.
				ti.setCdNo( 1 );
			} else {
				ti.setCdNo( trackCursor.getInt( 8 ) );
			}
		}
		if( trackCursor.isNull( 9 ) ) {
			ti.setFileDate( 0L );
		} else {
			ti.setFileDate( trackCursor.getLong( 9 ) );
		}
		Log.d( "MortPlayer AB", "Track " + ti.getFile() + " has tag infos: " + hasTags );
		
		if( ti.getArtist() == null ) {
			ti.setArtist( "" );
		}
		// Fallbacks: the album becomes the folder's displayed path, and the title the file name
		// without extension.
		if( ti.getAlbum() == null || ti.getAlbum().length() == 0 ) {
			ti.setAlbum( folderInfo.getDisplayedPath() );
		}
		if( ti.getTitle() == null || ti.getTitle().length() == 0 ) {
			ti.setTitle( ti.getFile().substring( 0, ti.getFile().lastIndexOf( '.' ) ) );
		}
		
		return ti;
	}
	
	private void readTagInfos( FolderInfo folderInfo, TrackInfo ti ) {
		Log.d( "MortPlayer AB", "Track " + folderInfo.getFullPath() +"/" + ti.getFile() + " has no tag infos, read them" );

		ContentValues trackValues = new ContentValues();
		String filename;
		// Playlist entries already hold absolute paths.
		if( folderInfo.getPid() == FOLDER_PID_PLAYLIST ) {
			filename = ti.getFile();
		} else {
			filename = folderInfo.getFullPath() + "/" + ti.getFile();
		}
		if( tagReader.parse( filename ) ) {
			if( tagReader.getTitle() != null && tagReader.getTitle().length() > 0 ) {
				ti.setTitle( tagReader.getTitle() );
			}
			if( tagReader.getAlbum() != null && tagReader.getAlbum().length() > 0 ) {
				ti.setAlbum( tagReader.getAlbum() );
			}
			if( tagReader.getArtist() != null && tagReader.getArtist().length() > 0  ) {
				ti.setArtist( tagReader.getArtist() );
			}
			ti.setCdNo( tagReader.getCdNo() );
			ti.setTrackNo( tagReader.getTrackPos() );
			ti.setHasCover( tagReader.coverFormat != null );
			ti.setHasTags( 1 );
			
			trackValues.put( "title", tagReader.getTitle() );
			trackValues.put( "album", tagReader.getAlbum() );
			trackValues.put( "artist", tagReader.getArtist() );
			trackValues.put( "cd_no", tagReader.getCdNo() );
			trackValues.put( "track_no", tagReader.getTrackPos() );
			trackValues.put( "has_cover", tagReader.coverFormat != null ? 1 : 0 );
			trackValues.put( "has_tags", 1 );
			
			Log.d( "MortPlayer AB", "Update tag infos for " + ti.getFile() );
		} else {
			trackValues.put( "has_cover", 0 );
			trackValues.put( "has_tags", 0 );

			ti.setHasCover( false );
			ti.setHasTags( 0 );
			
			Log.d( "MortPlayer AB", "No tag infos for " + ti.getFile() );
		}

		// Playlist and temporary entries carry list positions as pid, not track rows, so only real
		// folders update the database.
		if( folderInfo.getPid() >= 0 ) {
			trackDatabase.beginTransaction();
			try {
				trackDatabase.update( "tracks", trackValues, "pid = ?",
						new String[] { Long.toString( ti.getPid() ) } );
	
				trackDatabase.setTransactionSuccessful();
			} catch( Throwable t ) {
				Log.e( "MortPlayer AB", "Error updating track info", t );
			} finally {
				try {
					trackDatabase.endTransaction();
				} catch( IllegalStateException e ) {
					// might be it's closed
				}
			}
		}
	}
	
	public void setNextTrack( long folderPid, int trackIndex ) {
		if( getCurrentFolderInfo() != null && folderPid == getCurrentFolderInfo().getPid() && trackIndex == currentFileIndex ) {
			// set repeat for next track
			nextFileRepeat = true;
			nextFileByUser = false;
			nextFileIndex = -1;
			return;
		}
		
		int folderIndex;
		
		if( folderPid == FOLDER_PID_PLAYLIST ) {
			folderIndex = FOLDER_INDEX_PLAYLIST;
		} else {
			folderIndex = findFolderIdInFoldersWithFiles( folderPid );
		}
		
		nextFileByUser = true;
		nextFileRepeat = false;
		
		int nextShuffleFileIndex;
		int savedFolderIndex, savedFileIndex;

		// Each shuffle mode is rearranged so the chosen track comes right after the current one
		// and is not played twice later.
		switch( shuffleMode ) {
		case FILES:
			nextFolderIndex = folderIndex;
			readFilesOfNextFolder();
			nextFileIndex = trackIndex;
			if( nextFolderIndex == currentFolderIndex && nextFileIndex != currentFileIndex ) {
				setNextTrackInShuffleOrder();
			}
			break;
		case FOLDERS:
			nextFolderIndex = folderIndex;
			readFilesOfNextFolder();
			setNextFolderInShuffleOrder();
			nextFileIndex = trackIndex;
			break;
		case FILES_THEN_FOLDERS:
			nextFolderIndex = folderIndex;
			readFilesOfNextFolder();
			setNextFolderInShuffleOrder();
			nextFileIndex = trackIndex;
			if( nextFolderIndex == currentFolderIndex ) {
				setNextTrackInShuffleOrder();
			}
			break;
		case ALL:
			nextShuffleFileIndex = shuffleFileIndex + 1;
			if( nextShuffleFileIndex >= shuffleFiles.length ) {
				nextShuffleFileIndex = 0;
			}
			savedFolderIndex = shuffleFolders[ nextShuffleFileIndex ];
			savedFileIndex = shuffleFiles[ nextShuffleFileIndex ];
			
			// Swaps the chosen pair into the position after the current one. Example: pairs
			// [(0,3), (1,0), (0,5)] at position 0, choosing (0,5): position 2 gets (1,0) and
			// position 1 gets (0,5).
			if( savedFolderIndex != folderIndex || savedFileIndex != trackIndex ) {
				// swap selected track with the entry after the current one
				for( int i = 0; i < shuffleFolders.length; i++ ) {
					if( shuffleFolders[ i ] == folderIndex && shuffleFiles[ i ] == trackIndex ) {
						shuffleFolders[ i ] = savedFolderIndex;
						shuffleFiles[ i ] = savedFileIndex;
						break;
					}
				}
				shuffleFolders[ nextShuffleFileIndex ] = folderIndex;
				shuffleFiles[ nextShuffleFileIndex ] = trackIndex;
			}

			nextFolderIndex = folderIndex;
			readFilesOfNextFolder();
			nextFileIndex = trackIndex;
			
			break;
		default:
			nextFolderIndex = folderIndex;
			readFilesOfNextFolder();
			nextFileIndex = trackIndex;
			break;
		}
	}
	
	/**
	 * Moves next folder in shuffle order if it's not yet in this order and
	 * fill shufflefiles of next folder.
	 */
	private void setNextFolderInShuffleOrder() {
		if( nextFolderIndex != currentFolderIndex ) {
			int posInShuffleOrder = -1;
			
			for( int i = 0; i < shuffleFolders.length; i++ ) {
				if( shuffleFolders[ i ] == nextFolderIndex) {
					posInShuffleOrder = i;
					break;
				}
			}

			if( posInShuffleOrder == -1 ) {
				clearSelectedFolders();
				fillShuffleFolders();
				
				for( int i = 0; i < shuffleFolders.length; i++ ) {
					if( shuffleFolders[ i ] == nextFolderIndex) {
						posInShuffleOrder = i;
						break;
					}
				}
			}
			
			if( posInShuffleOrder != -1 ) {
				if( posInShuffleOrder < shuffleFolderIndex && posInShuffleOrder != -1 ) {
					// The folder lies before the current position: entries shift left, and the
					// current position moves back one. Example: [A, B, C, D] at index 2 (C), next
					// is A: the result is [B, C, A, D] at index 1.
					for( int i = posInShuffleOrder; i < shuffleFolderIndex; i++ ) {
						shuffleFolders[ i ] = shuffleFolders[ i + 1 ];
					}
					shuffleFolderIndex--;
					shuffleFolders[ shuffleFolderIndex + 1 ] = nextFolderIndex;
					readFilesOfNextFolder();
				} else {
					if( posInShuffleOrder != shuffleFolderIndex + 1 ) {
						// move just behind current folder
						int savedFolderIndex = shuffleFolders[ shuffleFolderIndex + 1 ];
						shuffleFolders[ posInShuffleOrder ] = savedFolderIndex;
						shuffleFolders[ shuffleFolderIndex + 1 ] = nextFolderIndex;
					}
					readFilesOfNextFolder();
				}
			} else {
				nextFileIndex = -1;
			}
		} else {
			setCurrentFolderAsNext();
		}
	}
	
	/**
	 * Moves next track in shuffle order if it's not yet (just behind
	 * current track).
	 */
	private void setNextTrackInShuffleOrder() {
		int posInShuffleOrder = -1;
		
		for( int i = 0; i < shuffleFiles.length; i++ ) {
			if( shuffleFiles[ i ] == nextFileIndex ) {
				posInShuffleOrder = i;
				break;
			}
		}
		if( posInShuffleOrder != -1 ) {
			if( posInShuffleOrder < shuffleFileIndex ) {
				for( int i = posInShuffleOrder; i < shuffleFileIndex; i++ ) {
					shuffleFiles[ i ] = shuffleFiles[ i + 1 ];
				}
				shuffleFileIndex--;
				shuffleFiles[ shuffleFileIndex + 1 ] = nextFileIndex;
			} else {
				// move just behind current track
				if( posInShuffleOrder != shuffleFileIndex + 1 ) {
					int savedFileIndex = shuffleFiles[ shuffleFileIndex + 1 ];
					shuffleFiles[ posInShuffleOrder ] = savedFileIndex;
					shuffleFiles[ shuffleFileIndex + 1 ] = nextFileIndex;
				}
			}
		}
	}
	
	/**
	 * Returns the info of the track which will be played after the currently
	 * selected one or null if it's not yet known.
	 * 
	 * @return Info of next track or null
	 */
	public TrackInfo getNextTrackInfo() {
		TrackInfo ti = null;
		// some strange cases of no current file
		if( foldersWithFiles.size() == 0 || currentFolderIndex == FOLDER_INDEX_INVALID || currentFileIndex < 0 || currentFileIndex >= currentFiles.size() ) {
			return null;
		}
		
		if( repeatMode.equals( RepeatMode.ONCE ) || ( repeatMode.equals( RepeatMode.ON ) && playMode.equals( PlayMode.TRACK ) ) ) {
			ti = getTrackInfo();
		} else if( nextFileIndex == -1 ) {
			nextFileByUser = false;
			int shuffleIndex;
			
			switch( shuffleMode ) {
			case FILES:
			case FILES_THEN_FOLDERS:
				if( shuffleFileIndex < shuffleFiles.length - 1 ) {
					shuffleIndex = shuffleFileIndex + 1;
					nextFileIndex = shuffleFiles[ shuffleIndex ];
					setCurrentFolderAsNext();
				} else {
					if( repeatMode.equals( RepeatMode.OFF ) || ! playMode.equals( PlayMode.FOLDER ) ) {
						getFolderForNextFile();
						// After the last shuffled file, a random file of the next folder is
						// queued.
						nextFileIndex = rand.nextInt( nextFiles.size() );
					} else {
						// just repeat current folder
						nextFileIndex = shuffleFiles[ 0 ];
						setCurrentFolderAsNext();
					}
				}
				break;
			case ALL:
				shuffleIndex = shuffleFileIndex + 1;
				if( shuffleIndex >= shuffleFiles.length ) {
					shuffleIndex = 0;
				}
				
				nextFolderIndex = shuffleFolders[ shuffleIndex ];
				nextFileIndex = shuffleFiles[ shuffleIndex ];
				if( currentFolderIndex != nextFolderIndex ) {
					readFilesOfNextFolder();
				} else {
					setCurrentFolderAsNext();
				}
				break;
			default:
				if( currentFileIndex < currentFiles.size() - 1 ) {
					nextFileIndex = currentFileIndex + 1;
					setCurrentFolderAsNext();
				} else {
					if( repeatMode.equals( RepeatMode.OFF ) || ! playMode.equals( PlayMode.FOLDER ) ) {
						getFolderForNextFile();
						// get first file of next folder
						nextFileIndex = 0;
					} else {
						// repeat same folder
						nextFileIndex = 0;
						setCurrentFolderAsNext();
					}
				}
				break;
			}
			
			// Falls back to the first file of the next list; throws only if that list is empty.
			if( nextFileIndex >= nextFiles.size() || nextFileIndex == -1 ) {
				nextFileIndex = 0;
			}
			if( nextFileIndex >= nextFiles.size() || nextFileIndex == -1 ) {
				throw new RuntimeException( "No next file; shuffleMode = " + shuffleMode + ", currentFolderIndex = " + currentFolderIndex + ", nextFolderIndex = " + nextFolderIndex + ", folders = " + foldersWithFiles.size() );
			}

			ti = nextFiles.get( nextFileIndex );
		} else if( nextFiles.size() > nextFileIndex ) {
			if( nextFileIndex >= nextFiles.size() || nextFileIndex == -1 ) {
				nextFileIndex = 0;
			}
			if( nextFileIndex >= nextFiles.size() || nextFileIndex == -1 ) {
				throw new RuntimeException( "No next file; shuffleMode = " + shuffleMode + ", currentFolderIndex = " + currentFolderIndex + ", nextFolderIndex = " + nextFolderIndex + ", folders = " + foldersWithFiles.size() );
			}

			ti = nextFiles.get( nextFileIndex );
		}

		if( ti != null && ti.getHasTags() == null ) {
			// read tag info if not yet available
			if( nextFolderIndex == FOLDER_INDEX_PLAYLIST ) {
				readTagInfos( playlistFolderInfo, ti );
			} else {
				readTagInfos( foldersWithFiles.get( nextFolderIndex ), ti );
			}
		}
		
		return ti;
	}
	
	/**
	 * Sets nextFolderIndex to currentFolderIndex and sets
	 * nextFiles to currentFiles.
	 */
	private void setCurrentFolderAsNext() {
		nextFolderIndex = currentFolderIndex;
		nextFiles.clear();
		nextFiles.addAll( currentFiles );
	}
	
	/**
	 * Search next folder with audio file(s) starting from current folder.
	 */
	private void getFolderForNextFile() {
		nextFiles.clear();
		
		int offset = 1;
		while( offset <= foldersWithFiles.size() && nextFiles.size() == 0 ) {
			switch( shuffleMode ) {
			case FOLDERS:
			case FILES_THEN_FOLDERS:
				if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
					// if playlist is the current folder, select first one from shuffle list
					nextFolderIndex = shuffleFolders[ offset - 1 ];
				} else {
					int nextShuffleFolderIndex = ( shuffleFolderIndex + offset ) % shuffleFolders.length;
					nextFolderIndex = shuffleFolders[ nextShuffleFolderIndex ];
				}
				break;
			default:
				if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
					// if playlist is the current folder, select first one from selection
					if( selectedFolders.size() > 0 ) {
						nextFolderIndex = findFolderIdInFoldersWithFiles( selectedFolders.get( offset - 1 ) );
					} else {
						nextFolderIndex = offset - 1;
					}
				} else {
					int indexInSelected = -1;
					
					long currFolderPid = foldersWithFiles.get( currentFolderIndex ).getPid();
					for( int i = 0; i < selectedFolders.size(); i++ ) {
						if( selectedFolders.get( i ) == currFolderPid ) {
							indexInSelected = i;
							break;
						}
					}
					if( indexInSelected != -1 ) {
						indexInSelected = ( indexInSelected + offset ) % selectedFolders.size();
						
						nextFolderIndex = findFolderIdInFoldersWithFiles( selectedFolders.get( indexInSelected ) );
						break;
					}
					clearSelectedFolders();
					nextFolderIndex = ( currentFolderIndex + offset ) % foldersWithFiles.size();
				}
				break;
			}
			
			readFilesOfNextFolder();
			if( nextFiles.size() == 0 ) {
				offset++;
			}
		}
		
		if( nextFiles.size() == 0 ) {
			// no folder with files found
			currentFolderIndex = FOLDER_INDEX_INVALID;
		}
	}
	
	/**
	 * Removes the folder from structure and list
	 * 
	 * @param folderIndex Index of folder
	 */
	private void removeEmptyFolder( int folderIndex ) {
		foldersWithFiles.remove( folderIndex );

		if( shuffleFolders != null && shuffleFolders.length > 0 ) {
			// The new array is one shorter, so folderIndex must occur exactly once.
			int[] newShuffleFolders = new int[ shuffleFolders.length - 1 ];
			int newPos = 0;
			
			for( int i = 0; i < shuffleFolders.length; i++ ) {
				if( shuffleFolders[ i ] != folderIndex ) {
					newShuffleFolders[ newPos ] = shuffleFolders[ i ];
					newPos++;
				}
			}
			
			shuffleFolders = newShuffleFolders;
		}
	}
	
	/**
	 * Sets the start folder/track to the current ones.
	 */
	public void setStartFile() {
		startFileIndex = currentFileIndex;
		startFolderIndex = currentFolderIndex;
	}

	/**
	 * Updates automatic bookmark for current file to a given playing position.
	 * 
	 * @param filename Name of current playing file
	 * @param position New bookmark position in msec
	 * @param length Length of track in msec
	 */
	public synchronized void updateAutoBookmark( String filename, int position, int length ) {
		Log.d( "FolderManager", "updateAutoBookmark " + filename + " / " + position );
		
		updateRecentFileForFolder();
		
		Cursor result = trackDatabase.rawQuery(
				"SELECT pid "
				+ "  FROM bookmarks "
				+ " WHERE filename = ? "
				+ "   AND type = 0",
				new String[] { filename } );
		trackDatabase.beginTransaction();
		try {
			if( result.getCount() > 0 ) {
				result.moveToFirst();
				
				long pid = result.getLong( 0 );
				trackDatabase.execSQL( "UPDATE bookmarks "
						+ "   SET position = " + position + ", "
						+ "       length = " + length + ", "
						+ "		  createtime = " + ( new Date() ).getTime()
						+ " WHERE pid = " + pid );
			} else {
				ContentValues values = new ContentValues();
				values.put( "filename", filename );
				values.put( "position", position );
				values.put( "length", length );
				values.put( "type", 0 );
				values.put( "createtime", ( new Date() ).getTime() );
				trackDatabase.insert( "bookmarks", null, values );
			}
			trackDatabase.setTransactionSuccessful();
		} finally {
			result.close();
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Creates manual history bookmark for given file.
	 * 
	 * @param filename Filename to create bookmark for.
	 * @param type Bookmark type
	 * @param position Bookmark position
	 * @param length Length of file
	 */
	public synchronized void createHistoryBookmark( String filename, String type, int position, int length ) {
		Log.d( "FolderManager", "updateAutoBookmark " + filename + " / " + position );
		
		trackDatabase.beginTransaction();
		try {
			//shift up type number of old entries
			trackDatabase.execSQL( "UPDATE bookmarks "
					+ "   SET type = type + 1 "
					+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
					+ "   AND type BETWEEN 10 AND 20" );

			// delete oldest history bookmarks to prevent too many
			trackDatabase.execSQL( "DELETE FROM bookmarks "
					+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
					+ "   AND type BETWEEN 20 AND 30" );
			
			ContentValues values = new ContentValues();
			values.put( "filename", filename );
			values.put( "position", position );
			values.put( "length", length );
			values.put( "type", 10 ); // start with type 10
			values.put( "name", type );
			values.put( "createtime", ( new Date() ).getTime() );
			trackDatabase.insert( "bookmarks", null, values );

			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Removes an automatic bookmark
	 * 
	 * @param filename Filename of bookmark to delete
	 * @param played True if track was completely played: reset and set last bookmark position
	 */
	public synchronized void removeAutoBookmark( String filename, boolean played ) {
		Log.d( "FolderManager", "removeAutoBookmark " + filename );
		
		trackDatabase.beginTransaction();
		try {
			// A finished track keeps its row with position = length, which getAutoBookmarkPosition
			// ignores.
			if( played ) {
				trackDatabase.execSQL( "UPDATE bookmarks "
						+ "   SET position = length "
						+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
						+ "   AND type = 0" );
			} else {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
						+ "   AND type = 0" );
			}
	
			// A finished track clears the folder's recent track, so the folder restarts at its
			// first file.
			if( played && currentFolderIndex >= 0 ) {
				trackDatabase.execSQL( "UPDATE folders "
						+ "   SET recent_track = null "
						+ " WHERE pid = " + foldersWithFiles.get( currentFolderIndex ).getPid() + ""
						+ "   AND recent_track is not null " );
			}

			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Returns automatic bookmark position of current track.
	 * 
	 * @return Bookmark position or 0 if none available
	 */
	public synchronized int getAutoBookmarkPosition() {
		Log.d( "FolderManager", "getAutoBookmarkPosition " + getTrackPath() );

		int pos = 0;
		
		Cursor result = trackDatabase.rawQuery(
				  "SELECT position "
				+ "  FROM bookmarks "
				+ " WHERE filename = ? "
				+ "   AND type = 0 "
				+ "   AND ( position < length OR length IS NULL )",
				new String[] { getTrackPath() } );
		if( result.getCount() > 0 ) {
			result.moveToFirst();
			pos = result.getInt( 0 );
		}
		result.close();
		
		Log.d( "FolderManager", "got position " + pos );
		
		return pos;
	}

	/**
	 * Adds or updates a bookmark.
	 * 
	 * @param pid Pid of bookmark to update or -1 to create
	 * @param label Label of the bookmark
	 * @param filename Bookmark track
	 * @param position Bookmark position
	 * @return String resource id of an error message or 0
	 */
	public synchronized int updateBookmark( long pid, String label, String filename, int position ) {
		int rc = 0;
		
		Cursor result = trackDatabase.rawQuery(
				"SELECT pid "
				+ "  FROM bookmarks "
				+ " WHERE name = ? "
				+ "   AND type = 1",
				new String[] { label } );
		long oldPid = -1;
		if( result.getCount() > 0 ) {
			result.moveToFirst();
			
			oldPid = result.getLong( 0 );
		}
		result.close();

		trackDatabase.beginTransaction();
		try { 
			if( pid != -1 ) {
				if( oldPid != pid && oldPid != -1 ) {
					rc = R.string.bookmark_exists;
				} else {
					trackDatabase.execSQL( "UPDATE bookmarks "
							+ "   SET filename = " + DatabaseUtils.sqlEscapeString( filename ) + ", "
							+ "       name = " + DatabaseUtils.sqlEscapeString( label ) + ", "
							+ "       position = " + position + ", "
							+ "		  createtime = " + ( new Date() ).getTime()
							+ " WHERE pid = " + pid );
				}
			} else {
				if( oldPid == -1 ) {
					ContentValues values = new ContentValues();
					values.put( "name", label );
					values.put( "filename", filename );
					values.put( "position", position );
					values.put( "type", 1 );
					values.put( "createtime", ( new Date() ).getTime() );
					trackDatabase.insert( "bookmarks", null, values );
				} else {
					rc = R.string.bookmark_exists;
				}
			}
		
			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
		
		return rc;
	}
	
	/**
	 * Reads user bookmarks.
	 * 
	 * @param filter Name filter
	 * @param order Sort order
	 * @return list of bookmarks
	 */
	public synchronized List<BookmarkInfo> readBookmarks( String filter, String order ) {
		List<BookmarkInfo> result = new ArrayList<BookmarkInfo>();
		String filterCond = "";
		
		if( filter != null && filter.length() > 0 ) {
			String escapedFilter = DatabaseUtils.sqlEscapeString( filter );
			escapedFilter = escapedFilter.substring( 1, escapedFilter.length() - 1 );
			filterCond = " AND ( name LIKE '%" + escapedFilter + "%' OR filename LIKE '%" + escapedFilter + "%' ) ";
		}

		Cursor cursor = trackDatabase.rawQuery( "SELECT pid, name, filename, position, length, createtime, type "
				+ "  FROM bookmarks "
				+ " WHERE type = 1"
				+ filterCond
				+ " ORDER BY " + order,
				null );
		BookmarkInfo info;
		while( cursor.moveToNext() ) {
			info = new BookmarkInfo();
			info.setPid( cursor.getLong( 0 ) );
			info.setName( cursor.getString( 1 ) );
			info.setFilename( cursor.getString( 2 ) );
			info.setPosition( cursor.getInt( 3 ) );
			info.setLength( cursor.getInt( 4 ) );
			info.setCreatetime( cursor.getLong( 5 ) );
			info.setType( cursor.getInt( 6 ) );
			result.add( info );
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Reads not finished tracks with automatic bookmark set.
	 * 
	 * @param filter Name filter
	 * @param order Sort order
	 * @return list of automatic bookmarks
	 */
	public synchronized List<BookmarkInfo> readAutoBookmarksForUnfinished( String filter, String order ) {
		List<BookmarkInfo> result = new ArrayList<BookmarkInfo>();
		String filterCond = "";
		
		if( filter != null && filter.length() > 0 ) {
			String escapedFilter = DatabaseUtils.sqlEscapeString( filter );
			escapedFilter = escapedFilter.substring( 1, escapedFilter.length() - 1 );
			filterCond = " AND ( name LIKE '%" + escapedFilter + "%' OR filename LIKE '%" + escapedFilter + "%' ) ";
		}

		Cursor cursor = trackDatabase.rawQuery( "SELECT pid, name, filename, position, length, createtime, type "
				+ "  FROM bookmarks "
				+ " WHERE type = 0 "
				+ "   AND ( position < length OR length IS NULL ) "
				+ filterCond
				+ " ORDER BY " + order,
				null );
		BookmarkInfo info;
		while( cursor.moveToNext() ) {
			info = new BookmarkInfo();
			info.setPid( cursor.getLong( 0 ) );
			info.setName( cursor.getString( 1 ) );
			info.setFilename( cursor.getString( 2 ) );
			info.setPosition( cursor.getInt( 3 ) );
			info.setLength( cursor.getInt( 4 ) );
			info.setCreatetime( cursor.getLong( 5 ) );
			info.setType( cursor.getInt( 6 ) );
			result.add( info );
		}
		cursor.close();
		
		return result;
	}

	/**
	 * Reads user bookmarks for a track.
	 * 
	 * @param filename Filename to bookmark
	 * @param filter Name filter
	 * @param order Sort order
	 * @return list of bookmarks
	 */
	public synchronized List<BookmarkInfo> readBookmarksForTrack( String filename, String filter, String order ) {
		List<BookmarkInfo> result = new ArrayList<BookmarkInfo>();
		String filterCond = "";
		
		if( filter != null && filter.length() > 0 ) {
			String escapedFilter = DatabaseUtils.sqlEscapeString( filter );
			escapedFilter = escapedFilter.substring( 1, escapedFilter.length() - 1 );
			filterCond = " AND ( name LIKE '%" + escapedFilter + "%' OR filename LIKE '%" + escapedFilter + "%' ) ";
		}

		Cursor cursor = trackDatabase.rawQuery( "SELECT pid, name, filename, position, length, createtime, type "
				+ "  FROM bookmarks "
				+ " WHERE type = 1 "
				+ "   AND filename = " + DatabaseUtils.sqlEscapeString( filename ) + " "
				+ filterCond
				+ " ORDER BY " + order,
				null );
		BookmarkInfo info;
		while( cursor.moveToNext() ) {
			info = new BookmarkInfo();
			info.setPid( cursor.getLong( 0 ) );
			info.setName( cursor.getString( 1 ) );
			info.setFilename( cursor.getString( 2 ) );
			info.setPosition( cursor.getInt( 3 ) );
			info.setLength( cursor.getInt( 4 ) );
			info.setCreatetime( cursor.getLong( 5 ) );
			info.setType( cursor.getInt( 6 ) );
			result.add( info );
		}
		cursor.close();
		
		return result;
	}
	
	public synchronized List<BookmarkInfo> readHistoryBookmarksForTrack( String filename, String order ) {
		List<BookmarkInfo> result = new ArrayList<BookmarkInfo>();
		
		Cursor cursor = trackDatabase.rawQuery( "SELECT pid, name, filename, position, length, createtime, type "
				+ "  FROM bookmarks "
				+ " WHERE type BETWEEN 10 AND 20 "
				+ "   AND filename = " + DatabaseUtils.sqlEscapeString( filename ) + " "
				+ " ORDER BY " + order,
				null );
		BookmarkInfo info;
		while( cursor.moveToNext() ) {
			info = new BookmarkInfo();
			info.setPid( cursor.getLong( 0 ) );
			info.setName( cursor.getString( 1 ) );
			info.setFilename( cursor.getString( 2 ) );
			info.setPosition( cursor.getInt( 3 ) );
			info.setLength( cursor.getInt( 4 ) );
			info.setCreatetime( cursor.getLong( 5 ) );
			info.setType( cursor.getInt( 6 ) );
			result.add( info );
		}
		cursor.close();
		
		return result;
	}

	/**
	 * Deletes a bookmark.
	 * 
	 * @param pid Pid of bookmark to delete
	 */
	public synchronized void removeBookmark( long pid ) {
		trackDatabase.beginTransaction();
		try {
			trackDatabase.execSQL( "DELETE FROM bookmarks "
					+ " WHERE pid = " + pid );

			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
	}

	/**
	 * Deletes bookmarks of a file.
	 * 
	 * @param filename Filename which bookmarks should be deleted
	 * @param user True if bookmarks of type 1 should be deleted
	 * @param lastPos True if bookmarks of type 0 should be deleted
	 * @param history True if history bookmarks should be deleted
	 */
	public synchronized void removeFileBookmarks( String filename, boolean user, boolean lastPos, boolean history ) {
		trackDatabase.beginTransaction();
		try {
			if( lastPos ) {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
						+ "   AND type = 0" );
				// Deleting type 0 bookmarks also clears the recent track of every folder.
				trackDatabase.execSQL( "UPDATE folders "
						+ "   SET recent_track = null "
						+ " WHERE recent_track is not null " );
			}
			
			if( history ) {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
						+ "   AND type BETWEEN 10 AND 20" );
			}
			
			if( user ) {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( filename )
						+ "   AND type = 1" );
			}

			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Deletes all bookmarks.
	 * 
	 * @param user True if bookmarks of type 1 should be deleted
	 * @param lastPos True if bookmarks of type 0 should be deleted
	 * @param history True if history bookmarks should be deleted
	 */
	public synchronized void removeAllBookmarks( boolean user, boolean lastPos, boolean history ) {
		trackDatabase.beginTransaction();
		try {
			if( lastPos ) {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE type = 0" );
			}
			
			if( history ) {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE type BETWEEN 10 AND 20" );
			}
			
			if( user ) {
				trackDatabase.execSQL( "DELETE FROM bookmarks "
						+ " WHERE type = 1" );
			}

			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Exports all bookmarks to a file.
	 * 
	 * @param filename Filename of file to save/overwrite
	 */
	public synchronized void exportBookmarks( String filename ) {
		try( FileOutputStream out = new FileOutputStream( filename );
				OutputStreamWriter writer = new OutputStreamWriter( out, "UTF-8" );
				Cursor cursor = trackDatabase.rawQuery( "SELECT filename, type, name, position, length, createtime "
					+ "  FROM bookmarks "
					+ " ORDER BY filename, type, position, name",
					null ) ) {
			while( cursor.moveToNext() ) {
				writer.write( cursor.getString( 0 ) );
				writer.write( '\t' ); // tab
				writer.write( Integer.toString( cursor.getInt( 1 ) ) );
				writer.write( '\t' ); // tab
				if( ! cursor.isNull( 2 )) {
					writer.write( cursor.getString( 2 ) );
				}
				writer.write( '\t' ); // tab
				writer.write( Integer.toString( cursor.getInt( 3 ) ) );
				writer.write( '\t' ); // tab
				if( ! cursor.isNull( 4 )) {
					writer.write( Integer.toString( cursor.getInt( 4 ) ) );
				}
				writer.write( '\t' ); // tab
				writer.write( Long.toString( cursor.getLong( 5 ) ) );
				writer.write( '\n' );
			}
			cursor.close();
			writer.close();
			out.close();
		} catch( Exception e ) {
			Log.d( "MortPlayer AB", "error in bookmark export", e );
		}
	}
	
	/**
	 * Imports bookmarks from file.
	 * 
	 * @param filename Filename of file to import
	 */
	public synchronized void importBookmarks( String filename ) {
		trackDatabase.beginTransaction();
		try( FileInputStream in = new FileInputStream( filename );
				InputStreamReader reader = new InputStreamReader( in, "UTF-8" );
				BufferedReader br = new BufferedReader( reader ) ) {

	        String lastFile = null;
	        boolean bookmarksExist = false;
			while( true ) {
	        	String line = br.readLine();
	        	if( line == null ) {
	        		break;
	        	}
	        	String[] parts = line.trim().split( "\t" );
	        	if( parts.length < 6 ) {
	        		continue;
	        	}
	        	
	        	String bmFile = parts[ 0 ];
	        	if( lastFile == null || lastFile.compareToIgnoreCase( bmFile ) != 0 ) {
	        		lastFile = bmFile;
	        		try {
	        			// files which already have bookmarks are skipped
	        			Cursor cursor = trackDatabase.rawQuery( "SELECT 1 "
	        					+ "  FROM bookmarks "
	        					+ " WHERE filename = " + DatabaseUtils.sqlEscapeString( bmFile ),
	        					null );
	        			if( cursor.getCount() > 0 ) {
	        				bookmarksExist = true;
	        			} else {
	        				bookmarksExist = false;
	        			}
	        			cursor.close();
	        		} catch( Exception e ) {
	        			bookmarksExist = false;
	        		}
	        	}

	        	if( bookmarksExist ) {
	        		continue;
	        	}
	        	
	        	ContentValues values = new ContentValues();
	        	values.put( "filename", parts[ 0 ] );
	        	values.put( "type", Integer.parseInt( parts[ 1 ] ) );
	        	if( parts[ 2 ].length() > 0 ) {
	        		values.put( "name", parts[ 2 ] );
	        	}
	        	values.put( "position", Integer.parseInt( parts[ 3 ] ) );
	        	if( parts[ 4 ].length() > 0 ) {
	        		values.put( "length", Integer.parseInt( parts[ 4 ] ) );
	        	}
	        	values.put( "createtime", Long.parseLong( parts[ 5 ] ) );
	    		trackDatabase.insert( "bookmarks", null, values );
	    	}
			
			trackDatabase.setTransactionSuccessful();

			br.close();
			reader.close();
			in.close();
		} catch( Exception e ) {
			Log.d( "MortPlayer AB", "error in bookmark import", e );
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Sets file name of current file as last played file of current folder
	 * so playback of folder can be restored later on.
	 */
	public void updateRecentFileForFolder() {
		// The playlist's recent file is stored as a full path in the preferences; folders store
		// the bare file name in recent_track.
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			SharedPreferences prefs = MainPreferences.getSharedPreferences( context );
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString( "recentPlaylistFile", getTrackPath() );
			edit.commit();
		} else {
			trackDatabase.beginTransaction();
			try {
				String file = currentFiles.get( currentFileIndex ).getFile();
				trackDatabase.execSQL( "UPDATE folders "
						+ "   SET recent_track = " + DatabaseUtils.sqlEscapeString( file )
						+ " WHERE pid = " + foldersWithFiles.get( currentFolderIndex ).getPid()
						+ "	  AND ( recent_track is null"
						+ "    OR recent_track <> " + DatabaseUtils.sqlEscapeString( file ) + ")" );
				
				trackDatabase.setTransactionSuccessful();
			} finally {
				trackDatabase.endTransaction();
			}
		}
	}
	
	/**
	 * Retrieves last played file of a folder.
	 * 
	 * @param folderIndex Index of folder in folders with files, or FOLDER_INDEX_PLAYLIST
	 * @return Filename of last played file in the folder or null
	 */
	public String getRecentFileForFolder( int folderIndex ) {
		String recentFile;
		
		// -1 (no folder) yields null.
		if( folderIndex < 0 ) {
			if( folderIndex == FOLDER_INDEX_PLAYLIST ) {
				SharedPreferences prefs = MainPreferences.getSharedPreferences( context );
				recentFile = prefs.getString( "recentPlaylistFile", null );
			} else {
				recentFile = null;
			}
		} else {
			long folderPid = foldersWithFiles.get( folderIndex ).getPid();
			Cursor cursor = trackDatabase.rawQuery( "SELECT recent_track "
						+ "  FROM folders "
						+ " WHERE pid = " + folderPid,
					null );
			recentFile = null;
			if( cursor.moveToNext() ) {
				recentFile = cursor.getString( 0 );
		    }
			cursor.close();
		}
		
		return recentFile;
	}
	
	public void setSorting( int sort ) {
		String oldSortComparator;
		if( sortComparator == null ) {
			oldSortComparator = null;
		} else {
			oldSortComparator = sortComparator.getClass().toString();
		}

		// Modes 0 to 6; any other value keeps the current comparator.
		switch( sort ) {
		case 0:
			sortComparator = new TrackInfo.SmartComparator();
			break;
		case 1: // filename
			sortComparator = new TrackInfo.FilenameComparator();
			break;
		case 2:
			sortComparator = new TrackInfo.TagComparator();
			break;
		case 3: // track no
			sortComparator = new TrackInfo.TrackNoComparator();
			break;
		case 4: // smart filename
			sortComparator = new TrackInfo.SmartFilenameComparator();
			break;
		case 5: // file date ascending
			sortComparator = new TrackInfo.FileDateAscComparator();
			break;
		case 6: // file date descending
			sortComparator = new TrackInfo.FileDateDescComparator();
			break;
		}

		if( oldSortComparator == null || ! oldSortComparator.equals( sortComparator.getClass().toString() ) ) {
			Log.d( "MortPlayer AB", "new sort mode" );
			String newSortComparator;
			if( sortComparator == null ) {
				newSortComparator = "";
			} else {
				newSortComparator = sortComparator.getClass().toString();
			}
			if( oldSortComparator.contains( "FilenameComparator" ) && ! newSortComparator.contains( "FilenameComparator" ) ) {
				// read all tags of current folder for tag based sorting
				Log.d( "MortPlayer AB", "switched from filename sorting to tag sorting, read tags" );
				for( TrackInfo ti : currentFiles ) {
					if( ti.getHasTags() == null ) {
						// read tag info if not yet available
						readTagInfos( getCurrentFolderInfo(), ti );
					}
				}
			}
			// The current and temporary folders are re-sorted in memory, and the queue is dropped
			// because indices changed.
			if( currentFolderIndex >= 0 && currentFolderIndex < foldersWithFiles.size() ) {
				sortFiles( foldersWithFiles.get( currentFolderIndex ).getPid(), getCurrentFolderPath(), currentFiles );
			}
			if( temporaryFolderIndex != FOLDER_INDEX_INVALID ) {
				sortFiles( FOLDER_PID_TEMP, temporaryFolderPath, temporaryFiles );
			}
			nextFileIndex = -1;
			nextFolderIndex = FOLDER_INDEX_INVALID;
			
			updateShuffleLists();
		}
	}
	
	/**
	 * Deselects all folders.
	 */
	public void clearSelectedFolders() {
		selectedFolders.clear();
		selectedFoldersWithoutFiles.clear();
	}
	
	/**
	 * Selects folder.
	 * 
	 * @param folderPid Folder pid.
	 */
	public void selectFolder( long folderPid ) {
		// Selection order is the order of these calls, and folder navigation follows it.
		FolderInfo fi = getFolderInfoById( folderPid );
		if( fi.getPlayableFiles() > 0 ) {
			selectedFolders.add( fi.getPid() );
		} else {
			selectedFoldersWithoutFiles.add( fi.getPid() );
		}
		updateShuffleLists();
	}
	
	/**
	 * Deselects folder.
	 * 
	 * @param folderPid Folder pid.
	 */
	public void deselectFolder( long folderPid ) {
		FolderInfo fi = getFolderInfoById( folderPid );
		if( fi.getPlayableFiles() > 0 ) {
			selectedFolders.remove( fi.getPid() );
		} else {
			selectedFoldersWithoutFiles.remove( fi.getPid() );
		}
		updateShuffleLists();
	}

	/**
	 * Selects folder and recursively all subfolders below.
	 * 
	 * @param folderPid Folder pid.
	 */
	public void selectFolderWithChildren( long folderPid ) {
		FolderInfo fi = getFolderInfoById( folderPid );
		selectFolderWithChildren( fi );
		updateShuffleLists();
	}
	
	/**
	 * Selects folder and recursively all subfolders below.
	 * 
	 * @param fi Folder info.
	 */
	public void selectFolderWithChildren( FolderInfo fi ) {
		if( fi.getPlayableFiles() > 0 ) {
			selectedFolders.add( fi.getPid() );
		} else {
			selectedFoldersWithoutFiles.add( fi.getPid() );
		}
		for( FolderInfo childFi : getSubFolders( fi.getPid() ) ) {
			selectFolderWithChildren( childFi );
		}
	}
	
	/**
	 * Deselects folder and recursively all subfolders below.
	 * 
	 * @param folderPid Folder pid.
	 */
	public void deselectFolderWithChildren( long folderPid ) {
		FolderInfo fi = getFolderInfoById( folderPid );
		deselectFolderWithChildren( fi );
		updateShuffleLists();
	}

	/**
	 * Deselects folder and recursively all subfolders below.
	 * 
	 * @param fi Folder info.
	 */
	public void deselectFolderWithChildren( FolderInfo fi ) {
		if( fi.getPlayableFiles() > 0 ) {
			selectedFolders.remove( fi.getPid() );
		} else {
			selectedFoldersWithoutFiles.remove( fi.getPid() );
		}
		for( FolderInfo childFi : getSubFolders( fi.getPid() ) ) {
			deselectFolderWithChildren( childFi );
		}
	}
	
	/**
	 * Retrieves all selected folders in a list.
	 * 
	 * @param fullInfo True for full info, false for only one containing the folder pid.
	 * @return List of all selected folders.
	 */
	public List<FolderInfo> getSelectedFolders( boolean fullInfo ) {
		List<FolderInfo> fiList = new ArrayList<FolderInfo>();
		
		List<Long> folders = getSelectedFolderPids( true );
		for( Long pid : folders ) {
			if( fullInfo ) {
				fiList.add( getFolderInfoById( pid ) );
			} else {
				FolderInfo info = new FolderInfo();
				info.setPid( pid );
				fiList.add( info );
			}
		}
		
		return fiList;
	}
	
	/**
	 * Retrieves all selected folders in a list.
	 * 
	 * @param includeWithoutFiles Include also folders which has no audio files.
	 * @return List of all selected folders.
	 */
	public List<Long> getSelectedFolderPids( boolean includeWithoutFiles ) {
		List<Long> folders = new ArrayList<Long>();
		
		if( includeWithoutFiles ) {
			folders.addAll( selectedFoldersWithoutFiles );
		}

		folders.addAll( selectedFolders );
		
		return folders;
	}
	
	/**
	 * Returns the name of the current directory which was read by
	 * reading files from the sd card.
	 * 
	 * @return The folder name when reading files from sd card or null when finished.
	 */
	public String getCurrentlyReadDirectory() {
		String currentlyReadDirectory;
		synchronized( currentlyReadLock ) {
			currentlyReadDirectory = this.currentlyReadDirectory;
		}
		return currentlyReadDirectory;
	}

	/**
	 * Returns the name of the folder and current file of it which was read by reading files
	 * from sd card. Please note that a synchronized block is used for access to the variables.
	 *  
	 * @return Array of folder and current file or strings.
	 */
	public String[] getCurrentlyReadFile() {
		String[] values;
		// Both values are read under one lock so the folder and file belong together.
		synchronized( currentlyReadLock ) {
			values = new String[] { currentlyReadDirectory, currentlyReadFile };
		}
		return values;
	}
	
	/**
	 * Checks if there is a cover file for given folder.
	 * 
	 * @param folder Name of folder
	 * @param create true if a cover should be created if none available
	 * @return Cover filename or null if no cover available.
	 */
	public String getFirstCoverFile( String folder, boolean create ) {
		Log.d( "MortPlayer Music", "Check for cover of folder " + folder );

		String coverPath;

		// look in folder itself first
		if( Id3TagReader.getCoverForPath( folder, null, null, false ) != null ) {
			coverPath = null;
		} else {
			long pid = findFolder( folder );
			String baseFile = getMortPlayerDirectory() + "/" + pid;
			if( new File( baseFile + ".jpg" ).exists() ) {
				coverPath = baseFile + ".jpg";
			} else if( new File( baseFile + ".png" ).exists() ) {
				coverPath = baseFile + ".png";
			} else if( new File( baseFile + ".gif" ).exists() ) {
				coverPath = baseFile + ".gif";
			} else if( ! create ) {
				coverPath = null;
			} else {
				try {
					long folderPid = findFolder( folder );
					Cursor missingCursor = trackDatabase.rawQuery(
							"SELECT has_tags "
							+ "  FROM tracks "
							+ " WHERE folder_pid = ? "
							+ "   AND has_tags is null",
							new String[] { Long.toString( folderPid ) } );
					// While tags are unread, has_cover is not yet known for every track, so no
					// cover is created.
					if( missingCursor.getCount() > 0 ) {
						missingCursor.close();
						return null;
					}
					missingCursor.close();
	
					Cursor trackCursor = trackDatabase.rawQuery(
							"SELECT filename, has_cover, has_tags "
							+ "  FROM tracks "
							+ " WHERE folder_pid = ? "
							+ "   AND has_cover = 1 "
							+ " ORDER BY filename",
							new String[] { Long.toString( folderPid ) } );
					String coverFile = null;
					if( trackCursor.moveToNext() ) {
						coverFile = trackCursor.getString( 0 );
					}
					trackCursor.close();
					if( coverFile != null ) {
						try {
							tagReader.setSkipCover( false );
							tagReader.parse( folder + "/" + coverFile );
							
							if( tagReader.getCoverFormat() != null && ! tagReader.getCoverFormat().equals( "internal" ) ) {
								createMortPlayerDirectory();
								// The format string is appended as the extension, so it must match
								// the ".jpg"/".png"/".gif" names looked up above.
								coverPath = baseFile + tagReader.getCoverFormat();
								FileOutputStream fos = new FileOutputStream( coverPath );
								fos.write( tagReader.getCoverData() );
								fos.flush();
								fos.close();
							} else {
								coverPath = null;
							}
						} catch( Exception e ) {
							coverPath = null;
						}
					} else {
						coverPath = null;
					}
				} catch( Throwable t ) {
					throw new RuntimeException( "Error reading cover file of folder " + folder, t );
				}
			}
		}
		
		return coverPath;
	}
	
	public void createMortPlayerDirectory() throws IOException {
		File dir = new File( getMortPlayerDirectory() );
		if( ! dir.exists() ) {
			dir.mkdirs();
		}
		// .nomedia keeps media scanners from indexing extracted covers and playlists.
		File nomedia = new File( getMortPlayerDirectory() + "/.nomedia" );
		if( ! nomedia.exists() ) {
			nomedia.createNewFile();
		}
		
		// move files from old location into the new directory
		if( ! getMortPlayerDirectory().endsWith( ".MortPlayer" ) ) {
			File oldPath = new File( rootFolder.getFullPath() + "/.MortPlayer" );
			if( oldPath.exists() ) {
				for( File file : oldPath.listFiles() ) {
					file.renameTo( new File( dir.getAbsolutePath() + "/" + file.getName() ) );
				}
				oldPath.delete();
			}
		}
	}
	
	public String getMortPlayerDirectory() {
		String dirName;
		String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if( sdRoot != null ) {
			dirName = sdRoot;
			if( ! dirName.endsWith( "/" ) ) {
				dirName += "/";
			}
			dirName += "data/MortPlayer/AudioBooks";
		} else {
			dirName = rootFolder + "/.MortPlayer";
		}
		return dirName;
	}
	
	/**
	 * Eight slots: type 0 is the one-time alarm, types 1 to 7 are weekdays (Time.weekDay + 1,
	 * Sunday = 1). time is minutes after midnight, default 480 = 08:00; date -1 means unset.
	 */
	public List<AlarmClockInfo> getAlarmClockInfos() {
		List<AlarmClockInfo> infos = new ArrayList<AlarmClockInfo>();
		
		// create defaults and overwrite in next step with data from database
		for( int i = 0; i <= 7; i++ ) {
			AlarmClockInfo info = new AlarmClockInfo();
			info.setType( i );
			info.setTime( 60 * 8 );
			info.setDate( -1L );
			info.setActive( false );
			infos.add( info );
		}
		
		try {
			Cursor alarmCursor = trackDatabase.rawQuery(
					"SELECT type, date, time, active "
					+ "  FROM alarms "
					+ " WHERE type BETWEEN 0 AND 7 "
					+ " ORDER BY type ",
					new String[] { } );
			while( alarmCursor.moveToNext() ) {
				AlarmClockInfo info = infos.get( alarmCursor.getInt( 0 ) );
				if( info != null ) {
					info.setDate( alarmCursor.getLong( 1 ) );
					info.setTime( alarmCursor.getInt( 2 ) );
					info.setActive( alarmCursor.getInt( 3 ) == 1 );
				}
			}
			alarmCursor.close();
		} catch( Throwable t ) {
			throw new RuntimeException( "Error reading alarm times", t );
		}
		
		return infos;
	}
	
	public long getNextAlarm() {
		List<AlarmClockInfo> infos = getAlarmClockInfos();
		long nextAlarmTime = -1;
		
		Time currTime;
		Time alarmTime = null;
		Time tmpTime = new Time();
		
		currTime = new Time();
		currTime.setToNow();
		// The search starts at the next minute.
		currTime.minute++; // so calling this method always means getting next alarm after the current minute
		currTime.normalize( false );

		// check one time alarm
		AlarmClockInfo oneTimeInfo = infos.get( 0 );
		if( oneTimeInfo.isActive() ) {
			// An elapsed one-time alarm is deactivated and stored.
			if( oneTimeInfo.getDate() != -1 && oneTimeInfo.getDate() <= System.currentTimeMillis() ) {
				oneTimeInfo.setActive( false );
				oneTimeInfo.setDate( -1L );
				setAlarmClockInfo( oneTimeInfo );
			} else {
				// Today at the stored time, or tomorrow if that is past. Example: time 450 gives
				// 07:30.
				tmpTime.set(
						0,
						oneTimeInfo.getTime() % 60,
						oneTimeInfo.getTime() / 60,
						currTime.monthDay,
						currTime.month,
						currTime.year
				);
				tmpTime.normalize( true );
				if( tmpTime.after( currTime ) ) {
					alarmTime = new Time( tmpTime );
				} else {
					tmpTime.monthDay++;
					tmpTime.normalize( true );
					alarmTime = new Time( tmpTime );
				}
				oneTimeInfo.setDate( alarmTime.toMillis( false ) );
				this.setAlarmClockInfo( oneTimeInfo );
			}
		}
		
		// check weekly and daily recurring alarms
		// first setup base time for next day check and calculate alarm time in next step
		tmpTime.set( 0, 0, 12, currTime.monthDay, currTime.month, currTime.year );
		tmpTime.normalize( true );
		// Eight days, so today's weekday is checked again next week when its time has already
		// passed. Example: on Monday at 09:00 with only a Monday 08:00 alarm, the hit is the
		// following Monday at i = 8.
		for( int i = 1; i <= 8; i++ ) {
			AlarmClockInfo info = infos.get( tmpTime.weekDay + 1 );
			
			if( info.isActive() ) {
				tmpTime.hour = info.getTime() / 60;
				tmpTime.minute = info.getTime() % 60;
				tmpTime.normalize( true );
				
				if( tmpTime.after( currTime ) ) {
					// The earlier of the one-time alarm and the first future weekly alarm wins.
					if( alarmTime== null || alarmTime.after( tmpTime ) ) {
						alarmTime = new Time( tmpTime );
					}
					
					// the first day with a future alarm is the next point in time
					break;
				}
			}
			tmpTime.monthDay++;
			tmpTime.normalize( true );
		}

		if( alarmTime != null ) {
			nextAlarmTime = alarmTime.toMillis( false );
		}
		return nextAlarmTime;
	}
	
	public void setAlarmClockInfo( AlarmClockInfo info ) {
		boolean exists = false;
		Cursor result = trackDatabase.rawQuery(
				"SELECT type "
				+ "  FROM alarms "
				+ " WHERE type = ?",
				new String[] { Integer.toString( info.getType() ) } );
		if( result.getCount() > 0 ) {
			exists = true;
		}
		result.close();

		trackDatabase.beginTransaction();
		try { 
			// Upsert keyed by alarm type.
			if( exists ) {
				trackDatabase.execSQL( "UPDATE alarms "
						+ "   SET time = " + info.getTime() + ", "
						+ "       date = " + info.getDate() + ", "
						+ "       active = " + ( info.isActive() ? "1" : "0" )
						+ " WHERE type = " + info.getType() );
			} else {
				ContentValues values = new ContentValues();
				values.put( "type", info.getType() );
				values.put( "time", info.getTime() );
				values.put( "date", info.getDate() );
				values.put( "active", info.isActive() ? 1 : 0 );
				trackDatabase.insert( "alarms", null, values );
			}

			trackDatabase.setTransactionSuccessful();
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	public String getTemporaryFolderPath() {
		return temporaryFolderPath;
	}
	
	/**
	 * Reads encoding of current language and reloads files if encoding has changed.
	 * 
	 * @param reload true if folder contents should be reloaded
	 */
	public void updateEncodings( boolean reload ) {
		String oldEncV1 = tagReader.getEncodingId3v1();
		String oldEncV2 = tagReader.getEncodingId3v2();

		tagReader.updateEncodings();
		// New tag encodings invalidate all stored tags, which are then re-read lazily.
		if( ! oldEncV1.equals( tagReader.getEncodingId3v1() ) || ! oldEncV2.equals( tagReader.getEncodingId3v2() ) ) {
			// reset has_tags in tracks
			trackDatabase.beginTransaction();
			try {
				trackDatabase.execSQL( "update tracks set has_tags = null" );
				
				trackDatabase.setTransactionSuccessful();
			} catch( Exception e ) {
				Log.e( "MortPlayer Audio Books", "Error resetting tags", e );
			} finally {
				trackDatabase.endTransaction();
			}
			
			if( reload ) {
				if( nextFolderIndex != FOLDER_INDEX_INVALID ) {
					readFilesOfNextFolder();
				}
				if( currentFolderIndex != FOLDER_INDEX_INVALID ) {
					readFilesOfCurrentFolder();
				}
			}
		}
	}
	
	/**
	 * Sets files of a folder with a new order or playlist.
	 * 
	 * @param pid Folder pid
	 * @param tracks Tracks to set
	 * @param save true to save playlist file
	 */
	public void setFilesOfFolder( long pid, List<TrackInfo> tracks, boolean save ) {
		int pos;
		
		if( pid == FOLDER_PID_PLAYLIST ) {
			pos = FOLDER_INDEX_PLAYLIST;
			playlist.clear();
			playlist.addAll( tracks );
		} else {
			pos = findFolderIdInFoldersWithFiles( pid );
			if( pos == FOLDER_INDEX_INVALID ) {
				return;
			}
		}

		if( pos == currentFolderIndex ) {
			// keep current file when reset
			String oldFile = currentFiles.get( currentFileIndex ).getFile();
			
			currentFiles.clear();
			currentFiles.addAll( tracks );
			
			// update pos of current file
			if( oldFile != null ) {
				for( int i = 0; i < tracks.size(); i++ ) {
					if( tracks.get( i ).getFile().equals( oldFile ) ) {
						currentFileIndex = i;
						break;
					}
				}
			}
		}
		if( pos == nextFolderIndex ) {
			nextFiles.clear();
			nextFiles.addAll( tracks );
		}
		
		if( pos == currentFolderIndex || pos == nextFolderIndex || shuffleMode == ShuffleMode.ALL ) {
			nextFileIndex = -1;
			updateShuffleLists();
		}
		
		if( save ) {
			saveFolderPlaylist( pid, tracks );
		}
	}
	
	/**
	 * Saves a folder playlist
	 * 
	 * @param pid Pid of playlist
	 * @param tracks Tracks to store to the playlist file
	 */
	private void saveFolderPlaylist( long pid, List<TrackInfo> tracks ) {
		try {
			createMortPlayerDirectory();
		} catch( Exception e ) {
			
		}

		String plName;
		// The playlist becomes playlist.m3u8 with absolute paths; folders become <pid>.m3u8 with
		// bare names, matching what getFile holds.
		if( pid == FOLDER_PID_PLAYLIST ) {
			plName = "playlist";
		} else {
			plName = Long.toString( pid );
		}
		String baseFile = getMortPlayerDirectory() + "/" + plName + ".m3u8";
		List<String> files = new ArrayList<String>();
		for( TrackInfo ti : tracks ) {
			files.add( ti.getFile() );
		}
		PlaylistHelper.writeM3U8( new File( baseFile ), files );
	}
	
	/**
	 * Re-sorts a folder with given mode and call also setFilesOfFolder().
	 * 
	 * @param pid Folder pid
	 * @param tracks Tracks to sort
	 * @param mode Sort mode
	 */
	public void sortFilesOfFolder( long pid, int mode, List<TrackInfo> tracks ) {
		Comparator<TrackInfo> tmpSortComparator = null;
		
		switch( mode ) {
		case 0:
			tmpSortComparator = new TrackInfo.SmartComparator();
			break;
		case 1: // filename
			tmpSortComparator = new TrackInfo.FilenameComparator();
			break;
		case 2:
			tmpSortComparator = new TrackInfo.TagComparator();
			break;
		case 3: // track no
			tmpSortComparator = new TrackInfo.TrackNoComparator();
			break;
		case 4: // smart filename
			tmpSortComparator = new TrackInfo.SmartFilenameComparator();
			break;
		case 5: // file date ascending
			tmpSortComparator = new TrackInfo.FileDateAscComparator();
			break;
		case 6: // file date descending
			tmpSortComparator = new TrackInfo.FileDateDescComparator();
			break;
		}
		
		// An unknown mode keeps the given order, and the order is still saved.
		if( tmpSortComparator != null ) {
			Collections.sort( tracks, tmpSortComparator );
		}
		
		setFilesOfFolder( pid, tracks, true );
	}
	
	/**
	 * Deletes the playlist file of a folder if exists and reads the tracks of the folder.
	 * 
	 * @param pid Pid of folder to re-sort
	 * @param tracks List to insert the sorted files
	 */
	public void resetFilesOfFolder( long pid, List<TrackInfo> tracks ) {
		// Without the saved order, sortFiles falls back to folder playlists or the comparator.
		File baseFile = new File( getMortPlayerDirectory() + "/" + pid + ".m3u8" );
		if( baseFile.exists() ) {
			baseFile.delete();
		}
		
		sortFiles( pid, getFolderInfoById( pid ).getFullPath(), tracks );

		setFilesOfFolder( pid, tracks, false );
	}
	
	/**
	 * Clears the playlist: removes all tracks from list and saves the empty playlist file.
	 */
	public void clearPlaylist() {
		playlist.clear();
		// The empty file is written so the next readDefaultPlaylist also loads an empty list.
		saveFolderPlaylist( FOLDER_PID_PLAYLIST, playlist );
		
		if( nextFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			nextFileIndex = -1;
			nextFolderIndex = FOLDER_INDEX_INVALID;
		}
		
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			if( foldersWithFiles.size() == 0 ) {
				currentFileIndex = -1;
			} else {
				gotoNextFolder( true );
			}
		}
	}
	
	/**
	 * Adds a track to the playlist and saves this list.
	 * 
	 * @param folder Folder of track
	 * @param track Track to add
	 */
	public void addTrackToPlaylist( FolderInfo folder, TrackInfo track ) {
		// A copy with an absolute path is stored, since playlist entries are not tied to a folder.
		TrackInfo plTrack = new TrackInfo();
		
		if( folder != null ) {
			plTrack.setFile( folder.getFullPath() + File.separator + track.getFile() );
		} else {
			plTrack.setFile( track.getFile() );
		}
		
		plTrack.setTitle( track.getTitle() );
		plTrack.setAlbum( track.getAlbum() );
		plTrack.setArtist( track.getArtist() );
		plTrack.setTrackNo( track.getTrackNo() );
		plTrack.setCdNo( track.getCdNo() );
		plTrack.setFileDate( track.getFileDate() );
		plTrack.setHasCover( track.isHasCover() );
		plTrack.setHasTags( track.getHasTags() );

		playlist.add( plTrack );
		
		// The current and next lists mirror the playlist position by position, so they receive the
		// same entry.
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			currentFiles.add( plTrack );
			
			if( ! nextFileByUser ) {
				nextFileIndex = -1;
			}
		}
		if( nextFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			nextFiles.add( plTrack );
			
			if( ! nextFileByUser ) {
				nextFileIndex = -1;
			}
		}
		
		saveFolderPlaylist( FOLDER_PID_PLAYLIST, playlist );
	}

	/**
	 * Removes single track from playlist.
	 * 
	 * @param index Index of track to remove from playlist
	 * @param save True to save updated playlist
	 * 
	 * @return True if the current track was affected
	 */
	public boolean removeFromPlaylist( int index, boolean save ) {
		boolean updateRequired = false;

		playlist.remove( index );
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			// The mirrored lists lose the same index, keeping positions aligned with playlist.
			currentFiles.remove( index );
		}
		if( nextFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			nextFiles.remove( index );
			if( nextFileIndex == index || nextFiles.size() == 0 ) {
				nextFileIndex = -1;
				nextFolderIndex = FOLDER_INDEX_INVALID;
			} else if( nextFileIndex > index ) {
				nextFileIndex--;
			}
		}

		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			if( playlist.isEmpty() ) {
				shuffleFiles = null;
				gotoNextFolder( false );
				updateRequired = true;
			} else {
				if( currentFileIndex == index ) {
					if( shuffleMode == ShuffleMode.FILES ) {
						// update file sequence for current folder
						currentFileIndex = -1;
						updateShuffleLists();
						currentFileIndex = shuffleFiles[ 0 ];
					}
					if( shuffleMode == ShuffleMode.NONE && index > playlist.size() - 1 ) {
						gotoNextFolder( true );
					}
					updateRequired = true;
				} else {
					if( currentFileIndex > index ) {
						currentFileIndex--;
					}
					if( shuffleMode == ShuffleMode.FILES ) {
						updateShuffleLists();
						currentFileIndex = shuffleFiles[ 0 ];
					}
				}
			}
		}
			
		if( save ) {
			saveFolderPlaylist( FOLDER_PID_PLAYLIST, playlist );
		}
		
		return updateRequired;
	}

	/**
	 * Returns a new list of all tracks in playlist folder.
	 * 
	 * @return Playlist track List.
	 */
	public List<TrackInfo> getFilesOfPlaylist() {
		List<TrackInfo> list = new ArrayList<TrackInfo>();
		list.addAll( playlist );
		return list;
	}
	
	/**
	 * Returns true if repeat track mode is active.
	 * 
	 * @return True if current track is repeated, else false.
	 */
	public boolean isRepeatTrack() {
		// RepeatMode.ONCE counts too, so a single repeat is also kept across folder changes.
		return playMode == PlayMode.TRACK && ( repeatMode == RepeatMode.ON || repeatMode == RepeatMode.ONCE );
	}
	
	/**
	 * Sets default modes based on settings.
	 * If all values are valid they will be set to internal values.
     * If playlist is active as current folder special values for this one set in settings will be used.
	 */
	protected void setDefaultModes() {
		int defRepeatMode, defPlayMode, defShuffleMode;
		SharedPreferences prefs = MainPreferences.getSharedPreferences( context );

		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			defRepeatMode  = Integer.valueOf( prefs.getString( "plRepeatMode",  "1" ) );
			defPlayMode    = 1;
			defShuffleMode = Integer.valueOf( prefs.getString( "plShuffleMode", "0" ) );
		} else {
			defRepeatMode  = Integer.valueOf( prefs.getString( "defRepeatMode", "1" ) );
			defPlayMode    = Integer.valueOf( prefs.getString( "defPlayMode",   "2" ) );
	
			if( prefs.getBoolean( "shuffleFolders", false ) ) {
				defShuffleMode = 2;
			} else {
				defShuffleMode = 0;
			}
		}
		
		for( RepeatMode rm : RepeatMode.values() ) {
			if( rm.ordinal() == defRepeatMode ) {
				repeatMode = rm;
				break;
			}
		}
		for( PlayMode pm : PlayMode.values() ) {
			if( pm.ordinal() == defPlayMode ) {
				playMode = pm;
				break;
			}
		}
		for( ShuffleMode sm : ShuffleMode.values() ) {
			if( sm.ordinal() == defShuffleMode ) {
				shuffleMode = sm;
				break;
			}
		}
	}

	/**
	 * Retrieves the value of shuffle mode stored in preferences.
	 * 
	 * @return Shuffle mode which should be set as default mode.
	 */
	private ShuffleMode getDefaultShuffleMode() {
		int defShuffleMode = Integer.valueOf( MainPreferences.getSharedPreferences( context ).getString( "defShuffleMode", "0" ) );
		ShuffleMode retShuffleMode = null;

		for( ShuffleMode sm : ShuffleMode.values() ) {
			if( sm.ordinal() == defShuffleMode ) {
				retShuffleMode = sm;
				break;
			}
		}
		
		return retShuffleMode;
	}
	
	/**
	 * Saves tracks of playlist to given file.
	 * 
	 * @param filename Filename of file to save
	 * @param pathType Path type for files
	 */
	public void savePlaylist( String filename, int pathType ) {
		List<String> files = new ArrayList<String>();
		for( TrackInfo ti : playlist ) {
			files.add( ti.getFile() );
		}
		// convert paths in playlist
		switch( pathType ) {
		case 0:
			PlaylistHelper.makePathsRelative( filename, files );
			break;
		case 1:
			break;
		}
		if( filename.toLowerCase().endsWith( ".m3u" ) ) {
			String encoding = MainPreferences.getSharedPreferences( context ).getString( "playlistEncoding", "" );
			if( encoding.length() == 0 ) {
				encoding = context.getString( R.string.encoding_default );
				if( encoding.startsWith( "Windows" ) ) {
					encoding = encoding.replace( "Windows", "windows" );
				}
			}
			PlaylistHelper.writeM3U( new File( filename ), files, encoding );
		} else {
			PlaylistHelper.writeM3U8( new File( filename ), files );
		}
		
		try {
			trackDatabase.beginTransaction();
			
			ContentValues plValues  = new ContentValues();
			plValues.put( "filename", filename );
			trackDatabase.insert( "playlistfiles", null, plValues );
			
			trackDatabase.setTransactionSuccessful();
		} catch( SQLException e ) {
			// ignored
		} finally {
			trackDatabase.endTransaction();
		}
	}
	
	/**
	 * Loads playlist from file and retrieves all tracks from database
	 * which are part of this playlist.
	 * 
	 * @param filename Filename of the playlist
	 * @param rootFolders List of root folders used to check the loaded paths
	 */
	public void loadPlaylist( String filename, List<String> rootFolders ) {
		String encoding = MainPreferences.getSharedPreferences( context ).getString( "playlistEncoding", "" );
		if( encoding.length() == 0 ) {
			encoding = context.getString( R.string.encoding_default );
			if( encoding.startsWith( "Windows" ) ) {
				encoding = encoding.replace( "Windows", "windows" );
			}
		}
		List<String> files = PlaylistHelper.loadPlaylist( new File( filename ), encoding );

		playlist.clear();
		if( files != null ) {
			PlaylistHelper.checkLoadedPaths( filename, rootFolders, files );
			addFilesToPlaylist( files );
		}

		if( nextFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			nextFolderIndex = FOLDER_INDEX_INVALID;
			nextFileIndex = -1;
		}
		
		if( currentFolderIndex == FOLDER_INDEX_PLAYLIST ) {
			if( playlist.size() > 0 ) {
				currentFiles.clear();
				currentFiles.addAll( playlist );
				currentFileIndex = 0;
			} else {
				gotoNextFolder( false );
			}
		}
	}
	
	/**
	 * Reads list of files from the default playlist file.
	 */
	public void readDefaultPlaylist() {
		File defPlaylist = new File( getMortPlayerDirectory() + "/playlist.m3u8" );
		if( defPlaylist.exists() ) {
			playlist.clear();
			// Read as UTF-8, matching saveFolderPlaylist, which writes M3U8.
			List<String> files = PlaylistHelper.loadM3U( defPlaylist, "UTF-8" );
			if( files != null ) {
				addFilesToPlaylist( files );
			}
		}
	}
	
	/**
	 * Adds existing files to the playlist and tries to read existing infos from database.
	 * 
	 * @param files Files to add to playlist. They must have absolute paths.
	 */
	protected void addFilesToPlaylist( List<String> files ) {
		// add only files which exist
		for( String file : files ) {
			File currFile = new File( file );

			// Missing or unsupported files are skipped.
			if( currFile.exists() && isSupportedFile( currFile ) ) {
				TrackInfo plTrack = new TrackInfo();
				plTrack.setFile( file );
	
				// check if we just can read infos from database
				boolean foundInDb = false;
				// Metadata comes from the database when the file's folder is listed with audio.
				long folderPid = findFolder( file.substring( 0, file.lastIndexOf( '/' ) ) );
				if( folderPid != -1 ) {
					try {
						Cursor trackCursor = trackDatabase.rawQuery(
								"SELECT pid, filename, title, album, artist, track_no, has_cover, has_tags, cd_no, filedate "
								+ "  FROM tracks "
								+ " WHERE folder_pid = ? "
								+ "   AND filename = ? "
								+ " ORDER BY filename COLLATE NOCASE",
								new String[] { Long.toString( folderPid ), file.substring( file.lastIndexOf( '/' ) + 1 ) } );
						if( trackCursor.moveToNext() ) {
							TrackInfo track = createTrackInfo( getFolderInfoById( folderPid ), trackCursor );
							plTrack.setTitle( track.getTitle() );
							plTrack.setAlbum( track.getAlbum() );
							plTrack.setArtist( track.getArtist() );
							plTrack.setTrackNo( track.getTrackNo() );
							plTrack.setCdNo( track.getCdNo() );
							plTrack.setFileDate( track.getFileDate() );
							plTrack.setHasCover( track.isHasCover() );
							plTrack.setHasTags( track.getHasTags() );
							foundInDb = true;
						}
						trackCursor.close();
					} catch( Throwable t ) {
						throw new RuntimeException( "Error reading playlist file from db: " + playlist, t );
					}
				}
				if( ! foundInDb ) {
					// Fallback names from the path. Example: "/sd/Books/Part 1/01 Intro.mp3" gives
					// album "Part 1" and title "01 Intro".
					int lastPathSep = file.lastIndexOf( File.separator );
					if( lastPathSep != -1 ) {
						if( lastPathSep > 0 ) {
							// album
							int preLastPathSep = file.lastIndexOf( File.separator, lastPathSep - 1 );
							if( preLastPathSep != -1 ) {
								plTrack.setAlbum( file.substring( preLastPathSep + 1, lastPathSep ) );
							}
						}
						// title
						plTrack.setTitle( file.substring( lastPathSep + 1, file.lastIndexOf( '.' ) ) );
					} else {
						plTrack.setTitle( file.substring( 0, file.lastIndexOf( '.' ) ) );
					}
					plTrack.setHasTags( null );
					plTrack.setHasCover( false );
					plTrack.setFileDate( currFile.lastModified() );
				}
	
				// The pid is the position in the playlist.
				plTrack.setPid( (long) playlist.size() );
				playlist.add( plTrack );
			}
		}
		
		// This also rewrites playlist.m3u8, so an external playlist loaded through loadPlaylist
		// becomes the default playlist.
		saveFolderPlaylist( FOLDER_PID_PLAYLIST, playlist );
	}
	
	/**
	 * Returns list of playlist filenames stored in database.
	 * 
	 * @return List of playlist filenames
	 */
	public List<String> getPlaylistFiles() {
		List<String> playlists = new ArrayList<String>();
		
		try {
			Cursor trackCursor = trackDatabase.rawQuery(
					"SELECT filename "
					+ "  FROM playlistfiles "
					+ " ORDER BY filename COLLATE NOCASE",
					new String[] { } );
			while( trackCursor.moveToNext() ) {
				playlists.add( trackCursor.getString( 0 ) );
			}
			trackCursor.close();
		} catch( Throwable t ) {
			throw new RuntimeException( "Error reading playlist file from db: " + playlist, t );
		}
		
		return playlists;
	}
}
