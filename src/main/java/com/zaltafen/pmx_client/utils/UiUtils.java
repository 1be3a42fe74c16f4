/*
 * Static helpers on views and activities: the soft keyboard through the InputMethodManager, layout
 * sizes and background alpha, bold text, a one-shot callback after layout, a check for the filter
 * overlay, date-picker tweaks reached through a system id and reflection, and the reader
 * orientation from branding flags. The helpers share no state; each works only on what it is
 * given.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;

import java.lang.reflect.Field;

/**
 * View helpers: keyboard, sizes, text styles, date pickers, layout callbacks, orientation.
 */
public class UiUtils {

    private static final String LOG_TAG = UiUtils.class.getSimpleName();

    /* =============================================================== *
    *                            KEYBOARD
    * =============================================================== */

    public static void showKeyBoard(Context context, View view) {
        // SHOW_IMPLICIT marks the request as implicit, so the system may hide the keyboard again
        // on its own.
        getInputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the view that has the focus, if any.
     */
    public static void dismissKeyboard(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            dismissKeyboard(activity, focusedView);
        }
    }

    public static void dismissKeyboard(Context context, View view) {
        // Goes by window token, so the view need not have focus but must be attached; a detached
        // view has no token and nothing is hidden.
        getInputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /* =============================================================== *
    *                              VIEWS
    * =============================================================== */

    public static void setViewHeight(View view, int height) {
        // Needs existing layout params, so the view must already be in a parent or have params
        // set.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Alpha from 0 (transparent) to 255; only the background is changed, not the children.
     */
    public static void setBackgroundAlpha(View view, int alpha) {
        Drawable background = view.getBackground();
        if (background != null) {
            // mutate gives this view its own drawable state, so other views sharing the same
            // background resource keep their alpha.
            background.mutate().setAlpha(alpha);
        }
    }

    public static void setTextBold(TextView textView) {
        // Passing the current typeface keeps its family and adds bold to it.
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    }

    /**
     * Makes the first occurrence of boldPart in the view's text bold.
     */
    public static void setTextBold(TextView textView, String boldPart) {
        // toString drops spans already on the text, so earlier styling is replaced by the single
        // bold span.
        String text = textView.getText().toString();
        // Only the first match counts; e.g. text "Total: 5" with boldPart "5" gives a bold span
        // from 7 to 8. No match leaves the text unchanged.
        int start = text.indexOf(boldPart);
        if (start >= 0) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldPart.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    /**
     * Calls the listener once the view has been laid out: at once if it already has a size,
     * otherwise after the next layout pass.
     */
    public static void waitForLayoutPrepared(final View view, final LayoutPreparedListener listener) {
        // A positive height with no pending layout means the size is final; a zero-height view
        // always waits for a layout pass.
        if (view.getHeight() > 0 && !view.isLayoutRequested()) {
            listener.onLayoutPrepared(view);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before calling so the listener runs once, not on every later layout.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onLayoutPrepared(view);
            }
        });
    }

    /**
     * The overlay is added on top of the kiosk's middle container.
     */
    public static boolean isFilterOverlayFragmentVisible(FragmentManager fragmentManager) {
        // Only the fragment in that container is checked; an overlay that is added but hidden
        // gives false.
        Fragment fragment = fragmentManager.findFragmentById(R.id.middle_menu_fragment);
        return fragment instanceof FilterOverlayFragment && fragment.isVisible();
    }

    /* =============================================================== *
    *                           DATE PICKER
    * =============================================================== */

    /**
     * Hides the day column of a spinner-mode date picker.
     */
    public static void tryRemoveDayScroller(DatePicker datePicker) {
        // Looked up by name in the system resources; 0 means the platform has no such id.
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        // With no id, or no such view in this picker, the else branch only logs and the picker
        // stays as it is.
        View dayPicker = dayId == 0 ? null : datePicker.findViewById(dayId);
        if (dayPicker != null) {
            dayPicker.setVisibility(View.GONE);
        } else {
            Log.w(LOG_TAG, ":: tryRemoveDayScroller :: no day column");
        }
    }

    /**
     * NumberPicker has no public setter for its divider, so its field is set; failures are logged.
     */
    public static void trySetDatePickerDividerColor(DatePicker datePicker, int colorResId) {
        try {
            // Looked up on NumberPicker itself; a platform without this field throws, which the
            // catch below logs.
            Field dividerField = NumberPicker.class.getDeclaredField("mSelectionDivider");
            dividerField.setAccessible(true);
            // Resolved once and shared by every number picker found in the tree.
            int color = datePicker.getResources().getColor(colorResId);
            setDividerColor(datePicker, dividerField, color);
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: trySetDatePickerDividerColor ::", e);
        }
    }

    private static void setDividerColor(View view, Field dividerField, int color) throws IllegalAccessException {
        // Recurses through the view tree so every NumberPicker inside the date picker gets the
        // same divider; other leaf views are skipped.
        if (view instanceof NumberPicker) {
            dividerField.set(view, new ColorDrawable(color));
            // Redraws now, since the field was changed behind the picker's back.
            view.invalidate();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setDividerColor(group.getChildAt(i), dividerField, color);
            }
        }
    }

    /* =============================================================== *
    *                           ORIENTATION
    * =============================================================== */

    /**
     * Locks the reader to the orientations that branding enables; with both or none it follows
     * the sensor.
     */
    public static void applyReaderScreenOrientation(Activity activity) {
        boolean portrait = Branding.getBoolean(Branding.READER_ORIENTATION_PORTRAIT_ENABLED);
        boolean landscape = Branding.getBoolean(Branding.READER_ORIENTATION_LANDSCAPE_ENABLED);

        // Sensor portrait still allows the upside-down portrait; the landscape branch likewise
        // allows both landscape sides.
        if (portrait && !landscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (landscape && !portrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
