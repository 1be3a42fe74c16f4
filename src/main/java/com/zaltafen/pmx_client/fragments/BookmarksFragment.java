/*
 * Shows the stored bookmarks in a grid and keeps that grid in step with the database. The base
 * class inflates the layout and calls initViews. initViews builds the adapter and starts
 * refreshBookmarks. That task reads the bookmarks and fills the adapter's edition-title cache,
 * then hands the list to setBookmarks. A grid tap comes back through the base class as
 * onItemClick, which opens the reader, or as onItemClickToDelete in delete mode. Both a delete and
 * a return from the reader trigger another refresh. The title map is written by the load and read
 * while cells are drawn, so both methods lock the adapter.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The kiosk's bookmarks of all editions: a tap opens the reader on the bookmarked page, in delete
 * mode it deletes the bookmark.
 */
public class BookmarksFragment extends BaseDeletableGridFragment<Bookmark> {

    private static final String LOG_TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Created in initViews, so it is null until the view exists; toggleDeleteMode checks for that.
     */
    private BookmarksGridAdapter mGridAdapter;
    private TextView mEmptyText;

    public BookmarksFragment() {
        // The base class uses these ids to inflate the layout and find the grid inside it.
        super(R.layout.bookmarks_fragment, R.id.bookmarks_grid);
    }

    public static BookmarksFragment instantiateDefault(Context context) {
        // Fragment.instantiate builds the fragment by class name through the public no-argument
        // constructor above.
        return (BookmarksFragment) instantiate(context, BookmarksFragment.class.getName());
    }

    @Override
    protected void initViews(View view) {
        // The base call must come first: it sets mGridView, which the adapter below is built on.
        super.initViews(view);
        mEmptyText = (TextView) view.findViewById(R.id.bookmarks_empty_text);
        mGridAdapter = new BookmarksGridAdapter(mGridView);
        mGridView.setAdapter(mGridAdapter);
        // This is the first load; the grid stays empty until the task finishes.
        refreshBookmarks();
    }

    /**
     * Bookmarks and the titles of their editions are read in the background.
     */
    public void refreshBookmarks() {
        // Runs whenever the list may have changed: when the view is created, after a delete, and
        // when the reader returns.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Bookmark>>(new AutomatikInvokerTaskListener<List<Bookmark>>() {
            @Override
            public void onTaskFinished(List<Bookmark> bookmarks) {
                setBookmarks(bookmarks);
            }
        }) {
            @Override
            protected List<Bookmark> doInBackground() throws Exception {
                List<Bookmark> bookmarks = DatabaseHelper.getBookmarks();
                // Titles are cached in the adapter before the list is handed over, so getView
                // finds them when the cells are drawn.
                mGridAdapter.loadEditionTitles(bookmarks);
                return bookmarks;
            }
        });
    }

    private void setBookmarks(List<Bookmark> bookmarks) {
        // The adapter's list is replaced, not merged, so a deleted bookmark disappears from the
        // grid.
        mGridAdapter.setItems(bookmarks);
        mEmptyText.setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
        // With no bookmarks there is nothing to delete, so delete mode is switched off along with
        // showing the empty text.
        if (bookmarks.isEmpty()) {
            mGridAdapter.disableDeleteModeIfNeeded();
        }
    }

    @Override
    public BaseDeletableImageAdapter<Bookmark> getGridAdapter() {
        return mGridAdapter;
    }

    /**
     * The reader opens on the bookmarked page with its bookmark list in the toolbar.
     */
    @Override
    public void onItemClick(Bookmark bookmark) {
        try {
            // The reader is launched for a cover, so that is read first; a missing cover throws,
            // skips the launch and is only logged.
            Cover cover = DatabaseHelper.getCover(bookmark.getEditionId());
            // The toolbar tab name is stored before the launch, so the reader can open with its
            // bookmark list selected.
            InstanceStateHelper.getInstance().putString("bundle_key_adapter_type_name", ToolbarAdapterType.BOOKMARK.name());
            ActivityLauncher.launchReaderActivityOnPageForResult(getActivity(), cover, bookmark.getPageIndex(),
                    MainActivity.REQUEST_CODE_OPEN_READER);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onItemClick ::", e);
        }
    }

    /**
     * Bookmarks set or deleted in the reader show on its return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the reader request cause a reload; all other request codes are passed
        // to super alone.
        if (requestCode == MainActivity.REQUEST_CODE_OPEN_READER) {
            refreshBookmarks();
        }
    }

    @Override
    public void onItemClickToDelete(Bookmark bookmark) {
        try {
            // A failed delete is only logged; the refresh still runs and shows whatever is stored.
            DatabaseHelper.deleteBookmark(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: onItemClickToDelete ::", e);
        }
        refreshBookmarks();
    }

    /**
     * Without bookmarks there is nothing to delete, so the delete mode stays off.
     */
    @Override
    public void toggleDeleteMode() {
        // Before initViews the adapter is null; in that case, or with an empty grid, a toast is
        // shown instead of delete mode.
        if (mGridAdapter != null && mGridAdapter.getCount() > 0) {
            super.toggleDeleteMode();
        } else {
            toastLong(R.string.no_bookmarks_set_kiosk);
        }
    }

    /**
     * Grid of bookmark thumbnails with the edition title and page number; in delete mode each
     * cell shows the delete icon.
     */
    private static class BookmarksGridAdapter extends BaseDeletableImageAdapter<Bookmark> {

        private final LayoutInflater mInflater;
        /**
         * Cache mapping edition id to title. loadEditionTitles fills it and getTitle reads it, and
         * both are synchronized on the adapter so they never overlap.
         */
        private final Map<Long, String> mEditionTitles = new HashMap<>();
        /**
         * Starts empty, so getCount is 0 until the first load.
         */
        private List<Bookmark> mBookmarks = new ArrayList<>();

        BookmarksGridAdapter(AbsListView listView) {
            super(listView, new ArrayList<Bookmark>());
            mInflater = LayoutInflater.from(mContext);
        }

        void setItems(List<Bookmark> bookmarks) {
            // The given list is kept as it is, not copied, and the grid redraws from it.
            mBookmarks = bookmarks;
            notifyDataSetChanged();
        }

        /**
         * Each edition is looked up only once. For bookmarks on editions 5, 5 and 7 there are two
         * getCover calls. A missing cover is logged and leaves no entry in the cache.
         */
        synchronized void loadEditionTitles(List<Bookmark> bookmarks) {
            for (Bookmark bookmark : bookmarks) {
                try {
                    long editionId = bookmark.getEditionId();
                    if (!mEditionTitles.containsKey(editionId)) {
                        mEditionTitles.put(editionId, DatabaseHelper.getCover(editionId).mTitle);
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, ":: loadEditionTitles ::" + e.getMessage());
                }
            }
        }

        @Override
        public int getCount() {
            return mBookmarks.size();
        }

        @Override
        public Bookmark getItem(int position) {
            return mBookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mBookmarks.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused, so every child view below is set on each bind.
            View view = convertView != null ? convertView : mInflater.inflate(R.layout.bookmarks_grid_item, parent, false);
            Bookmark bookmark = getItem(position);

            // The thumbnail is decoded from its file only when shouldUpdateImage allows it.
            if (shouldUpdateImage()) {
                ((ImageView) view.findViewById(R.id.bookmarks_grid_item_image))
                        .setImageBitmap(BitmapFactory.decodeFile(bookmark.getThumbnailPath()));
            }
            ((TextView) view.findViewById(R.id.bookmarks_grid_item_title)).setText(getTitle(bookmark));
            ((TextView) view.findViewById(R.id.bookmarks_grid_item_page)).setText(getPageText(bookmark));
            // The delete icon follows the adapter's current delete mode on every bind.
            view.findViewById(R.id.bookmarks_grid_item_delete_icon).setVisibility(isInDeleteMode() ? View.VISIBLE : View.GONE);
            return view;
        }

        private synchronized String getTitle(Bookmark bookmark) {
            try {
                // HashMap.get gives null for an edition whose title was not cached; the catch
                // returns an empty text for a failing getEditionId.
                return mEditionTitles.get(bookmark.getEditionId());
            } catch (Exception e) {
                return "";
            }
        }

        private String getPageText(Bookmark bookmark) {
            try {
                // Shows the page's mPosition as the page number; any failure while reading the
                // page gives an empty text.
                return mContext.getString(R.string.search_result_page, bookmark.getPage().mPosition);
            } catch (Exception e) {
                return "";
            }
        }
    }
}
