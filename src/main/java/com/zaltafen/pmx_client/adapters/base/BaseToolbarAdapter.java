/*
 * Base for the reader toolbar's tab lists. It holds the items and binds every row from the same
 * layout. getView asks the subclass hooks for a thumbnail path, a title, a subtitle, the delete
 * state and the selected state, decodes the thumbnail at reduced size, and shows or hides the
 * views to match. The abstract getters give each tab its title resource, its type and the id of
 * the icon that opens it.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

import java.util.List;

/**
 * List of one tab of the reader toolbar: its items, its title, its type and the toolbar icon
 * that selects it. Rows share one layout: thumbnail, title, subtitle and a delete glyph.
 */
public abstract class BaseToolbarAdapter<Item> extends BaseAdapter {

    /**
     * Decodes at one eighth of the width and height, so a 1600×1200 page becomes 200×150, one
     * sixty-fourth of the pixels.
     */
    private static final int THUMBNAIL_SAMPLE_SIZE = 8;

    /**
     * The list is kept by reference; setItems swaps it and redraws.
     */
    protected List<Item> mItems;

    public BaseToolbarAdapter(List<Item> items) {
        mItems = items;
    }

    public void setItems(List<Item> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The default id is the position; adapters whose rows should be found by refreshIfVisible
        // override this with a stable id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rebound in full, since every view below is set on every call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbar_list_item, parent, false);
        ImageView thumbnail = (ImageView) row.findViewById(R.id.toolbar_item_image);
        String thumbnailPath = getThumbnailPath(getItem(position));
        // The file is decoded on each bind. If decodeFile returns null, the thumbnail stays
        // visible but is empty.
        thumbnail.setImageBitmap(thumbnailPath == null ? null : decodeThumbnail(thumbnailPath));
        // With no path, the thumbnail is removed from the layout, so rows without images lose that
        // space.
        thumbnail.setVisibility(thumbnailPath == null ? View.GONE : View.VISIBLE);
        ((TextView) row.findViewById(R.id.toolbar_item_title)).setText(getItemTitle(parent.getContext(), getItem(position)));
        ((TextView) row.findViewById(R.id.toolbar_item_subtitle)).setText(getItemSubtitle(parent.getContext(), getItem(position)));
        // Hidden with GONE, so rows that cannot be deleted take no space for the glyph.
        row.findViewById(R.id.toolbar_item_delete).setVisibility(isDeletable() ? View.VISIBLE : View.GONE);
        // The activated state lets the row's background mark the selected item.
        row.setActivated(isItemSelected(getItem(position)));
        return row;
    }

    /**
     * Redraws the rows when the item with this id is among the visible ones.
     */
    protected void refreshIfVisible(long itemId, int firstVisiblePosition, int visibleCount) {
        // Checks only the visible range, further limited by getCount. With first 5 and count 4,
        // positions 5 to 8 are checked.
        for (int position = firstVisiblePosition; position < firstVisiblePosition + visibleCount && position < getCount(); position++) {
            if (getItemId(position) == itemId) {
                // One redraw is enough for the whole list, so the loop stops at the first match.
                notifyDataSetChanged();
                return;
            }
        }
    }

    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * No thumbnail by default, which hides the image view.
     */
    protected String getThumbnailPath(Item item) {
        return null;
    }

    protected String getItemSubtitle(Context context, Item item) {
        return "";
    }

    /**
     * Applies to all rows at once, not to each item.
     */
    protected boolean isDeletable() {
        return false;
    }

    protected boolean isItemSelected(Item item) {
        return false;
    }

    protected abstract String getItemTitle(Context context, Item item);

    public abstract int getTitle();

    public abstract ToolbarAdapterType getAdapterType();

    public abstract int getToolbarIconId();
}
