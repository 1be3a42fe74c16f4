/*
 * Round icon placed over a widget control, paired with a separate sonar view that the parent adds
 * itself via getSonar. Layout parameters set on the icon are copied to the sonar, so both sit at
 * the same spot. Control geometry comes from the control's page fractions and the original size of
 * the page image found in the same parent. The animations either pulse the sonar or spin the icon.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.ImageZoomView;

/**
 * Icon over a widget control of a page (play, audio, link ...) with a sonar ring that pulses to
 * draw attention to it.
 */
public class WidgetIcon extends IconView {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 1.5f;

    public final boolean mIsSecondPage;
    private final WidgetControl mWidgetControl;
    private final View mSonar;
    private ObjectAnimator mRotation;

    public WidgetIcon(Context context, WidgetControl widgetControl, boolean isSecondPage) {
        super(context, null);
        mWidgetControl = widgetControl;
        mIsSecondPage = isSecondPage;
        int size = context.getResources().getDimensionPixelSize(R.dimen.reader_widget_icon_size);
        // This runs before mSonar is assigned, which is why the setLayoutParams override checks it
        // for null.
        setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        setBackgroundResource(R.drawable.reader_widget_icon_background);
        setTextColor(context.getResources().getColor(R.color.reader_text_light));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 2f);
        setIcon(getIconResId(widgetControl.mIcon));

        mSonar = new View(context);
        mSonar.setBackgroundResource(R.drawable.reader_widget_sonar);
        mSonar.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
    }

    private static int getIconResId(String icon) {
        // Any other value, null included, gives the generic widget icon.
        return "video".equals(icon) ? R.string.icon_widget_play
                : "audio".equals(icon) ? R.string.icon_widget_audio
                : R.string.icon_widget;
    }

    public WidgetControl getWidgetControl() {
        return mWidgetControl;
    }

    public View getSonar() {
        return mSonar;
    }

    public void setIcon(int iconResId) {
        setText(iconResId);
    }

    /**
     * The sonar follows the icon wherever it is placed.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (mSonar != null && params instanceof RelativeLayout.LayoutParams) {
            // Uses a copy with the same size, rules and margins, so the two views never share one
            // params object.
            mSonar.setLayoutParams(new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) params));
        }
    }

    public void setSonarVisibility(int visibility) {
        mSonar.setVisibility(visibility);
    }

    public void setScale(float scale) {
        // Clamps to 0.5 to 1.5: for example, 2.0 gives 1.5 and 0.2 gives 0.5.
        float limitedScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        setScaleX(limitedScale);
        setScaleY(limitedScale);
    }

    /* ===== Control geometry in pixels of the original page image ===== */

    private ImageZoomView getPageImage() {
        View parent = (View) getParent();
        // Without a parent, or with no page image beside the icon, the page size counts as 0 and
        // every control coordinate is 0.
        return parent == null ? null : (ImageZoomView) parent.findViewById(R.id.pager_image);
    }

    private int getPageWidth() {
        ImageZoomView pageImage = getPageImage();
        return pageImage == null ? 0 : pageImage.getOriginalWidth();
    }

    private int getPageHeight() {
        ImageZoomView pageImage = getPageImage();
        return pageImage == null ? 0 : pageImage.getOriginalHeight();
    }

    public float getControlX() {
        // Multiplies the fraction by the original page width: for example, 0.25 of a 1200 px page
        // is 300.
        return mWidgetControl.mX * getPageWidth();
    }

    public float getControlY() {
        return mWidgetControl.mY * getPageHeight();
    }

    public float getControlWidth() {
        return mWidgetControl.mWidth * getPageWidth();
    }

    public float getControlHeight() {
        return mWidgetControl.mHeight * getPageHeight();
    }

    /* ===== Animations ===== */

    public void animateWidgetControl() {
        mSonar.setScaleX(getScaleX());
        mSonar.setScaleY(getScaleY());
        // The sonar starts at the icon's scale and fully opaque, then doubles and fades out in one
        // second; for example, at icon scale 0.8 it grows from 0.8 to 1.6.
        mSonar.setAlpha(1f);
        mSonar.animate().scaleX(getScaleX() * 2).scaleY(getScaleY() * 2).alpha(0f).setDuration(1000);
    }

    public void startRotateAnimation() {
        // Cancels any running spin first, so at most one rotation animator drives the icon.
        stopRotateAnimation();
        mRotation = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mRotation.setDuration(1000);
        mRotation.setRepeatCount(ValueAnimator.INFINITE);
        mRotation.setInterpolator(new LinearInterpolator());
        mRotation.start();
    }

    public void stopRotateAnimation() {
        if (mRotation != null) {
            mRotation.cancel();
            mRotation = null;
        }
        // Resets the angle so a cancelled spin does not leave the icon tilted.
        setRotation(0f);
    }
}
