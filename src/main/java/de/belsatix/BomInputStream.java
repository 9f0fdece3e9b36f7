/*
 * Opens a file and reads up to four leading bytes. It recognizes a UTF-32, UTF-8 or UTF-16
 * byte-order mark among them and pushes every other byte back, so later reads begin right after
 * the mark.
 */
package de.belsatix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Reads a file and consumes its byte-order mark. getEncoding() names the charset that the mark
 * stands for, or the default given when the file has none.
 */
public class BomInputStream extends FilterInputStream {
	private static final int BOM_SIZE = 4;
	private final String encoding;

	public BomInputStream(File file, String defaultEncoding) throws IOException {
		super(new PushbackInputStream(new FileInputStream(file), BOM_SIZE));
		PushbackInputStream pushback = (PushbackInputStream) in;
		byte[] bom = new byte[BOM_SIZE];
		int read = 0;
		int n;
		// A single read may return fewer bytes than asked for; the loop stops at four bytes or at
		// end of file, so a short file leaves read below 4.
		while (read < BOM_SIZE && (n = pushback.read(bom, read, BOM_SIZE - read)) > 0) {
			read += n;
		}

		int bomLength;
		// UTF-32LE is tested before UTF-16LE because its mark starts with the same FF FE.
		if (read >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
			encoding = "UTF-32BE";
			bomLength = 4;
		} else if (read >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
			encoding = "UTF-32LE";
			bomLength = 4;
		} else if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		} else {
			encoding = defaultEncoding;
			bomLength = 0;
		}
		// Example: a UTF-8 mark followed by one more byte gives read 4 and bomLength 3, so that
		// one byte is unread.
		if (read > bomLength) {
			pushback.unread(bom, bomLength, read - bomLength);
		}
	}

	public String getEncoding() {
		return encoding;
	}
}
