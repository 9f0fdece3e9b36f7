package de.belsatix.audiobookplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes small MP3 files for the tests: an ID3v2.3 tag with the given frames, then silent frames. */
public class TestAudio {

	/** Writes an MP3 of about the given seconds, tagged with title, artist and album (each may be null). */
	public static File mp3(File file, String title, String artist, String album, int seconds) throws IOException {
		file.getParentFile().mkdirs();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", title);
		textFrame(frames, "TPE1", artist);
		textFrame(frames, "TALB", album);
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (frames.size() > 0) {
				int size = frames.size();
				out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
						(byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
				frames.writeTo(out);
			}
			// MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame, 38.28 frames a second
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xff;
			frame[1] = (byte) 0xfb;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0x64;
			for (int i = 0; i < seconds * 16000 / 417; i++) {
				out.write(frame);
			}
		}
		return file;
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text) throws IOException {
		if (text == null) {
			return;
		}
		byte[] value = text.getBytes("ISO-8859-1");
		int size = value.length + 1;
		out.write(id.getBytes("ISO-8859-1"));
		out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		out.write(value);
	}
}
