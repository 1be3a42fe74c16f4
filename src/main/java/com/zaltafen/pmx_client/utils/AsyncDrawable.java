package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable of an image view that remembers the task loading the real image.
 */
public class AsyncDrawable<Task> extends BitmapDrawable {

    /**
     * Weak, so the placeholder does not keep a finished task alive. getTask may then return null.
     */
    private final WeakReference<Task> mTaskReference;

    public AsyncDrawable(Resources resources, Bitmap bitmap, Task task) {
        super(resources, bitmap);
        mTaskReference = new WeakReference<Task>(task);
    }

    public Task getTask() {
        return mTaskReference.get();
    }
}
