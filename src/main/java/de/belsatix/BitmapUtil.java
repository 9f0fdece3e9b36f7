package de.belsatix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads images downsampled to about the size they are shown in.
 */
public class BitmapUtil {

	/**
	 * Decodes the image at path with the largest power-of-two sample size that keeps it at least
	 * width x height, then scales it to fit into that box (keeping its aspect ratio). Returns null
	 * when the file can't be decoded.
	 */
	public static Bitmap loadResizedBitmap(String path, int width, int height, boolean filter) {
		if (path == null || width <= 0 || height <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}

		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}
}
