/*
 * Keeps three matrices: a base matrix that fits the page to the view and is rebuilt when the
 * drawable or the size changes, a supplementary zoom-and-pan matrix driven by gestures, and their
 * product, which is what is drawn. Every change goes through applyMatrix, which clamps the
 * supplementary matrix, builds the display matrix, pushes it to the hotzone container and the
 * image listener, and reports zoom-mode transitions. Touches feed a scale detector and a gesture
 * detector. A confirmed single tap asks the hotzone container for a widget id and posts either a
 * click or a miss on the shared event bus.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.OnImageChangeListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickMissedEvent;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

/**
 * Page image fitted into the view, zoomed by pinch or double tap and moved while zoomed in. A
 * single tap opens the hotzone under the finger.
 */
public class ImageZoomView extends ImageView {

    /**
     * Cap for the supplementary scale, applied on top of the fit scale; for example, a page fitted
     * at 0.5 can reach 0.5 × 4 = 2.0 on screen.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Factor for a double tap from the fitted state; zoomBy still caps the result at MAX_ZOOM.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Stored with each page bitmap; this class only keeps it.
     */
    public boolean mIsHighQuality;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, reused so that reading the scale allocates nothing.
     */
    private final float[] mValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    private OnInteractionChangedListener mOnInteractionChangedListener;
    private OnImageChangeListener mOnImageChangeListener;
    private HotzoneContainerView mHotzoneContainer;
    private ZoomMode mZoomMode = ZoomMode.ZOOMED_OUT;
    private float mOriginalImageScale = 1f;
    private int mOriginalWidth;
    private int mOriginalHeight;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                handleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, the factor 1 / current scale brings the supplementary scale back
                // to exactly 1 (at scale 3 the factor is 1/3); when zoomed out, it zooms by 2.5
                // around the tap point.
                zoomBy(isZoomedIn() ? 1f / getSuppScale() : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only moves the supplementary matrix while zoomed in; otherwise the
                // scroll is reported as unhandled.
                if (isZoomedIn()) {
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return isZoomedIn();
            }
        });
    }

    /* ===== Setup ===== */

    public void setOnInteractionChangeListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        mOnImageChangeListener = listener;
    }

    public void setHotzoneContainer(HotzoneContainerView hotzoneContainer) {
        mHotzoneContainer = hotzoneContainer;
    }

    /**
     * Shows a page bitmap decoded at originalImageScale from pages of originalWidth x
     * originalHeight pixels each.
     */
    public void setPageBitmap(Bitmap bitmap, int originalWidth, int originalHeight, float originalImageScale, boolean isHighQuality) {
        // The size and scale are stored before setImageBitmap, because that call ends in
        // setImageDrawable and applyMatrix, which hands these values to the hotzone container.
        mOriginalWidth = originalWidth;
        mOriginalHeight = originalHeight;
        mOriginalImageScale = originalImageScale;
        mIsHighQuality = isHighQuality;
        setImageBitmap(bitmap);
    }

    public float getOriginalImageScale() {
        return mOriginalImageScale;
    }

    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    public int getOriginalHeight() {
        return mOriginalHeight;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A placeholder is a snapshot of this view and is drawn as it is.
        if (drawable instanceof AsyncDrawable) {
            setImageMatrix(new Matrix());
        } else {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A size change refits the page, except when a placeholder is shown, which keeps its
        // identity matrix.
        if (!(getDrawable() instanceof AsyncDrawable)) {
            updateBaseMatrix();
        }
    }

    /* ===== Matrix ===== */

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        // The reset comes first, so the base matrix stays identity when there is no drawable, when
        // the drawable has no width, or when the view is not laid out yet.
        mBaseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales uniformly so the whole page fits and is centred; for example, a
            // 1000×2000 image in a 500×500 view is scaled by 0.25 to 250×500, with 125 px left and
            // right.
            mBaseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The factor is clamped so the resulting scale stays within 1..MAX_ZOOM; for example, at
        // scale 3 a pinch factor of 2 would give 6, so the factor becomes 4/3.
        float scale = getSuppScale() * factor;
        if (scale < 1f) {
            factor = 1f / getSuppScale();
        } else if (scale > MAX_ZOOM) {
            factor = MAX_ZOOM / getSuppScale();
        }
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private float getSuppScale() {
        mSuppMatrix.getValues(mValues);
        // Only scaling happens here, and it is uniform, so MSCALE_X stands for both axes;
        // translation leaves it unchanged.
        return mValues[Matrix.MSCALE_X];
    }

    private boolean isZoomedIn() {
        // The margin above 1 makes scales up to 1.01, such as float drift after zooming back out,
        // count as zoomed out.
        return getSuppScale() > 1.01f;
    }

    private void applyMatrix() {
        // Clamping runs before the display matrix is composed, so listeners and the hotzone
        // container only get the corrected matrix.
        keepImageInBounds();
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
        notifyMatrixChanged();
        handleZoomModeChange();
    }

    /**
     * A zoomed image may not leave a gap at an edge; an image smaller than the view stays centred.
     */
    private void keepImageInBounds() {
        if (!isZoomedIn()) {
            // Near scale 1 any pan is dropped by the reset, so zooming out always returns to the
            // centred fit.
            mSuppMatrix.reset();
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // The page's on-screen rectangle is computed through the base and then the supplementary
        // matrix, and the correction is added to the supplementary matrix only.
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        mSuppMatrix.postTranslate(getBoundsShift(rect.left, rect.right, getWidth()),
                getBoundsShift(rect.top, rect.bottom, getHeight()));
    }

    private float getBoundsShift(float start, float end, int viewSize) {
        // When the image fits on this axis it is centred: start 10, end 210 in a 300 px view gives
        // (300 − 200) / 2 − 10 = 40, moving it to 50..250. When it is larger, an inner start edge
        // is pulled back to 0 and an inner end edge is pushed out to the view's end.
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void notifyMatrixChanged() {
        // The container gets the full display matrix together with the decode scale and original
        // page size, so that hotzones follow every zoom and pan.
        if (mHotzoneContainer != null) {
            mHotzoneContainer.setImageMatrix(mDisplayMatrix, mOriginalImageScale, mOriginalWidth, mOriginalHeight);
        }
        if (mOnImageChangeListener != null) {
            mOnImageChangeListener.onMatrixChanged(mDisplayMatrix);
        }
    }

    private void handleZoomModeChange() {
        ZoomMode zoomMode = isZoomedIn() ? ZoomMode.ZOOMED_IN : ZoomMode.ZOOMED_OUT;
        // The listener hears only transitions between the two modes, not every matrix change.
        if (zoomMode != mZoomMode) {
            mZoomMode = zoomMode;
            if (mOnInteractionChangedListener != null) {
                mOnInteractionChangedListener.onZoomChanged(zoomMode);
            }
        }
    }

    /* ===== Touch ===== */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and taps or scrolls can be recognised from
        // the same stream.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed in the pager must not take the gesture over.
        getParent().requestDisallowInterceptTouchEvent(isZoomedIn() || event.getPointerCount() > 1);
        // Always consuming the event keeps the rest of the gesture, its moves and its up, coming
        // to this view.
        return true;
    }

    private void handleTap(float x, float y) {
        // Without a hotzone container the id is -1, so every tap posts a miss; any negative id
        // counts as no hotzone.
        long widgetId = mHotzoneContainer == null ? -1 : mHotzoneContainer.getWidgetIdAt(x, y);
        if (widgetId >= 0) {
            EventBusProvider.getInstance().post(new HotzoneClickEvent(widgetId));
        } else {
            EventBusProvider.getInstance().post(new HotzoneClickMissedEvent());
        }
    }
}
