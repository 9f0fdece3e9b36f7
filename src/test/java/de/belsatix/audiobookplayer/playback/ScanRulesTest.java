package de.belsatix.audiobookplayer.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.belsatix.audiobookplayer.AppRunner;
import de.belsatix.audiobookplayer.TestAudio;
import de.belsatix.mortplayer.FolderInfo;
import de.belsatix.mortplayer.ShuffleMode;
import de.belsatix.mortplayer.TrackInfo;

/** Rules of the scan: tag parsing, the tag pass over the database, folder and queue indices. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	/** An ID3v2 tag of the given major version (2, 3 or 4) with text frames id, value, id, value... */
	static File id3v2(File file, int version, String... frames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] value = ("\0" + frames[i + 1]).getBytes("ISO-8859-1");
			int n = value.length;
			body.write(frames[i].getBytes("ISO-8859-1"));
			if (version == 2) {
				body.write(new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n});
			} else {
				body.write(new byte[] {0, 0, (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f), 0, 0});
			}
			body.write(value);
		}
		int size = body.size();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
			body.writeTo(out);
			out.write(new byte[256]);
		}
		return file;
	}

	@Test
	public void titlesFromId3v1Id3v2AndVorbisComments() throws Exception {
		Id3TagReader reader = new Id3TagReader(context, true);
		File v22 = id3v2(tmp.newFile("a.mp3"), 2, "TT2", "Title 2.2", "TP1", "Artist 2.2");
		File v23 = id3v2(tmp.newFile("b.mp3"), 3, "TIT2", "Title 2.3", "TALB", "Album 2.3", "TRCK", "3/12");
		File v24 = id3v2(tmp.newFile("c.mp3"), 4, "TIT2", "Title 2.4");
		File v1 = tmp.newFile("d.mp3");
		byte[] tag = new byte[128];
		System.arraycopy("TAGTitle 1".getBytes("ISO-8859-1"), 0, tag, 0, 10);
		System.arraycopy("Artist 1".getBytes("ISO-8859-1"), 0, tag, 33, 8);
		try (FileOutputStream out = new FileOutputStream(v1)) {
			out.write(new byte[500]);
			out.write(tag);
		}
		File ogg = tmp.newFile("e.ogg");
		try (FileOutputStream out = new FileOutputStream(ogg)) {
			out.write("OggS\1vorbis....\3vorbis".getBytes("ISO-8859-1"));
			out.write(new byte[] {2, 0, 0, 0, 'v', 'v', 2, 0, 0, 0});
			for (String c : new String[] {"TITLE=Title Ogg", "ARTIST=Artist Ogg"}) {
				out.write(new byte[] {(byte) c.length(), 0, 0, 0});
				out.write(c.getBytes("UTF-8"));
			}
		}

		reader.parse(v22.getPath());
		assertEquals("Title 2.2 / Artist 2.2", reader.getTitle() + " / " + reader.getArtist());
		reader.parse(v23.getPath());
		assertEquals("Title 2.3 / Album 2.3 / 3", reader.getTitle() + " / " + reader.getAlbum() + " / " + reader.getTrackPos());
		reader.parse(v24.getPath());
		assertEquals("Title 2.4", reader.getTitle());
		reader.parse(v1.getPath());
		assertEquals("Title 1 / Artist 1", reader.getTitle() + " / " + reader.getArtist());
		reader.parse(ogg.getPath());
		assertEquals("Title Ogg / Artist Ogg", reader.getTitle() + " / " + reader.getArtist());
	}

	@Test
	public void discNumberIsOnlyTakenFromTheFileThatHasIt() throws Exception {
		Id3TagReader reader = new Id3TagReader(context, true);
		reader.parse(id3v2(tmp.newFile("cd2.mp3"), 3, "TIT2", "On disc 2", "TPOS", "2/3").getPath());
		assertEquals(2, reader.getCdNo());
		reader.parse(id3v2(tmp.newFile("nodisc.mp3"), 3, "TIT2", "No disc frame").getPath());
		assertEquals(1, reader.getCdNo());
	}

	@Test
	public void framesAfterAV22FrontCoverAreReadWhenCoversAreSkipped() throws Exception {
		Id3TagReader reader = new Id3TagReader(context, true);
		reader.parse(id3v2(tmp.newFile("v22.mp3"), 2, "PIC", "JPG\u0003\u0000cover", "TT2", "After the cover").getPath());
		assertEquals("After the cover", reader.getTitle());
	}

	@Test
	public void tagPassKeepsEachTracksOwnValues() throws Exception {
		File root = tmp.newFolder("books");
		TestAudio.mp3(new File(root, "Book/01.mp3"), "One", "Some Artist", "Some Album", 1);
		TestAudio.mp3(new File(root, "Book/02.mp3"), "Two", null, null, 1);
		FolderManager fm = new FolderManager(context);
		fm.initFolderInfos(root.getPath(), 2);
		fm.readAllMissingTags();
		List<TrackInfo> files = fm.getFilesOfFolder(fm.getFoldersWithFiles().get(0).getPid(), false);
		assertEquals("Two", files.get(1).getTitle());
		assertNotEquals("Some Artist", files.get(1).getArtist());
		assertNotEquals("Some Album", files.get(1).getAlbum());
	}

	@Test
	public void shuffleAllResetsAFileIndexPastTheFolderEnd() throws Exception {
		File root = tmp.newFolder("books");
		TestAudio.mp3(new File(root, "A/01.mp3"), "A1", null, null, 1);
		TestAudio.mp3(new File(root, "A/02.mp3"), "A2", null, null, 1);
		FolderManager fm = new FolderManager(context);
		fm.initFolderInfos(root.getPath(), 2);
		fm.gotoFolder(fm.getFoldersWithFiles().get(0).getPid());
		fm.setShuffleMode(ShuffleMode.ALL);
		// an index equal to the number of files, as a shrunken folder leaves it
		java.lang.reflect.Field index = FolderManager.class.getDeclaredField("currentFileIndex");
		index.setAccessible(true);
		index.setInt(fm, 2);
		fm.readFilesOfCurrentFolder();
		assertEquals(new File(root, "A/01.mp3").getPath(), fm.getTrackPath());
	}

	@Test
	public void choosingTheCurrentTrackAsNextRepeatsIt_otherFoldersTrackIsQueued() throws Exception {
		File root = tmp.newFolder("books");
		TestAudio.mp3(new File(root, "00.mp3"), "Root", null, null, 1);
		for (String book : new String[] {"A", "B", "C"}) {
			TestAudio.mp3(new File(root, book + "/" + book + "1.mp3"), null, null, null, 1);
			TestAudio.mp3(new File(root, book + "/" + book + "2.mp3"), null, null, null, 1);
		}
		FolderManager fm = new FolderManager(context);
		fm.initFolderInfos(root.getPath(), 2);
		List<FolderInfo> folders = fm.getFoldersWithFiles();
		// find a folder whose index equals another folder's pid
		int current = -1;
		FolderInfo other = null;
		for (int i = 0; i < folders.size() && other == null; i++) {
			for (FolderInfo fi : folders) {
				if (fi.getPid() == i && fi != folders.get(i)) {
					current = i;
					other = fi;
				}
			}
		}
		assertNotNull(other);
		fm.gotoFolder(folders.get(current).getPid());
		fm.gotoTrack(0);
		fm.setNextTrack(other.getPid(), 0);
		String otherFirst = fm.getFilesOfFolder(other.getPid(), false).get(0).getFile();
		assertNotEquals(fm.getTrackInfo().getFile(), otherFirst);
		assertEquals(otherFirst, fm.getNextTrackInfo().getFile());

		// the current track chosen as next plays once more at its end
		String playing = fm.getTrackInfo().getFile();
		fm.setNextTrack(folders.get(current).getPid(), 0);
		fm.gotoNextTrackAutoNext();
		assertEquals(playing, fm.getTrackInfo().getFile());
	}

	/** A scanned manager over books named by the given letters, two tracks each. */
	private FolderManager books(String... names) throws Exception {
		File root = tmp.newFolder("books");
		for (String book : names) {
			TestAudio.mp3(new File(root, book + "/" + book + "1.mp3"), null, null, null, 1);
			TestAudio.mp3(new File(root, book + "/" + book + "2.mp3"), null, null, null, 1);
		}
		FolderManager fm = new FolderManager(context);
		fm.initFolderInfos(root.getPath(), 2);
		return fm;
	}

	private static long pidOf(FolderManager fm, String name) {
		for (FolderInfo fi : fm.getFoldersWithFiles()) {
			if (new File(fi.getFullPath()).getName().equals(name)) {
				return fi.getPid();
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void emptyingAnEarlierFolderKeepsTheCurrentTrack() throws Exception {
		FolderManager fm = books("A", "B", "C", "D");
		fm.gotoFolder(pidOf(fm, "C"));
		String playing = fm.getTrackPath();
		fm.deleteFiles(pidOf(fm, "A"), java.util.Arrays.asList("A1.mp3", "A2.mp3"));
		assertEquals(3, fm.getFolderCount());
		assertEquals(playing, fm.getTrackPath());
	}

	@Test
	public void nextFolderPassesOverAFolderWithoutTrackRows() throws Exception {
		FolderManager fm = books("A", "B", "C");
		java.lang.reflect.Field db = FolderManager.class.getDeclaredField("trackDatabase");
		db.setAccessible(true);
		((android.database.sqlite.SQLiteDatabase) db.get(fm)).delete("tracks", "folder_pid = ?", new String[] {Long.toString(pidOf(fm, "B"))});
		fm.gotoFolder(pidOf(fm, "A"));
		fm.gotoNextFolder(true);
		assertEquals(pidOf(fm, "C"), fm.getCurrentFolderInfo().getPid());
	}

	@Test
	public void folderShuffleOverSelectedFoldersStartsAtTheCurrentOne() throws Exception {
		FolderManager fm = books("A", "B", "C");
		fm.selectFolder(pidOf(fm, "B"));
		fm.selectFolder(pidOf(fm, "C"));
		fm.gotoFolder(pidOf(fm, "B"));
		fm.setShuffleMode(ShuffleMode.FOLDERS);
		fm.gotoNextFolder(true);
		assertEquals(pidOf(fm, "C"), fm.getCurrentFolderInfo().getPid());
	}
}
