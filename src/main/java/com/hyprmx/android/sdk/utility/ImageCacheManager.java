/*
 * Caches downloaded images in memory, as soft references keyed by URL, and as PNG files in the app
 * cache directory, and tells listeners when an image is ready. fetchAndNotify runs on the main
 * thread and checks both caches. On a hit it calls onImageLoaded at once; on a miss it queues a
 * FetchTask on a single worker thread. That task reads the file cache, or else downloads through
 * fetchBitmap, stores the bitmap, and then calls each listener from the worker thread. Listeners
 * get only the URL and tag, never the bitmap; getBitmapFromCache is the public way to read the
 * image.
 */
package com.hyprmx.android.sdk.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import okhttp3.hyprmx.Response;

public class ImageCacheManager {
    private final ExecutorService executor;
    private final Context context;
    /**
     * Values are soft references, so the garbage collector may clear a bitmap under memory
     * pressure, and a hit here holds only at the moment it is checked.
     */
    private final MemoryCache memoryCache = new MemoryCache();

    public ImageCacheManager(final Context applicationContext) {
        Utils.assertRunningOnMainThread();
        final String tag = "image_cache_manager_thread";
        // One thread with a fixed name, so tasks run one at a time in submission order; the
        // thread-name assertions in the worker-side methods expect this tag.
        executor = BaseThreadPoolExecutor.newFixedThreadPool(tag, 1);
        context = applicationContext;
    }

    /**
     * A URL counts as cached when a live bitmap is in memory or its file exists on disk. A missing
     * cache directory is taken as not on disk rather than raised as an error.
     */
    private boolean isCached(@NonNull final String url) {
        Utils.assertRunningOnMainThread();
        File file = null;
        try {
            file = getCacheFile(url);
        } catch (FileNotFoundException ignored) {
        }

        return memoryCache.hasBitmap(url) || (file != null && file.exists());
    }

    @NonNull
    private File getCacheFile(@NonNull final String url) throws FileNotFoundException {
        // The same URL always maps to the same file name, so a file written by an earlier fetch is
        // found again by a later lookup.
        final String filename = Utils.toCacheFileName(url);
        return getCacheFileByName(filename);
    }

    @NonNull
    private File getCacheFileByName(@Nullable final String filename) throws FileNotFoundException {
        final File cacheDirectory = context.getCacheDir();
        // getCacheDir can return null; the FileNotFoundException thrown here is treated by callers
        // as a cache miss.
        if (cacheDirectory == null) {
            throw new FileNotFoundException();
        }

        return new File(cacheDirectory, filename);
    }

    @Nullable
    public Bitmap getBitmapFromCache(@NonNull final String url) throws FileNotFoundException {
        // Memory is checked first. On a miss the file is opened, and a FileNotFoundException from
        // an absent file reaches the caller; FetchTask.run uses it to decide to download. A file
        // that exists but cannot be decoded gives null. A bitmap read from disk is not put into
        // memory here.
        Bitmap bitmap = memoryCache.getBitmap(url);

        if (bitmap == null) {
            final String cacheFile = getCacheFile(url).getAbsolutePath();
            final InputStream stream = new FileInputStream(cacheFile);
            bitmap = decodeBitmap(stream);
        }

        return bitmap;
    }

    @Nullable
    private static Bitmap decodeBitmap(final InputStream stream) {
        Bitmap bitmap = null;
        try {
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (OutOfMemoryError e) {
            HyprMXLog.w("Out of memory while decoding bitmap stream", e);
            System.gc();
        } catch (IOException e) {
            HyprMXLog.w("IOException while decoding bitmap stream", e);
        }
        return bitmap;
    }

    /**
     * Main thread only. On a cache hit the listener is called before this method returns, on the
     * main thread; on a miss the callback comes later on the worker thread. A null listener still
     * triggers the fetch. Two misses for one URL queue two tasks; the second runs after the first
     * and reads the stored image instead of downloading, provided the first stored it.
     */
    public void fetchAndNotify(@NonNull final String url, final OnImageLoadedListener listener, final Object tag) {
        Utils.assertRunningOnMainThread();
        HyprMXLog.d("fetching [" + url + "]");
        if (!isCached(url)) {
            final FetchRequest request = new FetchRequest(url, new ListenerEntry(listener, tag));
            executor.execute(new FetchTask(request));
        } else if (listener != null) {
            listener.onImageLoaded(url, tag);
        }
    }

    @Nullable
    private Bitmap fetchBitmap(final FetchRequest request) {
        Utils.assertRunningOnThreadName("image_cache_manager_thread");
        HyprMXLog.d("---fetchBitmap(" + request.url + ")");
        InputStream stream = null;
        Bitmap result = null;

        // retry if we fail to fetch the image
        int retryAttempts = 3;
        do {
            try {
                String url = request.url;
                Utils.assertRunningOnThreadName("image_cache_manager_thread");
                Response response = HttpRequest.createGet(url).execute();
                if (response.isSuccessful()) {
                    stream = response.body().byteStream();
                    try {
                        Utils.assertRunningOnThreadName("image_cache_manager_thread");
                        Bitmap bitmap = null;
                        try {
                            // The bitmap is put in memory before the file is written, so the read
                            // of result below reflects this decode even if writing the file fails.
                            bitmap = BitmapFactory.decodeStream(stream);
                            memoryCache.putBitmap(url, bitmap);
                        } catch (OutOfMemoryError e) {
                            HyprMXLog.d("writeToExternalStorage - Out of memory");
                            System.gc();
                        }

                        if (bitmap != null) {
                            String filename = Utils.toCacheFileName(url);
                            Utils.assertRunningOnThreadName("image_cache_manager_thread");
                            try {
                                getCacheFileByName(filename).exists();
                            } catch (FileNotFoundException e) {
                                Utils.assertRunningOnThreadName("image_cache_manager_thread");
                                try {
                                    getCacheFileByName(filename).createNewFile();
                                } catch (IOException e1) {
                                    HyprMXLog.e("File creation failed for filename: " + filename, e1);
                                }
                            }
                            // The PNG format is lossless and ignores the quality argument of 0.
                            // The 64 KB buffer batches the writes to the file.
                            BufferedOutputStream output =
                                    new BufferedOutputStream(new FileOutputStream(getCacheFileByName(filename)), 65535);
                            boolean written = false;
                            try {
                                if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, output)) {
                                    output.flush();
                                    written = true;
                                }
                            } finally {
                                output.close();
                                // A partly written file would later pass for a cached image.
                                if (!written) {
                                    getCacheFileByName(filename).delete();
                                }
                            }
                        }
                        stream.close();
                    } catch (Exception e) {
                        HyprMXLog.e("error in fetching bitmap", e);
                    }

                    HyprMXLog.d("fetchBitmap - getting bitmap from cache");
                    // Taken from the memory cache, so a null bitmap stored after a failed decode
                    // gives null here and another attempt follows.
                    result = memoryCache.getBitmap(request.url);
                    getBitmapFromCache(request.url);
                } else {
                    // A non-2xx response goes to the outer catch, where it is logged and counts as
                    // a failed attempt. Its body is closed first.
                    response.close();
                    throw new IOException("Unexpected response from ImageCacheManager fetch: " + response);
                }
            } catch (Exception e) {
                HyprMXLog.e("fetchDrawable - Exception: " + request.url, e);
            }

            // Closes this attempt's stream even when an exception skipped the inner close, so no
            // connection is left open before the next attempt.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    HyprMXLog.e("error in fetching bitmap", e);
                }
            }
        } while (--retryAttempts > 0 && result == null);

        return result;
    }

    /**
     * Called with the URL and tag passed to fetchAndNotify: on the main thread for a cache hit,
     * and on the worker thread after a fetch.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(String url, Object tag);

        void onLoadFailure(String url, Object tag);
    }

    /**
     * Pairs a listener with the caller's tag. It is created on the main thread and read on the
     * worker thread.
     */
    private static final class ListenerEntry {
        private final OnImageLoadedListener listener;
        final Object tag;

        public ListenerEntry(final OnImageLoadedListener listener, final Object tag) {
            super();

            Utils.assertRunningOnMainThread();
            this.listener = listener;
            this.tag = tag;
        }

        public final OnImageLoadedListener getListener() {
            Utils.assertRunningOnThreadName("image_cache_manager_thread");
            return listener;
        }
    }

    /**
     * getBitmap returns null both for a URL never stored and for one whose soft reference the
     * collector has cleared.
     */
    private final class MemoryCache {
        final ConcurrentHashMap<String, SoftReference<Bitmap>> bitmaps = new ConcurrentHashMap<>();

        final boolean hasBitmap(final String url) {
            boolean hasBitmap = false;

            try {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap != null) {
                    hasBitmap = true;
                }
            } catch (NullPointerException ignored) {
            }

            return hasBitmap;
        }


        @Nullable
        synchronized final Bitmap getBitmap(final String url) {
            Bitmap bitmap = null;

            try {
                if (bitmaps.containsKey(url)) {
                    bitmap = bitmaps.get(url).get();
                }
            } catch (NullPointerException ignored) {
            }

            return bitmap;
        }

        synchronized final void putBitmap(final String url, final Bitmap bitmap) {
            Utils.assertRunningOnThreadName("image_cache_manager_thread");
            try {
                SoftReference<Bitmap> reference = new SoftReference<>(bitmap);
                bitmaps.put(url, reference);
            } catch (NullPointerException e) {
                HyprMXLog.e(e);
            }
        }

        /**
         * An existing live bitmap is kept rather than replaced. The nested calls take the same
         * monitor again, which Java allows because object locks are reentrant.
         */
        synchronized final void cacheIfAbsent(final String url, final Bitmap bitmap) {
            Utils.assertRunningOnThreadName("image_cache_manager_thread");
            try {
                if (!hasBitmap(url)) {
                    putBitmap(url, bitmap);
                }
            } catch (Exception e) {
                HyprMXLog.e(e);
            }
        }
    }

    /**
     * Starts with one listener entry. The list is guarded by synchronizing on the list itself.
     */
    private final class FetchRequest {
        public final boolean active;
        final List<ListenerEntry> listeners;
        public final String url;

        public FetchRequest(final String url, final ListenerEntry listenerEntry) {
            super();
            active = true;
            listeners = new ArrayList<>();

            Utils.assertRunningOnMainThread();
            this.url = url;
            listeners.add(listenerEntry);
        }

        public final boolean hasListeners() {
            Utils.assertRunningOnThreadName("image_cache_manager_thread");

            synchronized (listeners) {
                return !listeners.isEmpty();
            }
        }
    }

    private final class FetchTask implements Runnable {
        FetchRequest request;

        FetchTask(final FetchRequest request) {
            super();
            this.request = request;
        }

        /**
         * A download happens only when the file is absent. A file that exists but does not decode
         * leaves bitmap null, which leads to onLoadFailure without a download.
         */
        @Override
        public final void run() {
            Utils.assertRunningOnThreadName("image_cache_manager_thread");
            Bitmap bitmap;
            try {
                bitmap = getBitmapFromCache(request.url);
            } catch (FileNotFoundException e) {
                bitmap = fetchBitmap(request);
            }

            if (bitmap != null) {
                // Moves a bitmap read from disk into memory. After a download the entry is already
                // there, so it is left unchanged.
                memoryCache.cacheIfAbsent(request.url, bitmap);
            }

            // onImageLoaded is sent when a bitmap was obtained, onLoadFailure otherwise.
            if (request.hasListeners()) {
                Utils.assertRunningOnThreadName("image_cache_manager_thread");

                synchronized (request.listeners) {
                    for (ListenerEntry listenerEntry : request.listeners) {
                        HyprMXLog.d("Listener [" + listenerEntry + "]");
                        if ((listenerEntry.getListener()) != null) {
                            OnImageLoadedListener imageLoadedListener = listenerEntry.getListener();
                            String url = request.url;
                            Utils.assertRunningOnThreadName("image_cache_manager_thread");
                            if (bitmap != null) {
                                imageLoadedListener.onImageLoaded(url, listenerEntry.tag);
                            } else {
                                imageLoadedListener.onLoadFailure(url, listenerEntry.tag);
                            }
                        }
                    }

                    // Emptied after notifying, which drops the references to listeners and tags
                    // held by the request.
                    request.listeners.clear();
                }
            }
        }
    }
}
