/*
 * Reads title, artist, album, year, track and disc number and an embedded cover picture from an
 * audio file, and separately searches folders for cover image files. A caller builds one instance
 * with a Context, calls parse for each file and then reads the results through the getters; parse
 * resets the shared fields and fills them from the first source that yields a title, artist or
 * album: an ID3v2 tag at the file start, an ID3v1 block in the last 128 bytes, the Vorbis comment
 * header of an .ogg file, then the Android media store. Text encodings for both ID3 versions come
 * from shared preferences. A cover is held either as raw image bytes with a file extension, or as
 * an 8-byte media store album id with the format "internal", which getBitmapFromLibrary turns back
 * into a Bitmap.
 */
package de.belsatix.audiobookplayer.playback;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import de.belsatix.audiobookplayer.MainPreferences;
import de.belsatix.audiobookplayer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * All results live in mutable fields that each parse call overwrites, so one file's values must be
 * read before the next parse on the same instance.
 */
public class Id3TagReader {
	Context context;
	boolean skipCover;
	String year;
	String album;
	String artist;
	String title;
	/**
	 * cdNo falls back to 1 and trackPos to 0 when no usable number is found.
	 */
	int cdNo;
	int trackPos;
	/**
	 * Holds ".png", ".gif" or ".jpg" for embedded image bytes, or "internal" when coverData packs
	 * a media store album id instead.
	 */
	String coverFormat;
	byte[] coverData;
	
	/**
	 * Charset names handed to the String constructor; a name the platform does not know throws
	 * UnsupportedEncodingException, which the tag readers catch and log.
	 */
	String encodingId3v1;
	String encodingId3v2;
		
	public Id3TagReader(Context context, boolean skipCover) { 
		this.context = context;
		this.skipCover = skipCover;
		year = null;
		album = null;
		artist = null;
		title = null;
		cdNo = 1;
		trackPos = 0;
		coverFormat = null;
		coverData = null;
		
		// Needs context already assigned, since the preferences and the string resource are read
		// through it.
		updateEncodings();
	}
	
	/**
	 * Values read here only affect later parse calls; an empty ID3v1 preference falls back to the
	 * string resource encoding_default.
	 */
	public void updateEncodings() {
		SharedPreferences prefs = MainPreferences.getSharedPreferences(context);
		
		encodingId3v1 = prefs.getString("tagEncodingID3v1", ""); //$NON-NLS-1$
		if (encodingId3v1.length() == 0) {
		// use defaults
			encodingId3v1 = context.getString(R.string.encoding_default);
			if (encodingId3v1.startsWith("Windows")) //$NON-NLS-1$
				encodingId3v1.replace("Windows", "windows");
		}
		
		// The ISO-8859-1 default applies only when the key is absent, not when it holds an empty
		// string.
		encodingId3v2 = prefs.getString("tagEncodingID3v2", "ISO-8859-1"); //$NON-NLS-1$
	}
	
	public boolean isSkipCover() {
		return skipCover;
	}

	public void setSkipCover(boolean skipCover) {
		this.skipCover = skipCover;
	}

	/**
	 * Sources are tried in order: ID3v2, ID3v1, Vorbis comments for .ogg, then the media library
	 * for anything but .mp3. cdNo starts at 1 for each file unless a TPOS/TPA frame sets it.
	 */
	public boolean parse(String filename) {
		// Reset first so values from the previously parsed file never leak into this one.
		year = null;
		album = null;
		artist = null;
		title = null;
		cdNo = 1;
		trackPos = 0;
		coverFormat = null;
		coverData = null;
		// readV2Tags reports true only for a title, artist or album frame, so a tag with just
		// track, disc or picture frames still lets ID3v1 run; ID3v1 does not touch the cover, so
		// an ID3v2 picture survives.
		boolean hasTags = readV2Tags(filename);
		if (!hasTags) {
			hasTags = readV1Tags(filename);
		}
		// A failed Vorbis read on an .ogg file still falls through to the media store lookup
		// below; only .mp3 files skip it.
		if (!hasTags && filename.toLowerCase().endsWith(".ogg")) //$NON-NLS-1$
			hasTags = readVorbisTags(filename);
		if (!hasTags && !filename.toLowerCase().endsWith(".mp3")) { //$NON-NLS-1$
			hasTags = lookupMediaLibary(filename);
		}
		return hasTags;
	}

	/**
	 * Queries every row of the external audio table without a selection and compares the DATA
	 * column case-insensitively, so the cost grows with the library size; the first matching row
	 * supplies title, artist and album. The return value is computed from the fields, not from the
	 * loop.
	 */
	private boolean lookupMediaLibary(String filename) {
		Log.d("MortPlayer Audio Books", "Search " + filename + " in media library"); //$NON-NLS-1$
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID
			};
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				// Column indexes follow the order of proj: 1 is DATA, 2 TITLE, 3 ARTIST, 4 ALBUM,
				// 5 ALBUM_ID.
				if (!filename.equalsIgnoreCase(cursor.getString(1)))
					continue;
				Log.d("MortPlayer Audio Books", "Found it!");
				// Found it
				title = cursor.getString(2);
				artist = cursor.getString(3);
				album = cursor.getString(4);

				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				long albumId = cursor.getLong(5);
				// Album art is addressed by appending the album id to the albumart content URI;
				// getBitmapFromLibrary builds the same URI later.
				Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
				ContentResolver res = context.getContentResolver();
				try {
					Log.d("MortPlayer Audio Books", "Read cover");
					InputStream in = res.openInputStream(uri);
					Bitmap artwork = BitmapFactory.decodeStream(in);
					// The bitmap is decoded only to prove artwork exists and is recycled at once,
					// so memory is spent again only when the cover is actually shown.
					if (artwork != null) {
						// Just put the album id in here and read the bitmap later when we need it the first time
						artwork.recycle();
						coverFormat = "internal"; //$NON-NLS-1$
						// Eight bytes hold exactly one long; ByteBuffer defaults to big-endian, so
						// album id 42 becomes seven zero bytes followed by 42.
						coverData = new byte[8];
						ByteBuffer bBuffer = ByteBuffer.wrap(coverData);
						// The absolute put at index 0 writes straight into coverData through the
						// shared backing array.
						bBuffer.asLongBuffer().put(0, albumId);
						System.gc();
					}
					in.close();
				} catch (Exception ex) {
					// no cover file
				}
				// Stops after the first matching row even if the path appears more than once.
				break;
			}
			try {
				cursor.close();
			} catch (Throwable t) {
			}
			Log.d("MortPlayer Audio Books", "Finished media library check");
		} catch (Throwable t) {
			Log.e("MortPlayer Audio Books", "Error looking up media library", t);
			if (cursor != null)
				cursor.close();
		}
		// Title, artist and album were cleared by parse and no earlier reader returned true, so a
		// non-null value here came from the media store.
		return title != null || album != null || artist != null;
	}

	/**
	 * Reverses the packing from lookupMediaLibary by reading the first eight bytes as one
	 * big-endian long; coverData must hold at least eight bytes.
	 */
	public static long getAlbumIdFromCoverData(byte[] coverData) {
		ByteBuffer bBuffer = ByteBuffer.wrap(coverData);
		LongBuffer lBuffer = bBuffer.asLongBuffer();
		// Copying the array onto its own backing buffer leaves the bytes unchanged and only moves
		// bBuffer's position; lBuffer keeps its own position 0, so the get below still reads the
		// first long.
		bBuffer.put(coverData);
		return lBuffer.get();
	}

	/**
	 * Returns null when the album has no art stream, the stream cannot be decoded or reading
	 * fails; IO errors are swallowed.
	 */
	public static Bitmap getBitmapFromLibrary(Context context, long albumId) {
		Bitmap artwork = null;
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
		ContentResolver res = context.getContentResolver();
		try {
			InputStream in = res.openInputStream(uri);
			if (in != null) {
				artwork = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		}
		return artwork;
	}

	/**
	 * Expects coverData produced with the format "internal", not raw image bytes.
	 */
	public Bitmap getBitmapFromLibrary(byte[] coverData) {
		long albumId = getAlbumIdFromCoverData(coverData);
		return getBitmapFromLibrary(context, albumId);
	}

	/**
	 * ID3v1 is a fixed 128-byte block at the file end: "TAG", then 30 bytes each of title, artist
	 * and album and 4 bytes of year; subBytes ends are exclusive. A file shorter than 128 bytes
	 * makes seek go negative, which throws and is caught as false.
	 */
	private boolean readV1Tags(String filename) {
		RandomAccessFile ranFile = null;
		try {
			try {
				ranFile = new RandomAccessFile(filename, "r");
				byte[] buf = new byte[128];
				ranFile.seek(ranFile.length() - 128);
				ranFile.read(buf, 0, 128);

				if (buf[0] == 'T' && buf[1] == 'A' && buf[2] == 'G') {
					byte[] titleBuf = subBytes(buf, 3, 33);
					byte[] artistBuf = subBytes(buf, 33, 63);
					byte[] albumBuf = subBytes(buf, 63, 93);
					byte[] yearBuf = subBytes(buf, 93, 97);

					// trim also removes the NUL padding, since it strips every character up to
					// U+0020.
					this.title = new String(titleBuf, encodingId3v1).trim();
					this.artist = new String(artistBuf, encodingId3v1).trim();
					this.album = new String(albumBuf, encodingId3v1).trim();
					this.year = new String(yearBuf, encodingId3v1).trim();

					// Returns true even when all four fields trimmed to empty strings.
					return true;
				} else {
					return false;
				}
			} catch (Exception ex) {
				Log.e("MortPlayer Audio Books", "Error reading V1 tags", ex); //$NON-NLS-1$
				return false;
			}
		} finally {
			if (ranFile != null)
				try {
					ranFile.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Walks ID3v2 frames after the 10-byte header while pos stays below the tag size, loading only
	 * text frames and PIC/APIC frames of at most 1 MiB and skipping the rest. Supports 3-byte
	 * names and sizes for v2.2, 4-byte ones for later versions, tag-wide unsynchronisation and a
	 * guess between synchsafe and plain frame sizes. On an exception it still returns whatever
	 * result had reached.
	 */
	private boolean readV2Tags(String filename) {
		RandomAccessFile ranFile = null;
		boolean result = false;
		try {
			try {
				ranFile = new RandomAccessFile(filename, "r");
				byte[] buf = new byte[3];
				ranFile.read(buf, 0, 3);

				if (new String(buf, "US-ASCII").equals("ID3")) //$NON-NLS-1$
				{
					// The remaining header bytes are major version, revision, flags and a
					// four-byte synchsafe tag size.
					buf = new byte[7];
					ranFile.read(buf, 0, 7);
					if (buf[0] <= 4)
					// supported version of ID3 v2.x.x
					{
						byte version = buf[0];
						byte flags = buf[2];
						// Synchsafe sizes use 7 bits per byte; for example bytes 00 00 02 01 give
						// 2*128+1 = 257.
						long totalSize = calcSynchsafeSize(buf, 3);
						long pos = 10;
						if ((flags & 0x40) == 0x40)
						// skip extended header
						{
							buf = new byte[4];
							ranFile.read(buf, 0, 4);
							// v2.3 gives a plain size without these 4 bytes, v2.4 a synchsafe one with them
							long extHdrSize = version == 3 ? calcSize(buf, 0) + 4 : calcSynchsafeSize(buf, 0);
							// skip whole ext header
							ranFile.seek(pos + extHdrSize);
							pos += extHdrSize;
						}

						// Tri-state for how frame sizes are encoded: null is still unknown, true
						// is synchsafe, false is a plain 32-bit size; once set it holds for the
						// rest of the tag.
						Boolean syncsave = null;
						boolean unsync = false;

						// Flag 0x80 means the whole tag is unsynchronised, so every FF 00 pair in
						// frame data has an extra zero to drop.
						if ((flags & 0x80) == 0x80)
							unsync = true;

						// as we split frame head into name and length
						// we have to remember buffer between loops
						byte[] nameBuf, sizeBuf;
						if (version > 2) {
							nameBuf = new byte[4];
							sizeBuf = new byte[4];
						} else {
							nameBuf = new byte[3];
							sizeBuf = new byte[3];
						}
						// Holds a frame name already consumed by the size probe, so the next loop
						// pass must not read a name again.
						String nextName = null;

						while (pos < totalSize) {
							// size counts every byte consumed for this frame starting at pos, so
							// pos += size at the loop end lands on the next frame.
							long size = nameBuf.length;
							String name;
							if (nextName != null) {
								// still remembered name
								name = nextName;
								nextName = null;
							} else {
								ranFile.read(nameBuf, 0, nameBuf.length);
								// A valid frame name starts with an uppercase ASCII letter;
								// padding zeros or garbage end the loop.
								if (nameBuf[0] >= 0x41 && nameBuf[0] <= 0x5a) {
									name = new String(nameBuf);
								} else {
									break; // no valid frame name
								}
							}
							ranFile.read(sizeBuf, 0, sizeBuf.length);
							size += sizeBuf.length;

							long frameSize = 0;
							if (version > 2) {
								// A size byte with its top bit set cannot be synchsafe, which
								// settles the size encoding as plain.
								if (sizeBuf[0] < 0 || sizeBuf[1] < 0 || sizeBuf[2] < 0 || sizeBuf[3] < 0)
									syncsave = false;
								if (syncsave == null || syncsave) {
									frameSize = calcSynchsafeSize(sizeBuf, 0);
								} else {
									frameSize = calcSize(sizeBuf, 0);
								}
							} else {
								// v2.2 frames carry a 24-bit big-endian size and no flag bytes.
								frameSize = calcSizeV22(sizeBuf, 0);
							}
							size += frameSize;
							// In an unsynchronised tag an implausibly large frame ends parsing
							// instead of reading through audio data.
							if (frameSize > 128000 && unsync) {
								// probably wrong format
								break;
							}

							// v2.3 and v2.4 frames have two flag bytes after the size; they are
							// skipped unread.
							if (version > 2) {
								ranFile.skipBytes(2);
								size += 2;
							}

							buf = null;
							// Only text frames and pictures are kept in memory, capped at 1 MiB;
							// an OutOfMemoryError leaves buf null so the frame is skipped like any
							// other.
							if ((name.startsWith("T") //$NON-NLS-1$
									|| name.equals("PIC") || name.equals("APIC")) //$NON-NLS-2$
									&& frameSize <= 1024 * 1024) {
								try {
									buf = new byte[(int) frameSize];
									ranFile.read(buf, 0, (int) frameSize);
								} catch (OutOfMemoryError err) {
									// no error
									buf = null;
								}
							}

							if (buf == null) {
								if (unsync) {
									// The frame is skipped in chunks of up to 4096 bytes while
									// each FF 00 pair raises frameSize and size by one, because
									// every inserted zero makes the stored frame one byte longer;
									// e.g. a 10-byte frame holding one pair ends with frameSize 11
									// and one more byte read. The loop stops after 1.5 times the
									// original size.
									int readBuf = (int) Math.min(4096, frameSize);
									int readTagPos = 0;
									int offset = 0;
									byte[] chunk = new byte[readBuf];
									long frameNewSize = frameSize;
									while (readTagPos < frameSize && readTagPos < Math.ceil(frameNewSize * 1.5)) {
										if (frameSize - readTagPos >= chunk.length - offset) {
											readBuf = chunk.length;
											ranFile.read(chunk, offset, chunk.length - offset);
											readTagPos += chunk.length - offset;
										} else {
											readBuf = (int) frameSize - readTagPos + offset;
											ranFile.read(chunk, offset, (int) frameSize - readTagPos);
											readTagPos += (int) frameSize - readTagPos;
										}
										// search for 0xFF 0x00
										for (int j = 0; j < readBuf - 1; j++) {
											if ((chunk[j] & 0xff) == 0xff && chunk[j + 1] == 0) {
												// increase by one
												frameSize++;
												size++;
											}
										}
										// A chunk ending in FF carries that byte into chunk[0]
										// with offset 1, so a pair split across two chunks is
										// still counted.
										if ((chunk[readBuf - 1] & 0xff) == 0xff) {
											offset = 1;
											chunk[0] = (byte) 0xff;
										} else {
											offset = 0;
										}
									}
								} else {
									// skip value
									ranFile.skipBytes((int) frameSize);
								}

								// additional check for this stupid "protected"
								// name in the middle of unprotected ids
								if (version > 2 && syncsave == null && frameSize > 127 && pos + frameSize < totalSize - 4) {
									byte[] probe = new byte[4];
									ranFile.read(probe, 0, probe.length);
									syncsave = true;
									for (int i = 0; i < 4; i++) {
										if ((probe[i] < 0x41 || probe[i] > 0x5a) && (probe[i] < 0x30 || probe[i] > 0x39)) {
											syncsave = false;
										}
									}
									if (syncsave) {
										nextName = new String(probe);
									} else {
										// Otherwise the size is reread as plain and the rest of
										// the frame skipped; for size bytes 00 00 01 00 synchsafe
										// gives 128 and plain 256, so after 128 bytes and the 4
										// probe bytes, 124 remain.
										long skip = calcSize(sizeBuf, 0);
										// skip value
										skip -= frameSize + 4;
										ranFile.skipBytes((int) skip);
									}
								}
							} else {
								if (unsync) {
									long currPos = ranFile.getFilePointer();
									// Drops the unsync zeros and reads one replacement byte from
									// the file for each, so the frame keeps its decoded length;
									// size grows by the extra bytes read.
									buf = removeUnsyncNulls(buf, ranFile, pos, size, totalSize);
									size += ranFile.getFilePointer() - currPos;
									frameSize = buf.length;
								}
								// additional check for this stupid "protected"
								// name in the middle of unprotected ids
								if (version > 2 && syncsave == null && frameSize > 127 && pos + frameSize < totalSize - 4) {
									byte[] probe = new byte[4];
									ranFile.read(probe, 0, probe.length);
									long newFrameSize = calcSize(sizeBuf, 0);

									syncsave = true;
									// The probed bytes are only checked as a name when the plain
									// size would still fit within the tag; otherwise the synchsafe
									// guess stands.
									if (pos + newFrameSize < totalSize) {
										for (int i = 0; i < 4; i++) {
											if ((probe[i] < 0x41 || probe[i] > 0x5a) && (probe[i] < 0x30 || probe[i] > 0x39)) {
												syncsave = false;
											}
										}
									}
									if (syncsave) {
										nextName = new String(probe);
									} else {
										// When the probe fails, the frame is extended to its plain
										// size from the bytes already read, the 4 probe bytes and
										// the rest of the frame, up to 512 KiB; a larger frame is
										// skipped and renamed so no handler below matches it.
										long skip = newFrameSize - frameSize - 4;

										if (newFrameSize <= 512 * 1024) {
											// read rest of old and new frame
											byte[] newbuf = new byte[(int) newFrameSize];
											System.arraycopy(buf, 0, newbuf, 0, buf.length);
											if (!unsync) {
												// read another 4 bytes
												// since the rest is not
												// unsync
												System.arraycopy(probe, 0, newbuf, buf.length, 4);
												ranFile.read(newbuf, buf.length + 4, (int) skip);
											} else {
												byte[] restBuf = new byte[(int) skip + 4];
												System.arraycopy(probe, 0, restBuf, 0, 4);
												ranFile.read(restBuf, 4, (int) skip);
												// remove the unsync nulls
												long currPos = ranFile.getFilePointer();
												restBuf = removeUnsyncNulls(restBuf, ranFile, pos, size, totalSize);
												size += ranFile.getFilePointer() - currPos;
												// copy to new buffer
												System.arraycopy(restBuf, 0, newbuf, buf.length, (int) skip + 4);
											}
											buf = newbuf;
											frameSize = newFrameSize;
										} else {
											ranFile.skipBytes((int) skip);
											name = "toolong"; // so it won't be processed //$NON-NLS-1$
										}
									}
								}

								// Only title, artist and album set result, which decides whether
								// parse tries other sources.
								if (name.equals("TIT2") || name.equals("TT2")) { //$NON-NLS-1$ //$NON-NLS-2$
									title = convertStrFromID3v2Tag(buf);
									result = true;
								} else if (name.equals("TPE1") || name.equals("TP1")) { //$NON-NLS-1$ //$NON-NLS-2$
									artist = convertStrFromID3v2Tag(buf);
									result = true;
								} else if (name.equals("TALB") || name.equals("TAL")) { //$NON-NLS-1$ //$NON-NLS-2$
									album = convertStrFromID3v2Tag(buf);
									result = true;
								} else if (name.equals("TRCK") || name.equals("TRK")) { //$NON-NLS-1$ //$NON-NLS-2$
									// A value such as "3/12" keeps the part before the slash,
									// giving 3; text that is not a number sets 0.
									try {
										String tp = convertStrFromID3v2Tag(buf);
										if (tp.indexOf('/') > -1) {
											// cut off total count
											tp = tp.substring(0, tp.indexOf('/'));
										}
										trackPos = Integer.parseInt(tp);
									} catch (NumberFormatException ex) {
										trackPos = 0;
									}
								} else if (name.equals("TPOS") || name.equals("TPA")) { //$NON-NLS-1$ //$NON-NLS-2$
									// Same handling as the track number, falling back to disc 1.
									try {
										String tp = convertStrFromID3v2Tag(buf);
										if (tp.indexOf('/') > -1) {
											// cut off total count
											tp = tp.substring(0, tp.indexOf('/'));
										}
										cdNo = Integer.parseInt(tp);
									} catch (NumberFormatException ex) {
										cdNo = 1;
									}
								} else if (name.equals("APIC") && frameSize > 1) { //$NON-NLS-1$
									System.gc();
									
									// APIC frame, ID3 v2.3
									// 00/ISO-8859-1 / UTF16
									// MIME type
									// 00
									// picture type $00=Other $01=32x32 pixels 'file
									// icon' (PNG only) $02=Other file icon
									// $03=Cover (front)
									// $04=Cover (back)
									// 00/UTF16
									// description of picture
									// 00
										
									byte[] imgTypeBuf = subBytes(buf, 1, -1); // reads until 0x00
									String imgType = new String(imgTypeBuf);
									Log.d("MortPlayer Audio Books", "Found image, type " + imgType);
									// The picture type follows the encoding byte, the MIME text
									// and its terminator; for "image/jpeg" (10 bytes) it sits at
									// index 12.
									byte picType = buf[imgTypeBuf.length + 2];
									// Since && binds tighter than ||, a front cover (type 3) is
									// always taken and replaces earlier covers, while type 0 is
									// used only when no cover was stored yet.
									if (picType == 3 || picType == 0 && coverData == null) {
										// cover picture, only read first
										
										// determine type
										if (imgType.equalsIgnoreCase("image/png") || imgType.equalsIgnoreCase("png")){ //$NON-NLS-1$ //$NON-NLS-2$
											coverFormat = ".png"; //$NON-NLS-1$
										} else if (imgType.equalsIgnoreCase("image/gif") || imgType.equalsIgnoreCase("gif")){ //$NON-NLS-1$ //$NON-NLS-2$
											coverFormat = ".gif"; //$NON-NLS-1$
										} else if (imgType.equalsIgnoreCase("image/jpg") || imgType.equalsIgnoreCase("jpg") || //$NON-NLS-1$ //$NON-NLS-2$
											imgType.equalsIgnoreCase("image/jpeg") || imgType.equalsIgnoreCase("jpeg")){ //$NON-NLS-1$ //$NON-NLS-2$
											coverFormat = ".jpg"; //$NON-NLS-1$
										}

										if (!skipCover) {
											// read rest of buffer as bitmap
											long cSize = frameSize - imgType.length() - 3;

											int buSt = imgType.length() + 3;
											if (cSize > 0 && (!skipCover || coverFormat == null)) {
												coverData = subBytes(buf, buSt, (int) frameSize);
											}
											// determine types
											if (coverData.length > 4 && (coverData[0] & 0xff) == 0x89 && coverData[1] == 0x50
												&& coverData[2] == 0x4e && coverData[3] == 0x47) {
												coverFormat = ".png"; //$NON-NLS-1$
											} else if (coverData.length > 3 && coverData[0] == 0x47 && coverData[1] == 0x49 && coverData[2] == 0x46) {
												coverFormat = ".gif"; //$NON-NLS-1$
											} else if (coverData.length > 2 && (coverData[0] & 0xff) == 0xff && (coverData[1] & 0xff) == 0xd8) {
												coverFormat = ".jpg"; //$NON-NLS-1$
											} else {
												// determine start of real image data
												if (buf[0] == 1 || buf[0] == 2) {
													// unicode
													while (!(buf[buSt] == 0 && buf[buSt + 1] == 0) && buSt < frameSize)
														buSt += 2;
													buSt += 2;
												} else {
													// ISO-8859-1
													while (buf[buSt] != 0 && buSt < frameSize)
														buSt++;
													buSt++;
												}
												cSize = frameSize - buSt;
												if (cSize > 0 && (!skipCover || coverFormat == null)) {
													coverData = subBytes(buf, buSt, (int) frameSize);
												}
												
												// determine types
												if (coverData.length > 4 && (coverData[0] & 0xff) == 0x89 && coverData[1] == 0x50
													&& coverData[2] == 0x4e && coverData[3] == 0x47) {
													coverFormat = ".png"; //$NON-NLS-1$
												} else if (coverData.length > 3 && coverData[0] == 0x47 && coverData[1] == 0x49 && coverData[2] == 0x46) {
													coverFormat = ".gif"; //$NON-NLS-1$
												} else if (coverData.length > 2&& (coverData[0] & 0xff) == 0xff && (coverData[1] & 0xff) == 0xd8) {
													coverFormat = ".jpg"; //$NON-NLS-1$
												}
											}
											
											// Data whose format stays unknown is dropped, so
											// callers never get bytes without an extension.
											if (coverFormat == null)
												coverData = null;
										}
									}
								} else if (name.equals("PIC") && frameSize > 1) { //$NON-NLS-1$
									// PIC frame, ID3 v2.2.x
									// 00/ISO-8859-1 / UTF16
									// MIME type 3 chars
									// picture type $00=Other $01=32x32 pixels 'file
									// icon' (PNG only) $02=Other file icon
									// $03=Cover (front)
									// $04=Cover (back)
									// 00/UTF16
									// description of picture
									// 00

									// MIME type 3 chars
									byte[] imgTypeBuf = subBytes(buf, 1, 4);

									String imgType = new String(imgTypeBuf);
									byte picType = buf[4];
									// A type 0 picture is taken only when no cover exists yet and
									// its format code is PNG, GIF or JPG.
									if (picType == 3 || (picType == 0 && coverData == null
											&& (imgType.equalsIgnoreCase("PNG") //$NON-NLS-1$
													|| imgType.equalsIgnoreCase("GIF") //$NON-NLS-1$
													|| imgType.equalsIgnoreCase("JPG")))) { //$NON-NLS-1$
										// cover picture, only read first
										// determine type
										if (imgType.equalsIgnoreCase("PNG")) { //$NON-NLS-1$
											coverFormat = ".png"; //$NON-NLS-1$
										} else if (imgType.equalsIgnoreCase("GIF")) { //$NON-NLS-1$
											coverFormat = ".gif"; //$NON-NLS-1$
										} else {
											coverFormat = ".jpg"; //$NON-NLS-1$
										}

										// read rest of buffer as bitmap
										long cSize = frameSize - 5;

										int buSt = 5;
										// coverFormat is already set at this point, so data is
										// copied only when covers are not skipped.
										if (cSize > 0 && (!skipCover || coverFormat == null)) {
											coverData = subBytes(buf, buSt, (int) frameSize);
										}

										// determine types
										if (coverData != null
												&& coverData.length > 4
												&& (coverData[0] & 0xff) == 0x89 && coverData[1] == 0x50
												&& coverData[2] == 0x4e && coverData[3] == 0x47) {
											coverFormat = ".png"; //$NON-NLS-1$
										} else if (coverData != null && coverData.length > 3 && coverData[0] == 0x47
												&& coverData[1] == 0x49 && coverData[2] == 0x46) {
											coverFormat = ".gif"; //$NON-NLS-1$
										} else if (coverData != null && coverData.length > 2
												&& (coverData[0] & 0xff) == 0xff
												&& (coverData[1] & 0xff) == 0xd8) {
											coverFormat = ".jpg"; //$NON-NLS-1$
										} else {
											// determine start of real image data
											if (buf[0] == 1 || buf[0] == 2) {
												// unicode
												while (!(buf[buSt] == 0 && buf[buSt + 1] == 0) && buSt < frameSize)
													buSt += 2;
												buSt += 2;
											} else {
												// ISO-8859-1
												while (buf[buSt] != 0 && buSt < frameSize)
													buSt++;
												buSt++;
											}
											cSize = frameSize - buSt;
											if (cSize > 0 && (!skipCover || coverFormat == null)) {
												coverData = subBytes(buf, buSt, (int) frameSize);
											}

											// determine types
											if (coverData != null && coverData.length > 4
													&& (coverData[0] & 0xff) == 0x89 && coverData[1] == 0x50
													&& coverData[2] == 0x4e && coverData[3] == 0x47) {
												coverFormat = ".png"; //$NON-NLS-1$
											} else if (coverData != null && coverData.length > 3 && coverData[0] == 0x47
													&& coverData[1] == 0x49 && coverData[2] == 0x46) {
												coverFormat = ".gif"; //$NON-NLS-1$
											} else if (coverData != null && coverData.length > 2 && (coverData[0] & 0xff) == 0xff
													&& (coverData[1] & 0xff) == 0xd8) {
												coverFormat = ".jpg"; //$NON-NLS-1$
											}
										}

										// With skipCover set the format stays recorded but the
										// data is discarded.
										if (skipCover || coverFormat == null)
											coverData = null;
									}
								}
							}

							// Advance to the next frame header even when the frame was skipped or
							// not handled.
							pos += size;
						}
					}
				}
				return result;
			} catch (Exception ex) {
				Log.e("MortPlayer Audio Books", "Error reading V2 tags", ex); //$NON-NLS-1$
				return result;
			}
		} finally {
			if (ranFile != null)
				try {
					ranFile.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * The first byte selects the encoding: 0 uses the configured ID3v2 charset, 2 is UTF-16BE, 3
	 * is UTF-8 with an optional BOM; 1 and any other first byte go to BOM sniffing. The result is
	 * trimmed, which also removes trailing NUL terminators.
	 */
	private String convertStrFromID3v2Tag(byte[] buf) throws UnsupportedEncodingException {
		int len = buf.length;

		// An empty frame yields null; callers that call indexOf on the result end up in the
		// method's exception handler.
		if (buf == null || buf.length == 0)
			return null;
		String descr;
		if (buf[0] == 0x00) {
			// ISO-8859-1
			buf = subBytes(buf, 1, len);
			descr = new String(buf, encodingId3v2);
		} else if (buf[0] == 0x02) {
			// UTF-16BE
			buf = subBytes(buf, 1, len);
			descr = new String(buf, "UTF-16BE"); //$NON-NLS-1$
		} else if (buf[0] == 0x03) {
			// UTF-8
			if (buf.length > 4 && buf[1] == (byte) 0xEF && buf[2] == (byte) 0xBB && buf[3] == (byte) 0xBF) {
				// with BOM, cut off BOM
				buf = subBytes(buf, 4, len);
			} else {
				// directly
				buf = subBytes(buf, 1, len);
			}
			descr = new String(buf, "UTF-8"); //$NON-NLS-1$
		} else {
			// Set when the frame declares encoding 1, which decides the fallback charset when no
			// BOM follows.
			boolean info_found = false;
			int bufStart = 0;
			if (buf[bufStart] == 0x01) {
				bufStart++;
				info_found = true;
			}
			// Unicode
			if (buf.length > bufStart + 2 && buf[bufStart] == (byte) 0xFF && buf[bufStart + 1] == (byte) 0xFE) {
				// little endian
				buf = subBytes(buf, bufStart + 2, len);
				descr = new String(buf, "UTF-16LE"); //$NON-NLS-1$
			} else if (buf.length > bufStart + 2 && buf[bufStart] == (byte) 0xFE && buf[bufStart + 1] == (byte) 0xFF) {
				// big endian
				buf = subBytes(buf, bufStart + 2, len);
				descr = new String(buf, "UTF-16BE"); //$NON-NLS-1$
			} else if (buf.length > bufStart + 3 && buf[bufStart + 0] == (byte) 0xEF
					&& buf[bufStart + 1] == (byte) 0xbb && buf[bufStart + 2] == (byte) 0xbf) {
				// with BOM, cut off BOM
				buf = subBytes(buf, bufStart + 3, len);
				descr = new String(buf, "UTF-8"); //$NON-NLS-1$
			} else {
				// no BOM
				buf = subBytes(buf, bufStart, len);
				// Without a BOM, encoding 1 is read as UTF-16LE, e.g. 01 41 00 gives "A"; any
				// unknown first byte is treated as text and decoded with the configured charset.
				descr = new String(buf, info_found ? "UTF-16LE" : encodingId3v2); //$NON-NLS-1$
			}
		}

		descr = descr.trim();

		return descr;
	}

	/**
	 * Copies bytes from bufStart up to but excluding bufEnd; bufEnd -1 means up to the first zero
	 * at or after bufStart, or to the end if none, e.g. {05,'a','b',0,'c'} from 1 gives {'a','b'}.
	 * An end past buf.length leaves zero bytes at the tail.
	 */
	private byte[] subBytes(byte[] buf, int bufStart, int bufEnd) {
		byte[] newBuf;

		if (bufEnd == -1) {
			// read until 0x00
			for (int i = bufStart; i < buf.length; i++) {
				if (buf[i] == 0) {
					bufEnd = i;
					break;
				}
			}
		}
		if (bufEnd == -1)
			newBuf = new byte[buf.length - bufStart];
		else
			newBuf = new byte[bufEnd - bufStart];
		for (int i = bufStart; i < buf.length && (bufEnd == -1 || (i < bufEnd)); i++) {
			newBuf[i - bufStart] = buf[i];
		}
		return newBuf;
	}

	/**
	 * Each byte contributes only its low 7 bits, so the result is at most 2^28 - 1.
	 */
	protected long calcSynchsafeSize(byte[] arr, int start) {
		int b1 = (arr[start] & 0xFF);
		int b2 = (arr[start + 1] & 0xFF);
		int b3 = (arr[start + 2] & 0xFF);
		int b4 = (arr[start + 3] & 0xFF);
		return ((b1 << 21) | (b2 << 14) | (b3 << 7) | b4);
	}

	/**
	 * Plain big-endian 32-bit size, used by v2.3-style frames and the extended header.
	 */
	protected long calcSize(byte[] arr, int start) {
		int b1 = (arr[start] & 0xFF);
		int b2 = (arr[start + 1] & 0xFF);
		int b3 = (arr[start + 2] & 0xFF);
		int b4 = (arr[start + 3] & 0xFF);
		return ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
	}

	/**
	 * 24-bit big-endian; bytes 00 01 00 give 256.
	 */
	protected long calcSizeV22(byte[] arr, int start) {
		int b1 = (arr[start] & 0xFF);
		int b2 = (arr[start + 1] & 0xFF);
		int b3 = (arr[start + 2] & 0xFF);
		return ((b1 << 16) | (b2 << 8) | b3);
	}

	/**
	 * Searches the first 1024 bytes for the second "vorbis" marker, treats what follows as the
	 * comment header, skips the vendor string and reads the counted KEY=value comments with
	 * little-endian lengths. Only title, artist and album set result; date and tracknumber fill
	 * year and trackPos.
	 */
	private boolean readVorbisTags(String filename) {
		RandomAccessFile ranFile = null;
		boolean result = false;
		try {
			ranFile = new RandomAccessFile(filename, "r");
			byte[] buf = new byte[1024];
			ranFile.read(buf);
			int idx = -1;
			int vorbisCount = 0;
			// The bound keeps i+5 inside the buffer.
			for (int i = 0; i <= buf.length - 7; i++) {
				if (buf[i] == 'v' && buf[i + 1] == 'o' && buf[i + 2] == 'r' && buf[i + 3] == 'b' && buf[i + 4] == 'i'
						&& buf[i + 5] == 's') {
					vorbisCount++;
					if (vorbisCount == 2) {
						idx = i + 6;
						break;
					}
				}
			}
			if (idx != -1) {
				// seek to beginning of comment block
				ranFile.seek(idx);
				buf = new byte[4];
				ranFile.read(buf, 0, 4);
				long vendorTagSize = calcOggSize(buf, 0);
				// skip vendor tag
				ranFile.skipBytes((int) vendorTagSize);
				ranFile.read(buf, 0, 4);
				// read number of comments
				int commentCount = (int) calcOggSize(buf, 0);
				for (int i = 0; i < commentCount; i++) {
					// read length
					ranFile.read(buf, 0, 4);
					long commentLength = calcOggSize(buf, 0);
					// A comment over 10000 bytes aborts with false, though fields set by earlier
					// comments remain.
					if (commentLength > 10000) {
						// sanity check
						return false;
					}
					// read comment string
					byte[] commentData = new byte[(int) commentLength];
					ranFile.read(commentData, 0, (int) commentLength);
					String comment = new String(commentData, "UTF-8");
					// A value that itself contains '=' splits into more than two parts and is
					// ignored.
					String[] parts = comment.split("=");
					if (parts.length == 2 && parts[1].length() > 0) {
						if (parts[0].equalsIgnoreCase("title")) { //$NON-NLS-1$
							this.title = parts[1];
							result = true;
						} else if (parts[0].equalsIgnoreCase("artist")) { //$NON-NLS-1$
							this.artist = parts[1];
							result = true;
						} else if (parts[0].equalsIgnoreCase("album")) { //$NON-NLS-1$
							this.album = parts[1];
							result = true;
						} else if (parts[0].equalsIgnoreCase("date")) { //$NON-NLS-1$
							this.year = parts[1];
						} else if (parts[0].equalsIgnoreCase("tracknumber")) { //$NON-NLS-1$
							try {
								// A value like "3/12" fails to parse and leaves trackPos at its
								// previous value.
								this.trackPos = Integer.parseInt(parts[1]);
							} catch (NumberFormatException ex) {
								// ignore illegal number string
							}
						}
					}
				}
			}
			return result;
		} catch (Exception ex) {
			Log.e("MortPlayer Audio Books", "Error reading Vorbis tags", ex); //$NON-NLS-1$
			return result;
		} finally {
			if (ranFile != null)
				try {
					ranFile.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Little-endian, as Vorbis lengths are stored; bytes 10 00 00 00 give 16.
	 */
	protected long calcOggSize(byte[] arr, int start) {
		int b1 = (arr[start] & 0xFF);
		int b2 = (arr[start + 1] & 0xFF);
		int b3 = (arr[start + 2] & 0xFF);
		int b4 = (arr[start + 3] & 0xFF);
		return ((b4 << 24) | (b3 << 16) | (b2 << 8) | b1);
	}

	public String getTitle() {
		return this.title;
	}

	public String getArtist() {
		return this.artist;
	}

	public String getAlbum() {
		return this.album;
	}

	public String getYear() {
		return this.year;
	}

	public int getCdNo() {
		return this.cdNo;
	}

	public int getTrackPos() {
		return this.trackPos;
	}

	public String getCoverFormat() {
		return this.coverFormat;
	}

	/**
	 * Returns the held array itself: image bytes for an extension format, an album id for
	 * "internal".
	 */
	public byte[] getCoverData() {
		return this.coverData;
	}

	/**
	 * With checkParents and a root, walks from path upward by cutting the last '/' segment and
	 * stops before reaching rootPath (compared case-insensitively), so the root itself is never
	 * searched; e.g. "/sd/books/A/CD1" under "/sd/books" checks "/sd/books/A/CD1", then
	 * "/sd/books/A". Returns the first hit or null.
	 */
	public static String getCoverForPath(String path, String fileName, String rootPath, boolean checkParents) {
		if (checkParents && rootPath != null) {
			String tmpPath = path;
			// Search book folder and all parent levels
			while (tmpPath.length() > 1 && !tmpPath.equalsIgnoreCase(rootPath)) {
				String cover = getCoverForPath(tmpPath, fileName);
				if (cover != null) {
					return cover;
				}
				if (tmpPath.lastIndexOf('/') == -1) {
					break;
				}
				tmpPath = tmpPath.substring(0, tmpPath.lastIndexOf('/'));
			}
			return null;
		} else {
			return getCoverForPath(path, fileName);
		}
	}
	
	
	/**
	 * Tries in order: an image named like fileName, fixed names, foldercover files only when
	 * fileName is null, an image named like the folder, then any single image, one containing
	 * "front", or one containing "cover".
	 */
	private static String getCoverForPath(String bookPath, String fileName) {
		String bookCoverFile = null;

		// Search for images named like the file
		if (fileName != null) {
			String fileNameBase = fileName;
			// A name with a '/' keeps it as a leading character, e.g. "/x/track01.mp3" gives
			// "/track01"; java.io.File collapses the resulting doubled separator.
			if (fileNameBase.lastIndexOf('/') == -1)
				fileNameBase = fileNameBase.substring(0, fileNameBase.lastIndexOf('.'));
			else
				fileNameBase = fileNameBase.substring(fileNameBase.lastIndexOf('/'), fileNameBase.lastIndexOf('.'));
			if (new File(bookPath + "/" + fileNameBase + ".jpg").exists()) {
				bookCoverFile = bookPath + "/" + fileNameBase + ".jpg";
			} else if (new File(bookPath + "/" + fileNameBase + ".png").exists()) {
				bookCoverFile = bookPath + "/" + fileNameBase + ".png";
			}
			if (bookCoverFile != null)
				return bookCoverFile;
		}
		
		// static file names
		if (new File(bookPath + "/AlbumArt.jpg").exists()) {
			bookCoverFile = bookPath + "/AlbumArt.jpg";
		} else if (new File(bookPath + "/AlbumArt.png").exists()) {
			bookCoverFile = bookPath + "/AlbumArt.png";
		} else if (new File(bookPath + "/cover.jpg").exists()) {
			bookCoverFile = bookPath + "/cover.jpg";
		} else if (new File(bookPath + "/cover.png").exists()) {
			bookCoverFile = bookPath + "/cover.png";
		} else if (new File(bookPath + "/folder.jpg").exists()) {
			bookCoverFile = bookPath + "/folder.jpg";
		} else if (fileName == null && new File(bookPath + "/foldercover.jpg").exists()) {
			bookCoverFile = bookPath + "/foldercover.jpg";
		} else if (fileName == null && new File(bookPath + "/foldercover.png").exists()) {
			bookCoverFile = bookPath + "/foldercover.png";
		} else {
			// Search for images named like the folder
			String folderNameBase = bookPath.substring(bookPath.lastIndexOf('/'));
			if (new File(bookPath + folderNameBase + ".jpg").exists()) {
				bookCoverFile = bookPath + folderNameBase + ".jpg";
			} else if (new File(bookPath + folderNameBase + ".png").exists()) {
				bookCoverFile = bookPath + folderNameBase + ".png";
			} else {
				// check all images in path
				FilenameFilter imageFileFilter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						String nameLower = name.toLowerCase();
						// foldercover images are excluded here, so they are only used through the
						// explicit check above.
						return (nameLower.endsWith(".jpg") || nameLower.endsWith(".png")) && nameLower.indexOf("foldercover") == -1;
					}
				};
				File[] fileList = new File(bookPath).listFiles(imageFileFilter);
				// A folder with exactly one image uses it whatever its name.
				if (fileList != null && fileList.length == 1) {
					bookCoverFile = fileList[0].getAbsolutePath();
				} else if (fileList != null && fileList.length > 1) {
					for (File file : fileList) {
						if (file.getName().toLowerCase().contains("front")) {
							bookCoverFile = file.getAbsolutePath();
							break;
						}
					}
					if (bookCoverFile == null) {
						// No break here, so the last name containing "cover" in listFiles order
						// wins, and that order is not guaranteed.
						for (File file : fileList) {
							if (file.getName().toLowerCase().contains("cover"))
								bookCoverFile = file.getAbsolutePath();
						}
					}
				}
			}
		}
		return bookCoverFile;
	}

	/**
	 * Finds each FF 00 pair followed by a byte with its top three bits set or by zero, records the
	 * zero's index and appends one more byte from the file, so the buffer still holds the frame's
	 * decoded length after removal. The bound is rechecked each pass, so appended bytes are
	 * scanned too; scanning stops once pos + size reaches the tag size. Example: {FF,00,E0,41,42}
	 * plus read byte X becomes {FF,E0,41,42,X}.
	 */
	protected byte[] removeUnsyncNulls(byte[] buf, RandomAccessFile ranFile, long pos, long size, long totalSize)
			throws IOException {
		List<Integer> unsyncBytes = new ArrayList<Integer>();
		for (int i = 0; i < buf.length - 3 && pos + size < totalSize; i++) {
			if ((buf[i] & 0xff) == 0xff && buf[i + 1] == 0 && (((buf[i + 2] & 0xe0) == 0xe0) || buf[i + 2] == 0)) {
				// remove the 0x00
				unsyncBytes.add(i + 1);

				byte[] newbuf = new byte[buf.length + 1];
				System.arraycopy(buf, 0, newbuf, 0, buf.length);
				ranFile.read(newbuf, buf.length, 1);
				buf = newbuf;
				size++;
			}
		}

		if (unsyncBytes.size() > 0) {
			// Buffer to fill
			byte[] newbuf = new byte[buf.length - unsyncBytes.size()];
			// Position in input buffer
			int bufOffset = 0;
			// Position in destination buffer
			int newbufOffset = 0;
			// Copies each run of bytes between recorded zeros, skipping the zero itself.
			for (Integer nullPos : unsyncBytes) {
				int len = nullPos - bufOffset;
				System.arraycopy(buf, bufOffset, newbuf, newbufOffset, len);
				// Next position in input buffer is after this match
				bufOffset = nullPos + 1;
				newbufOffset += len;
			}
			// Copies the tail after the last removed zero.
			if (newbufOffset < buf.length) {
				int len = buf.length - bufOffset;
				System.arraycopy(buf, bufOffset, newbuf, newbufOffset, len);
			}
			return newbuf;
		} else {
			return buf;
		}
	}

	public String getEncodingId3v1() {
		return encodingId3v1;
	}

	public String getEncodingId3v2() {
		return encodingId3v2;
	}
}
