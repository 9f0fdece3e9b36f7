/*
 * Loads image files into ImageViews on a single background thread and keeps a small bounded cache
 * of the decoded bitmaps. displayImage answers from the cache when it can; otherwise it shows the
 * stub drawable and pushes a request onto a shared stack. The loader thread pops requests, decodes
 * each file at the configured size, caches the result and posts it to the UI thread. A bitmap is
 * shown only if the view's tag still equals the requested filename, so callers must tag each view
 * with its filename before calling displayImage.
 */
package de.belsatix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.WeakHashMap;

public class ImageLoader {
    /**
     * Guarded by its own monitor, shared by the UI thread and the loader thread; cacheList holds
     * the same key strings, so entries are not dropped by the weak keys while they are listed.
     */
    private WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();
    /**
     * Filenames in the order they were cached, used to evict the oldest once more than CACHE_SIZE
     * are held.
     */
    private List<String> cacheList = new ArrayList<String>();
    private static final int CACHE_SIZE = 23;

    private int stubId;
    private int imgSizeX = 100;
    private int imgSizeY = 100;

    /**
     * Its stack is the hand-off point between callers and the loader thread, locked and notified
     * on the stack object itself.
     */
    PhotosQueue photosQueue = new PhotosQueue();
    PhotoLoaderThread photoLoaderThread = null;

    public ImageLoader(Context context, int stubImageId, int imgSizeX, int imgSizeY) {
        stubId = stubImageId;
        this.imgSizeX = imgSizeX;
        this.imgSizeY = imgSizeY;
    }

    public void displayImage(String imgFilename, Activity activity, ImageView imageView) {
        synchronized (cache) {
            // A file whose decode failed is cached as null and shows the stub, as BitmapDisplayer does.
            if (cache.get(imgFilename) != null) imageView.setImageBitmap(cache.get(imgFilename));
            else if (cache.containsKey(imgFilename)) imageView.setImageResource(stubId);
            else {
                // Queued while the cache lock is held, so the loader cannot insert this file
                // between the lookup and the push.
                queueImage(imgFilename, activity, imageView);
                imageView.setImageResource(stubId);
            }
        }
    }

    private void queueImage(String imgFilename, Activity activity, ImageView imageView) {
// This ImageView might have been used for other images, so we clear
// the queue of old tasks before starting.
        photosQueue.clean(imageView);
        PhotoToLoad p = new PhotoToLoad(imgFilename, imageView);
        int i = 0;
        synchronized (photosQueue.photosToLoad) {
            // A stack, so the most recently requested image is decoded first.
            photosQueue.photosToLoad.push(p);
            // Wakes the loader thread if it is blocked in wait because the stack was empty.
            photosQueue.photosToLoad.notifyAll();
        }

        // start the loader thread if it isn't running yet, retrying a few times on failure
        do {
            try {
                // If creating or starting throws, the catch sleeps 10 ms and the loop retries;
                // once i reaches 10 the block is skipped and the loop exits.
                if (i < 10 && photoLoaderThread == null) {
                    photoLoaderThread = new PhotoLoaderThread();
                    photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
                    photoLoaderThread.start();
                }
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(10);
                } catch (Exception ee) {
                }
            }
        } while (++i <= 10);
    }

    public void stopThread() {
        if (photoLoaderThread != null) {
            photoLoaderThread.interrupt();
            // Cleared so the next queueImage starts a fresh thread.
            photoLoaderThread = null;
        }
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public int getStubId() {
        return stubId;
    }

    public void setStubId(int stubId) {
        this.stubId = stubId;
    }

    public int getImgSizeX() {
        return imgSizeX;
    }

    /**
     * Read by the loader thread at decode time, so a new size applies only to requests decoded
     * afterwards.
     */
    public void setImgSizeX(int imgSizeX) {
        this.imgSizeX = imgSizeX;
    }

    public int getImgSizeY() {
        return imgSizeY;
    }

    public void setImgSizeY(int imgSizeY) {
        this.imgSizeY = imgSizeY;
    }

    private class PhotoToLoad {
        public String filename;
        public ImageView imageView;

        public PhotoToLoad(String file, ImageView view) {
            filename = file;
            imageView = view;
        }
    }

    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        public void clean(ImageView image) {
            synchronized (photosToLoad) {
                // j advances only when nothing is removed, because removal shifts the next element
                // into index j.
                for (int j = 0; j < photosToLoad.size(); )
                    if (photosToLoad.get(j).imageView == image) photosToLoad.remove(j);
                    else ++j;
            }
        }
    }

    class PhotoLoaderThread extends Thread {
        @Override public void run() {
            try {
                while (true) {
                    // thread waits until there are images in the
                    // queue to be retrieved
                    // Checked under the lock, so a request pushed just before wait is not missed.
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) photosQueue.photosToLoad.wait();
                    }
                    // Read outside the lock, which is why the size is checked again under it
                    // before popping.
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            // clean on the UI thread may have emptied the stack since the check
                            if (photosQueue.photosToLoad.isEmpty()) continue;
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }

                        // Decoded outside any lock, so new requests can be queued during the work.
                        Bitmap bmp = BitmapUtil.loadResizedBitmap(photoToLoad.filename, imgSizeX, imgSizeY, true);
                        synchronized (cache) {
                            cache.put(photoToLoad.filename, bmp);
                            cacheList.add(photoToLoad.filename);
                            // With 23 as the limit, the 24th load drops the first filename from
                            // both the list and the cache.
                            if (cacheList.size() > CACHE_SIZE) {
                                String imgToRemove = cacheList.get(0);
                                cacheList.remove(imgToRemove);
                                cache.remove(imgToRemove);
                            }
                        }

                        // A view recycled for another file carries a different tag, so the stale
                        // bitmap is cached but not shown.
                        Object tag = photoToLoad.imageView.getTag();
                        // Make sure we have the right view - thread safety defender
                        if (tag != null && ((String) tag).equals(photoToLoad.filename)) {
                            BitmapDisplayer bd = new BitmapDisplayer(photoToLoad.filename, bmp, photoToLoad.imageView);
                            ((Activity) photoToLoad.imageView.getContext()).runOnUiThread(bd);
                        }
                    }
                    // Also ends the loop when the interrupt arrives while decoding rather than
                    // inside wait, where InterruptedException ends it instead.
                    if (Thread.interrupted()) break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        String filename;
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(String file, Bitmap loaded, ImageView view) {
            filename = file;
            bitmap = loaded;
            imageView = view;
        }

        /**
         * Checks the tag again on the UI thread, since the view may have been rebound after the
         * loader posted this task.
         */
        public void run() {
            Object tag = imageView.getTag();
            if (tag != null && ((String) tag).equals(filename)) {
                if (bitmap != null) imageView.setImageBitmap(bitmap);
                else imageView.setImageResource(ImageLoader.this.stubId);
            }
        }
    }
}
