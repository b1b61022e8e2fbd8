package com.ixvelio.cdmanager;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 *ImageCache
 *
 */
public class ImageCache {
    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    final private static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    final private static int cacheSize = maxMemory / 8;

    // キャッシュ オブジェクト（ LruCache ）を作成.
    private static LruCache<String, Bitmap> mMemoryCache =
            new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

    /**
     * Any exception, such as a null key, is turned into a null result, the same as a cache miss.
     */
    public static Bitmap getImage(String key) {
        try {
            // キャッシュされた画像を取得.
            return mMemoryCache.get(key);
        }
        catch(Exception ex){
            //例外の場合、nullを返す
            return null;
        }
    }

    public static void setImage(String key, Bitmap bmp) {
        // キャッシュに画像が存在しなければ、キャッシュに追加する.
        if ( getImage(key) == null ) {
            mMemoryCache.put(key, bmp);
        }
    }
}
