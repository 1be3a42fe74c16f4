// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): content above, menus behind, shown by calls or a swipe.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout holding one menu frame per side behind the content frame. Opening a menu makes its
 * frame visible and moves the content aside by the menu width; the content keeps the behind
 * offset visible, and a tap on it closes the menu.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int MARGIN_DP = 48;
    private static final int SWIPE_DP = 60;

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;
    private final List<View> mIgnoredViews = new ArrayList<>();

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mShadowWidth;
    private float mFadeDegree;
    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private FrameLayout mOpenFrame;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    private float mDownX;
    private float mDownY;
    private boolean mIsTracking;
    private boolean mIsOpeningSwipe;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        mSecondaryMenuFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        mMenuFrame.setVisibility(GONE);
        mSecondaryMenuFrame.setVisibility(GONE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSecondaryMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /* ===== Content and menus ===== */

    public void setContent(View view) {
        setFrameContent(mContentFrame, view);
    }

    public void setMenu(int layoutResId) {
        setFrameContent(mMenuFrame, LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }

    public void setSecondaryMenu(int layoutResId) {
        setFrameContent(mSecondaryMenuFrame, LayoutInflater.from(getContext()).inflate(layoutResId, null));
    }

    private void setFrameContent(FrameLayout frame, View view) {
        frame.removeAllViews();
        frame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /* ===== Setters ===== */

    public void setMode(int mode) {
        mMode = mode;
        applyMenuGravity();
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffset(int behindOffset) {
        mBehindOffset = behindOffset;
        applyMenuGravity();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public void setShadowWidth(int shadowWidth) {
        mShadowWidth = shadowWidth;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = getResources().getDrawable(resId);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    /**
     * Swipes that start on an ignored view never move the menu.
     */
    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    /**
     * The primary menu sits on the right only in RIGHT mode; the secondary one always does.
     */
    private void applyMenuGravity() {
        setMenuFrameLayout(mMenuFrame, mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        setMenuFrameLayout(mSecondaryMenuFrame, Gravity.RIGHT);
    }

    private void setMenuFrameLayout(FrameLayout frame, int gravity) {
        LayoutParams params = (LayoutParams) frame.getLayoutParams();
        params.gravity = gravity;
        params.leftMargin = gravity == Gravity.RIGHT ? mBehindOffset : 0;
        params.rightMargin = gravity == Gravity.LEFT ? mBehindOffset : 0;
        frame.setLayoutParams(params);
    }

    /* ===== Showing and hiding ===== */

    public void showMenu(boolean animate) {
        openFrame(mMenuFrame, animate);
    }

    /**
     * Without a secondary menu the primary one is shown, as the library does outside LEFT_RIGHT.
     */
    public void showSecondaryMenu(boolean animate) {
        openFrame(mSecondaryMenuFrame.getChildCount() > 0 ? mSecondaryMenuFrame : mMenuFrame, animate);
    }

    public void showContent(boolean animate) {
        if (mOpenFrame != null) {
            mOpenFrame.setVisibility(GONE);
            mOpenFrame = null;
            moveContent(0, animate);
            if (mOnClosedListener != null) {
                mOnClosedListener.onClosed();
            }
        }
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public boolean isMenuShowing() {
        return mOpenFrame != null;
    }

    public boolean isSecondaryMenuShowing() {
        return mOpenFrame == mSecondaryMenuFrame;
    }

    private void openFrame(FrameLayout frame, boolean animate) {
        if (mOpenFrame == frame) {
            return;
        }
        if (mOpenFrame != null) {
            mOpenFrame.setVisibility(GONE);
        }
        mOpenFrame = frame;
        frame.setVisibility(VISIBLE);
        fadeIn(frame, animate);
        int menuWidth = Math.max(getWidth() - mBehindOffset, 0);
        moveContent(isOpenOnRight() ? -menuWidth : menuWidth, animate);
        if (mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        }
    }

    /**
     * The menu starts dimmed by the fade degree and brightens while it slides in.
     */
    private void fadeIn(View frame, boolean animate) {
        // Fades the menu through transparency, while the real library draws a dark overlay over
        // it.
        frame.setAlpha(animate ? 1f - mFadeDegree : 1f);
        frame.animate().alpha(1f).setDuration(250);
    }

    private boolean isOpenOnRight() {
        return ((LayoutParams) mOpenFrame.getLayoutParams()).gravity == Gravity.RIGHT;
    }

    private void moveContent(int translationX, boolean animate) {
        mContentFrame.animate().cancel();
        if (animate) {
            mContentFrame.animate().translationX(translationX).setDuration(250);
        } else {
            mContentFrame.setTranslationX(translationX);
        }
        invalidate();
    }

    /* ===== Touch ===== */

    /**
     * While a menu is open, a touch on the visible content closes it. While closed, a horizontal
     * swipe on the content opens the menu on the side it comes from, per the touch mode.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isMenuShowing()) {
            return isOnContent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mIsTracking = isSwipeStartAllowed(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return mIsTracking && handleSwipe(event.getX() - mDownX, event.getY() - mDownY);
            default:
                return false;
        }
    }

    /**
     * The end of the swipe that opened a menu leaves it open; a later tap closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (mIsOpeningSwipe) {
                mIsOpeningSwipe = false;
            } else if (isMenuShowing()) {
                showContent(true);
            }
        }
        return isMenuShowing();
    }

    private boolean isOnContent(MotionEvent event) {
        float x = event.getX() - mContentFrame.getTranslationX();
        return x >= 0 && x <= mContentFrame.getWidth();
    }

    private boolean isSwipeStartAllowed(MotionEvent event) {
        if (mTouchModeAbove == TOUCHMODE_NONE || isOnIgnoredView(event)) {
            return false;
        }
        int margin = dpToPx(MARGIN_DP);
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN
                || event.getX() < margin || event.getX() > getWidth() - margin;
    }

    private boolean isOnIgnoredView(MotionEvent event) {
        Rect rect = new Rect();
        int[] location = new int[2];
        getLocationOnScreen(location);
        int x = (int) event.getX() + location[0];
        int y = (int) event.getY() + location[1];
        for (View view : mIgnoredViews) {
            if (view != null && view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A swipe to the right opens the left menu, one to the left the right menu, when that side has
     * one in the current mode.
     */
    private boolean handleSwipe(float dx, float dy) {
        // The menu opens only once the swipe passes 60 dp and is more horizontal than vertical; it
        // then jumps open, where the real library drags the content with the finger.
        if (Math.abs(dx) < dpToPx(SWIPE_DP) || Math.abs(dx) < Math.abs(dy)) {
            return false;
        }
        mIsTracking = false;
        if (dx > 0 && mMode != RIGHT) {
            showMenu(true);
        } else if (dx < 0 && mMode == RIGHT) {
            showMenu(true);
        } else if (dx < 0 && mMode == LEFT_RIGHT) {
            showSecondaryMenu(true);
        }
        mIsOpeningSwipe = isMenuShowing();
        return mIsOpeningSwipe;
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /* ===== Drawing ===== */

    /**
     * Draws the shadow at the content edge next to the open menu.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOpenFrame == null) {
            return;
        }
        int contentLeft = (int) mContentFrame.getTranslationX();
        boolean onRight = isOpenOnRight();
        Drawable shadow = onRight && mSecondaryShadowDrawable != null ? mSecondaryShadowDrawable : mShadowDrawable;
        if (shadow != null && mShadowWidth > 0) {
            int edge = onRight ? contentLeft + getWidth() : contentLeft;
            shadow.setBounds(onRight ? edge : edge - mShadowWidth, 0, onRight ? edge + mShadowWidth : edge, getHeight());
            shadow.draw(canvas);
        }
    }
}
