package com.dravolin.electric.electriccarsnews;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;

/**
 * Created on first use and then reused, so one queue, cache and loader serve the whole app.
 */
public class ImageRequestManager {

    private static ImageRequestManager instance = null;

    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    public BitmapLruCache imageCache;

    private ImageRequestManager () {
        // This uses the application context, so the shared instance holds no Activity.
        this.requestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        this.imageCache = new BitmapLruCache();
        this.imageLoader = new ImageLoader(requestQueue, imageCache);
    }

    public static ImageRequestManager getInstance() {
        if (instance == null) {
            instance = new ImageRequestManager();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader () {
        return imageLoader;
    }

    class BitmapLruCache implements ImageLoader.ImageCache {

        public LruCache<String, Bitmap> cache;

        /**
         * sizeOf counts each bitmap in kilobytes, like the limit. For example, a 64 MB heap gives
         * 65536 / 8 = 8192 KB of bitmaps.
         */
        public BitmapLruCache() {
            // Get the max available memory for this app in kilobytes.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use an eighth of it for the cache.
            int cacheSize = maxMemory / 8;

            // Create LRU cache
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

        }

        @Override
        public Bitmap getBitmap(String url) {
            // A cache miss returns null.
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }


}
