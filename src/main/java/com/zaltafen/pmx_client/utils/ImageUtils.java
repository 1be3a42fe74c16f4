/*
 * Builds resized image URLs on the configured CDN, captures a screenshot of an activity's view
 * tree and tints bitmaps. getSizedImageUrl puts the source URL in a query parameter on the CDN
 * base address and asks for a pixel size scaled by the display density. The width-only and
 * height-only variants pass -1 for the other side, so that side is left out.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.ScreenViewIsNullException;

public class ImageUtils {
    public final static String URL = "url";
    public final static String WIDTH = "width";
    public final static String HEIGHT = "height";
    public final static String ASPECT = "aspect";

    public static final String ASPECT_FIT = "fit";
    public static final String ASPECT_LIMIT = "limit";
    public static final String ASPECT_FILL = "fill";

    public static String getSizedImageUrlByWidth(String url, int widthSize) throws Exception{
        return getSizedImageUrl(url, widthSize, -1);
    }

    public static String getSizedImageUrlByHeight(String url, int heightSize) throws Exception{
        return getSizedImageUrl(url, -1, heightSize);
    }

    /**
     * Example: width 100 and height -1 on a density 2.0 display give
     * ?url=…&width=200&aspect=limit, because -2 is not positive. The int cast truncates, so width
     * 1 at density 0.75 becomes 0 and is dropped as well. A null or empty url throws before the
     * CDN address is read, and Uri.Builder percent-encodes the source url.
     */
    public static String getSizedImageUrl(String url, int widthSize, int heightSize) throws Exception{
        if (TextUtils.isEmpty(url))
            throw new Exception("given url is null");

        float density = PMXApplication.getDisplayMetrics().density;

        String cdnUrl = PreferencesHelper.getCdnUrl();
        Uri cdnUri = Uri.parse(cdnUrl);

        Uri.Builder cdnBuilder = cdnUri.buildUpon();

        cdnBuilder.appendQueryParameter(URL, url);
        appendWidth((int) (widthSize * density), cdnBuilder);
        appendHeight((int) (heightSize * density), cdnBuilder);
        cdnBuilder.appendQueryParameter(ASPECT, ASPECT_LIMIT);

        return cdnBuilder.build().toString();
    }

    private static void appendWidth(int widthSize, Uri.Builder cdnBuilder){
        if (widthSize > 0)
            cdnBuilder.appendQueryParameter(WIDTH, String.valueOf(widthSize));
    }

    private static void appendHeight(int heightSize, Uri.Builder cdnBuilder){
        if (heightSize > 0)
            cdnBuilder.appendQueryParameter(HEIGHT, String.valueOf(heightSize));
    }

    /**
     * Walks from the activity to its window, decor view and root view. A null at any step ends in
     * ScreenViewIsNullException instead of a return value.
     */
    public static Bitmap getScreenshotBitmap(Activity activity) throws ScreenViewIsNullException {
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    View screenView = decorView.getRootView();
                    if (screenView != null) {
                        return getScreenshotBitmap(screenView);
                    }
                }
            }
        }
        throw new ScreenViewIsNullException();
    }

    public static Bitmap getScreenshotBitmap(View screenView) {
        // The cache must be enabled before getDrawingCache builds it. createBitmap copies it, so
        // the result stays valid after the cache is disabled and released below.
        screenView.setDrawingCacheEnabled(true);
        Bitmap drawingCache = screenView.getDrawingCache();
        Bitmap screenshot = Bitmap.createBitmap(drawingCache);
        screenView.setDrawingCacheEnabled(false);
        screenView.invalidate();
        return screenshot;
    }

    /**
     * @param bitmap Mutable!
     * @param color  Color Filter
     * @return the bitmap argument, manipulated.
     */
    public static Bitmap createColoredBitmap(Bitmap bitmap, int color) {
        // The canvas draws onto the same bitmap it reads from, so the bitmap must be mutable, or
        // the Canvas constructor throws IllegalStateException. LightingColorFilter multiplies each
        // RGB channel by the matching channel of color over 255, so a white pixel under color
        // 0x808080 comes out at about 128 per channel.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }
}
