package com.garnelor.dlna.videorender;

import android.graphics.Bitmap;
import android.util.LruCache;

public class CacheManager {

    /** Pictures shown by RemoteImageView, by URL; holds up to 32 MB of pixels. */
    public static final LruCache<String, Bitmap> sImage = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
}
