/*
 * Base for image grids and lists that can enter a delete mode. Every instance uses one
 * process-wide Volley ImageLoader with an LRU memory cache limited by bitmap bytes. Subclasses
 * bind cells in getView and check shouldUpdateImage; updateViewsExceptImages clears that flag
 * while it rebinds the visible cells, so texts and the delete state change while the images stay.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.List;

/**
 * Image adapter with a delete mode. Images load through one shared Volley ImageLoader with a
 * memory cache; a text-only refresh rebinds the visible cells without reloading their images.
 */
public abstract class BaseDeletableImageAdapter<Item> extends BaseAdapter {

    /**
     * One eighth of the heap for decoded images.
     */
    private static final int CACHE_SIZE_IN_BYTES = (int) (Runtime.getRuntime().maxMemory() / 8);

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static ImageLoader sImageLoader;

    protected Context mContext;
    /**
     * A reference to the shared loader, so subclasses do not have to call the static getter.
     */
    protected ImageLoader mImageLoader;

    private AbsListView mListView;
    private boolean mIsInDeleteMode;
    /**
     * True except while updateViewsExceptImages is running.
     */
    private boolean mShouldUpdateImage = true;

    /**
     * The items argument is not stored here; subclasses keep their own data behind getItem and
     * getCount.
     */
    public BaseDeletableImageAdapter(AbsListView listView, List<Item> items) {
        mListView = listView;
        mContext = listView.getContext();
        mImageLoader = getImageLoader(mContext);
    }

    /**
     * Synchronized so that two first callers cannot create two loaders. The application context
     * keeps the request queue from holding an activity.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        if (sImageLoader == null) {
            sImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), createImageCache());
        }
        return sImageLoader;
    }

    private static ImageLoader.ImageCache createImageCache() {
        // The limit is in bytes because sizeOf returns byte counts. With a 256 MB heap, 32 MB of
        // bitmaps are cached before the least recently used ones are evicted.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE_IN_BYTES) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        return new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        };
    }

    @Override
    public abstract Item getItem(int position);

    /* ===== Delete mode ===== */

    public boolean isInDeleteMode() {
        return mIsInDeleteMode;
    }

    public void setDeleteMode(boolean isInDeleteMode) {
        mIsInDeleteMode = isInDeleteMode;
        // Redraws every cell; unlike updateViewsExceptImages, this may reload images.
        notifyDataSetChanged();
    }

    public void toggleDeleteMode() {
        setDeleteMode(!mIsInDeleteMode);
    }

    public void disableDeleteMode() {
        setDeleteMode(false);
    }

    /**
     * Avoids a redraw when the mode is already off.
     */
    public void disableDeleteModeIfNeeded() {
        if (mIsInDeleteMode) {
            disableDeleteMode();
        }
    }

    /* ===== Refresh ===== */

    /**
     * False only while updateViewsExceptImages rebinds the cells.
     */
    protected boolean shouldUpdateImage() {
        return mShouldUpdateImage;
    }

    /**
     * Rebinds the visible cells in place, so texts and states change while the images stay.
     */
    public void updateViewsExceptImages() {
        // getView is called directly while this is false, so subclasses skip their image requests
        // for these cells.
        mShouldUpdateImage = false;
        int firstPosition = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            // Visible children can outnumber the items when the data has shrunk, so positions past
            // getCount are skipped.
            if (firstPosition + i < getCount()) {
                getView(firstPosition + i, mListView.getChildAt(i), mListView);
            }
        }
        // Restored so that normal binding loads images again.
        mShouldUpdateImage = true;
    }
}
