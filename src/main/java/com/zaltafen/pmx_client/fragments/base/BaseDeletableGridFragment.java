/*
 * Base class for a grid fragment whose adapter has a delete mode. The subclass passes its layout
 * and grid ids. onCreateView inflates the layout and calls initViews, which subclasses extend.
 * Each grid tap is turned into the item at that position and sent to onItemClickToDelete or
 * onItemClick, depending on the adapter's delete mode at that moment.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;

/**
 * Fragment around a grid whose adapter has a delete mode: a tap opens an item, or deletes it while
 * the delete mode is on.
 */
public abstract class BaseDeletableGridFragment<Item> extends BaseFragment implements AdapterView.OnItemClickListener {

    private final int mLayoutResId;
    private final int mGridViewResId;

    /**
     * Set in initViews and null until the view has been created.
     */
    protected GridView mGridView;

    public BaseDeletableGridFragment(int layoutResId, int gridViewResId) {
        mLayoutResId = layoutResId;
        mGridViewResId = gridViewResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutResId, container, false);
        initViews(view);
        return view;
    }

    /**
     * Subclasses that override this must call super first to get mGridView and the click listener.
     */
    protected void initViews(View view) {
        mGridView = (GridView) view.findViewById(mGridViewResId);
        mGridView.setOnItemClickListener(this);
    }

    public abstract BaseDeletableImageAdapter<Item> getGridAdapter();

    public abstract void onItemClick(Item item);

    public abstract void onItemClickToDelete(Item item);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BaseDeletableImageAdapter<Item> adapter = getGridAdapter();
        // A tap is ignored when there is no adapter yet or the position is at or past its count.
        if (adapter == null || position >= adapter.getCount()) {
            return;
        }
        Item item = adapter.getItem(position);
        // The delete mode is read from the adapter when the tap happens, not kept here.
        if (adapter.isInDeleteMode()) {
            onItemClickToDelete(item);
        } else {
            onItemClick(item);
        }
    }

    public void toggleDeleteMode() {
        if (getGridAdapter() != null) {
            getGridAdapter().toggleDeleteMode();
        }
    }

    /**
     * Does nothing while there is no adapter; otherwise the adapter decides whether anything has
     * to change.
     */
    public void disableDeleteMode() {
        if (getGridAdapter() != null) {
            getGridAdapter().disableDeleteModeIfNeeded();
        }
    }
}
