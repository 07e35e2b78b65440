/*
 * Holds process-wide static Volley objects: one request queue whose HTTP stack rewrites every URL
 * before sending, plus an image loader with a small in-memory bitmap cache and a FileLoader, both
 * on that queue. init must run before the getters, which return null until then.
 */
package com.tallavik.android.nabu.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.tallavik.synapsesdk.Utilities;

/** The app's one Volley queue; every URL it sends goes through Utilities.RouteUrl (the nabu.server setting). */
public class MyVolley {
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private static FileLoader mFileLoader;

    private MyVolley() {
    }

    /** Builds the queue; the Application calls it once at start. */
    public static synchronized void init(Context context) {
        // Stopping the old queue first means a second init does not leave its dispatcher threads
        // running beside the new ones.
        if (mRequestQueue != null)
            mRequestQueue.stop();
        // The application context keeps the queue from holding on to whatever Activity or Service
        // was passed in.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return Utilities.RouteUrl(originalUrl);
            }
        }));
        // LruCache counts entries by default, so at most 32 bitmaps stay in memory, keyed by the
        // string ImageLoader passes.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
        mFileLoader = new FileLoader(mRequestQueue);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public static FileLoader getFileLoader() {
        return mFileLoader;
    }
}
