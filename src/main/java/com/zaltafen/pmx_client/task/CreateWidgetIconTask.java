/*
 * Loads in the background the widget controls with an icon of one page, or of two pages when two
 * ids are given, and keeps or drops text widgets according to the text mode flag. It then builds a
 * WidgetIcon for each control on the UI thread and hands the whole list to the callback. Controls
 * of the second page follow those of the prime page, and each icon learns from its position
 * whether its control belongs to the second page.
 */
package com.zaltafen.pmx_client.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the widget controls with an icon of a page (or of both pages of a spread) and builds
 * their icons on the UI thread.
 */
public class CreateWidgetIconTask extends AsyncTask<Long, Void, List<WidgetControl>> {

    private static final String LOG_TAG = CreateWidgetIconTask.class.getSimpleName();

    public interface Callback {
        void onWidgetIconsCreated(List<WidgetIcon> widgetIcons);
    }

    private final Context mContext;
    private final Callback mCallback;
    /**
     * Read during the background pass, so it has to be set before execute; the default true keeps
     * text widgets.
     */
    private boolean mIsTextModeEnabled = true;
    /**
     * Number of prime-page controls, written in doInBackground and read in onPostExecute to split
     * the combined list.
     */
    private int mPrimeControlsCount;

    public CreateWidgetIconTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Without text mode, text widgets get no icon.
     */
    public void setTextModeEnabled(boolean isTextModeEnabled) {
        mIsTextModeEnabled = isTextModeEnabled;
    }

    @Override
    protected List<WidgetControl> doInBackground(Long... pageIds) {
        List<WidgetControl> controls = getShownControls(pageIds[0]);
        // Counted before the second page is appended: with 3 prime controls and 2 on the second
        // page, indices 0–2 get false and 3–4 get true below. Ids after the second are not used.
        mPrimeControlsCount = controls.size();
        if (pageIds.length > 1) {
            controls.addAll(getShownControls(pageIds[1]));
        }
        return controls;
    }

    private List<WidgetControl> getShownControls(long pageId) {
        List<WidgetControl> shownControls = new ArrayList<WidgetControl>();
        for (WidgetControl control : DatabaseHelper.getWidgetControlsWithIconOfPage(pageId)) {
            // A control whose type check throws is logged and skipped, and the other controls of
            // the page still get icons.
            try {
                if (mIsTextModeEnabled || control.getWidget().getType() != WidgetType.TEXT) {
                    shownControls.add(control);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, ":: getShownControls ::", e);
            }
        }
        return shownControls;
    }

    @Override
    protected void onPostExecute(List<WidgetControl> controls) {
        List<WidgetIcon> widgetIcons = new ArrayList<WidgetIcon>();
        for (int i = 0; i < controls.size(); i++) {
            widgetIcons.add(new WidgetIcon(mContext, controls.get(i), i >= mPrimeControlsCount));
        }
        mCallback.onWidgetIconsCreated(widgetIcons);
    }
}
