package com.zaltafen.pmx_client.utils;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java, without RenderScript.
 */
public class Blur {

    /**
     * Box blur: every pixel becomes the mean of the (2 * radius + 1)² pixels around it, computed as
     * a horizontal and then a vertical pass with a sliding sum. Returns a new mutable bitmap.
     */
    public static Bitmap getBitmapBlurredWithMath(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        // Works on a copy, so the source bitmap is never modified.
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] buffer = new int[pixels.length];
        // Rows go first into buffer, then columns go back into pixels, which ends as the result.
        blurPass(pixels, buffer, width, height, radius, 1, width);
        blurPass(buffer, pixels, height, width, radius, width, 1);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs `lines` lines of `length` pixels each; `step` is the distance between neighbours in a
     * line, `lineStep` the distance between the starts of two lines. Edges repeat the border pixel.
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // A radius of 2 gives a window of 5 pixels. A radius of 0 copies the line.
        int window = 2 * radius + 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;

            // Primes the sum for pixel 0. Positions left of the line repeat pixel 0.
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, length) * step];
                // An unsigned shift keeps an alpha above 127 from turning negative.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }

            for (int i = 0; i < length; i++) {
                // Integer division truncates: with radius 1 at the left edge, values 0, 0, 30 give
                // 10.
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);

                // Moves the window from i to i + 1 by dropping the pixel at i - radius and adding
                // the one at i + radius + 1. Clamping keeps both indices inside the line.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : index >= length ? length - 1 : index;
    }
}
