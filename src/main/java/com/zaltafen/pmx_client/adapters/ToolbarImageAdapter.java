/*
 * Turns image widgets into toolbar rows: the widget's file is the thumbnail and its page is the
 * title. Returning the widget id as the row id lets refreshVisibleImages redraw the list only when
 * the widget that changed is on screen.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.edition.Widget;

import java.util.List;

/**
 * Toolbar tab with the image widgets of the edition; the row id is the widget id.
 */
public class ToolbarImageAdapter extends BaseToolbarAdapter<Widget> {

    private static final String LOG_TAG = ToolbarImageAdapter.class.getSimpleName();

    public ToolbarImageAdapter(List<Widget> imageWidgets) {
        super(imageWidgets);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are widget ids so that refreshIfVisible can compare them with the id of a
        // changed widget.
        return getItem(position).mId;
    }

    @Override
    protected String getThumbnailPath(Widget widget) {
        try {
            // If the file path cannot be resolved, the error is logged and null is returned, so
            // the base adapter hides the thumbnail instead of failing the row.
            return widget.getFilePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: getThumbnailPath ::" + e.getMessage());
            return null;
        }
    }

    @Override
    protected String getItemTitle(Context context, Widget widget) {
        try {
            // Shown one-based; an error from getPageIndex leaves the title empty.
            return context.getString(R.string.toolbar_page_number, widget.getPageIndex() + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The caller passes the list's first visible position and its visible count; a redraw happens
     * only when the widget lies in that range.
     */
    public void refreshVisibleImages(long widgetId, int firstVisiblePosition, int visibleCount) {
        refreshIfVisible(widgetId, firstVisiblePosition, visibleCount);
    }

    @Override
    public int getTitle() {
        return R.string.toolbar_title_images;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.IMAGE;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_image;
    }
}
