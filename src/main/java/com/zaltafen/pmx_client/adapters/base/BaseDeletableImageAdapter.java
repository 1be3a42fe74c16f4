package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Image adapter with a delete mode. Images load through one shared Volley ImageLoader with a
 * memory cache; a text-only refresh rebinds the visible cells without reloading their images.
 * The loader fetches with HttpURLConnection and decodes with BitmapFactory, as Volley's own
 * stacks and image request need the Apache HTTP classes that current Android no longer has.
 */
public abstract class BaseDeletableImageAdapter<Item> extends BaseAdapter {

    /**
     * One eighth of the heap for decoded images.
     */
    private static final int CACHE_SIZE_IN_BYTES = (int) (Runtime.getRuntime().maxMemory() / 8);

    private static ImageLoader sImageLoader;

    protected Context mContext;
    protected ImageLoader mImageLoader;

    private AbsListView mListView;
    private boolean mIsInDeleteMode;
    private boolean mShouldUpdateImage = true;

    public BaseDeletableImageAdapter(AbsListView listView, List<Item> items) {
        mListView = listView;
        mContext = listView.getContext();
        mImageLoader = getImageLoader(mContext);
    }

    public static synchronized ImageLoader getImageLoader(Context context) {
        if (sImageLoader == null) {
            RequestQueue requestQueue = new RequestQueue(new NoCache(), new UrlConnectionNetwork());
            requestQueue.start();
            sImageLoader = new ImageLoader(requestQueue, createImageCache()) {
                @Override
                protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                        ImageView.ScaleType scaleType, final String cacheKey) {
                    return new BitmapRequest(requestUrl, maxWidth, maxHeight, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            onGetImageSuccess(cacheKey, bitmap);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onGetImageError(cacheKey, error);
                        }
                    });
                }
            };
        }
        return sImageLoader;
    }

    private static ImageLoader.ImageCache createImageCache() {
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
        notifyDataSetChanged();
    }

    public void toggleDeleteMode() {
        setDeleteMode(!mIsInDeleteMode);
    }

    public void disableDeleteMode() {
        setDeleteMode(false);
    }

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
        mShouldUpdateImage = false;
        int firstPosition = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            if (firstPosition + i < getCount()) {
                getView(firstPosition + i, mListView.getChildAt(i), mListView);
            }
        }
        mShouldUpdateImage = true;
    }

    /**
     * Answers with the body and status only: the date headers would send Volley's parser to the
     * missing Apache date utilities, and the memory cache needs no expiry.
     */
    private static class UrlConnectionNetwork implements Network {

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                int statusCode = connection.getResponseCode();
                if (statusCode < 200 || statusCode > 299) {
                    throw new VolleyError(new NetworkResponse(statusCode, new byte[0], Collections.<String, String>emptyMap(), false));
                }
                return new NetworkResponse(statusCode, readBytes(connection.getInputStream()), Collections.<String, String>emptyMap(), false);
            } catch (IOException e) {
                throw new VolleyError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private byte[] readBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            return outputStream.toByteArray();
        }
    }

    /**
     * Decodes the body, sampled down by powers of two while it stays at least the requested size.
     */
    private static class BitmapRequest extends Request<Bitmap> {

        private final Response.Listener<Bitmap> mListener;
        private final int mMaxWidth;
        private final int mMaxHeight;

        BitmapRequest(String url, int maxWidth, int maxHeight, Response.Listener<Bitmap> listener,
                Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(response.data, 0, response.data.length, options);
            int sampleSize = 1;
            while (mMaxWidth > 0 && mMaxHeight > 0
                    && options.outWidth / (sampleSize * 2) >= mMaxWidth && options.outHeight / (sampleSize * 2) >= mMaxHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, options);
            return bitmap == null ? Response.<Bitmap>error(new ParseError(response)) : Response.success(bitmap, null);
        }

        @Override
        protected void deliverResponse(Bitmap bitmap) {
            mListener.onResponse(bitmap);
        }
    }
}
