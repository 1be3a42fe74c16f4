/*
 * Decodes one or two page images off the UI thread at a reduced sample size and, for a spread,
 * draws both halves side by side on one bitmap twice the width of a page. An AsyncDrawable
 * placeholder ties the task to its view, and both cancelPotentialWork and onPostExecute read it to
 * tell whether this task still owns the view. The view receives the bitmap together with the size
 * before sampling, the scale and whether it is full resolution, and an optional listener hears of
 * success or failure.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.OnPageLoadedListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.views.ImageZoomView;

import java.lang.ref.WeakReference;

/**
 * Decodes the image of a page, or of a landscape spread (prime page left, second page right; a
 * missing one leaves its half empty), and shows it in the page's image view.
 */
public class PageBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = PageBitmapWorkerTask.class.getSimpleName();

    /**
     * Weak, so a view that is gone is not kept in memory while a decode runs; in that case
     * onPostExecute does nothing.
     */
    private final WeakReference<ImageZoomView> mImageViewReference;
    private final int mInSampleSize;
    private final boolean mIsAnimated;
    private OnPageLoadedListener mOnPageLoadedListener;
    /**
     * Set when the background work starts; cancelPotentialWork compares it to spot a repeated
     * request for the same page.
     */
    private String mPrimePath;
    /**
     * Full-resolution size estimated from the decoded size: 512 px decoded at sample size 2 gives
     * 1024.
     */
    private int mOriginalWidth;
    private int mOriginalHeight;

    public PageBitmapWorkerTask(ImageZoomView imageView, int inSampleSize, boolean isAnimated) {
        mImageViewReference = new WeakReference<ImageZoomView>(imageView);
        mInSampleSize = inSampleSize;
        mIsAnimated = isAnimated;
    }

    public void setOnPageLoadedListener(OnPageLoadedListener listener) {
        mOnPageLoadedListener = listener;
    }

    /**
     * Cancels the task still loading another image into this view.
     *
     * @return false when a task for the same path is already running there
     */
    public static boolean cancelPotentialWork(String primePath, ImageZoomView imageView) {
        PageBitmapWorkerTask task = getTask(imageView);
        if (task != null) {
            if (Utils.equals(task.mPrimePath, primePath)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static PageBitmapWorkerTask getTask(ImageZoomView imageView) {
        // Only an AsyncDrawable placeholder links a view to a task; any other drawable, or a task
        // already collected, yields null.
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        return drawable instanceof AsyncDrawable ? ((AsyncDrawable<PageBitmapWorkerTask>) drawable).getTask() : null;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        mPrimePath = paths[0];
        try {
            return decodeSpread(paths[0], paths.length > 1 ? paths[1] : null);
        } catch (Throwable e) {
            Log.e(LOG_TAG, ":: doInBackground ::", e);
            return null;
        }
    }

    private Bitmap decodeSpread(String primePath, String secondPath) {
        Bitmap prime = decode(primePath);
        Bitmap second = decode(secondPath);
        // Whichever page decoded sets the size of one half; when the prime page is missing, the
        // second page's size is used.
        Bitmap single = prime != null ? prime : second;
        if (single == null) {
            return null;
        }
        mOriginalWidth = single.getWidth() * mInSampleSize;
        mOriginalHeight = single.getHeight() * mInSampleSize;
        // Portrait pages have no second path; everything else is drawn as a spread.
        if (secondPath == null && primePath != null && Utils.isDeviceInPortrait()) {
            return prime;
        }
        // Both halves take the size of one page, and a half whose page is null stays transparent.
        Bitmap spread = Bitmap.createBitmap(single.getWidth() * 2, single.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(spread);
        if (prime != null) {
            canvas.drawBitmap(prime, 0, 0, null);
        }
        if (second != null) {
            canvas.drawBitmap(second, single.getWidth(), 0, null);
        }
        return spread;
    }

    private Bitmap decode(String path) {
        // The cancel check runs before each decode, so the second page is not decoded once the
        // task has been cancelled.
        if (path == null || isCancelled()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mInSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageZoomView imageView = mImageViewReference.get();
        // A view meanwhile given to another task shows that task's image instead.
        if (isCancelled() || imageView == null || getTask(imageView) != this) {
            return;
        }
        if (bitmap == null) {
            if (mOnPageLoadedListener != null) {
                mOnPageLoadedListener.onPageLoadingFailed();
            }
            return;
        }
        // The scale is the reciprocal of the sample size, 0.25 at sample size 4, and the last
        // argument is true only when the bitmap is at full resolution.
        imageView.setPageBitmap(bitmap, mOriginalWidth, mOriginalHeight, 1f / mInSampleSize, mInSampleSize == 1);
        if (mIsAnimated) {
            // Starts fully transparent and fades in over 300 ms.
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(300);
        }
        if (mOnPageLoadedListener != null) {
            mOnPageLoadedListener.onPageBitmapLoaded(imageView);
        }
    }
}
