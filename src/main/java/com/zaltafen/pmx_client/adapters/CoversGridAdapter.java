/*
 * Binds edition covers to a grid with a header, showing each cover's image, title, date, new badge
 * and its download or delete state. Each getView call first inflates or recycles an item and
 * stores its ViewHolder in the shared mHolder field. setUpGridItemLayout then runs a fixed
 * sequence of binders that all read mHolder, so the holder lookup must come first. Download state
 * is read live from the DownloadManager singleton and network status. Delete mode decides whether
 * a background task fills in the edition's file size. Whenever the data changes, each cover's
 * download status is refreshed before the grid redraws.
 */
package com.zaltafen.pmx_client.adapters;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseGridWithHeaderAdapter;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.views.IconView;

import java.io.InvalidObjectException;
import java.util.List;

public class CoversGridAdapter extends BaseGridWithHeaderAdapter<Cover> {

	private final static String LOG_TAG = CoversGridAdapter.class.getSimpleName();

	/**
	 * Holder of the item being bound right now; every getView reassigns it and getViewHolder
	 * returns it, so it reflects only the most recent item.
	 */
	private ViewHolder mHolder;

	private List<Cover> mCovers;
	private LayoutInflater mInflater;

	public CoversGridAdapter(GridView gridView, RelativeLayout headerContainer, List<Cover> covers) {
		super(gridView, headerContainer, R.id.covers_grid_item_container, covers);

		mCovers = covers;
		mInflater = LayoutInflater.from(mContext);
		// Download flags are refreshed up front so the first layout pass reads current state.
		updateCoverDownloadedStatus();
	}

	public void setCovers(List<Cover> covers) {
		mCovers = covers;
		notifyDataSetChanged();
	}

	/**
	 * Swaps the list without calling notifyDataSetChanged, so download status is not refreshed
	 * here and redrawing is left to the base class's updateViewsExceptImages.
	 */
	public void refreshCoversDataExceptImages(List<Cover> covers) {
		mCovers = covers;
		updateViewsExceptImages();
	}

	public void refreshCoversData(List<Cover> covers) {
		mCovers = covers;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Status is refreshed before the superclass redraws; otherwise items would bind with stale
		// isDownloaded results.
		updateCoverDownloadedStatus();
		super.notifyDataSetChanged();
	}

	private void updateCoverDownloadedStatus() {
		for (Cover cover : mCovers) {
			cover.updateDownloadStatus();
		}
	}

	@Override
	public int getCount() {
		return mCovers.size();
	}

	@Override
	public Cover getItem(int position) {
		return mCovers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items are identified by edition id rather than by position.
		return mCovers.get(position).mEditionId;
	}

	@Override
	public View getView(int position, View convertView) {
		View v = getViewAndInitHolder(convertView);

		setUpGridItemLayout(position);

		return v;
	}

	@Override
	public BaseViewHolder getViewHolder() {
		return mHolder;
	}

	@Override
	public boolean isParallaxScroll() {
		return true;
	}

	@Override
	public int getBackgroundOverlayColorId() {
		return R.color.kiosk_grid_background;
	}

	private View getViewAndInitHolder(View convertView) {
		View v = convertView;

		if (null == v) {
			v = inflateViewAndInitHolder();
		} else {
			mHolder = (ViewHolder) v.getTag();
		}

		return v;
	}

	private View inflateViewAndInitHolder() {
		View view = mInflater.inflate(R.layout.covers_grid_item, null);

		mHolder = new ViewHolder();
		mHolder.mImageView = (NetworkImageView) view.findViewById(R.id.covers_grid_item_image);
		mHolder.mDownloadedIcon = (IconView) view.findViewById(R.id.covers_grid_item_image_loaded_corner);
		mHolder.mTitle = (TextView) view.findViewById(R.id.covers_grid_item_title);
		mHolder.mPublishedAt = (TextView) view.findViewById(R.id.covers_grid_item_published_at);
		mHolder.mNewBadge = (TextView) view.findViewById(R.id.covers_grid_item_new_badge);
		mHolder.mDeleteIcon = (IconView) view.findViewById(R.id.covers_grid_item_delete_icon);
		mHolder.mDownloadText = (TextView) view.findViewById(R.id.covers_grid_item_download_text);
		mHolder.mCancelDownloadIcon = (IconView) view.findViewById(R.id.covers_grid_item_cancel_download_icon);
		mHolder.mDownloadProgressBar = (ProgressBar) view.findViewById(R.id.covers_grid_item_download_bar);
		mHolder.mInfoIcon = (IconView) view.findViewById(R.id.covers_grid_item_info_icon);
		mHolder.mFileSize = (TextView) view.findViewById(R.id.covers_grid_item_filesize_text);
		view.setTag(mHolder);

		return view;
	}

	private void setUpGridItemLayout(int position) {
		Cover cover = mCovers.get(position);

		// Order matters: setUpDownloadedIcon sets the info icon's visibility, checkEditMode then
		// sets the alpha values, and handleDownloadStatus may hide the info icon again while a
		// download runs.
		handleSetUpImage(cover);
		trySetUpCoverTexts(cover);
		setUpBadge(cover);
		setUpDownloadedIcon(cover);
		checkEditMode(cover);
		handleDownloadStatus(cover);
		setInfoIconListener(cover);
		initFileSizeIfNeededAsync(cover);
	}

	private void handleSetUpImage(Cover cover) {
		// shouldUpdateImage comes from the base class; when it is false the image view keeps
		// whatever it showed before.
		if (shouldUpdateImage()) {
			trySetUpImage(cover);
		}
	}

	private void trySetUpImage(Cover cover) {
		try {
			setUpImage(cover);
		} catch (FileNameExtractionException e) {
			Log.e(LOG_TAG, ":: trySetUpImage ::", e);
		}
	}

	private void setUpImage(Cover cover) throws FileNameExtractionException {
		// The default cover image is shown while the URL is loading.
		mHolder.mImageView.setDefaultImageResId(R.drawable.cover_default);

		mHolder.mImageView.setImageUrl(cover.mImageUrl, mImageLoader);
	}

	private void trySetUpCoverTexts(Cover cover) {
		try {
			setUpCoverTexts(cover);
		} catch (InvalidObjectException e) {
			Log.e(LOG_TAG, ":: trySetUpCoverTexts ::" + e.getMessage());
		}
	}

	private void setUpCoverTexts(Cover cover) throws InvalidObjectException {
		mHolder.mTitle.setText(cover.mTitle);
		UiUtils.setTextBold(mHolder.mTitle);
		mHolder.mPublishedAt.setText(Utils.formatDate(cover.mPublishedAt));
	}

	private void setUpBadge(Cover cover) {
		if (cover.mIsNew) {
			mHolder.mNewBadge.setVisibility(View.VISIBLE);
		} else {
			mHolder.mNewBadge.setVisibility(View.GONE);
		}
	}

	private void setUpDownloadedIcon(Cover cover) {
		// A cover counts as downloaded here only if it is not also queued, so a re-download in
		// progress hides the downloaded corner.
		if (cover.isDownloaded() && !isDownloading(cover.mEditionId)) {
			mHolder.mDownloadedIcon.setVisibility(View.VISIBLE);
			mHolder.mInfoIcon.setVisibility(View.GONE);
		} else {
			mHolder.mDownloadedIcon.setVisibility(View.GONE);

			// Outside the downloaded state the info icon appears only when there is a description
			// to show.
			if (!TextUtils.isEmpty(cover.mDescription)) {
				mHolder.mInfoIcon.setVisibility(View.VISIBLE);
			} else {
				mHolder.mInfoIcon.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDownloading(long editionId) {
		DownloadManager downloadManager = DownloadManager.getInstance();
		// True only when the network is up, downloads are allowed and this edition is queued; with
		// no network, a queued edition is drawn as not downloading.
		return NetworkHelper.isNetworkAvailable() && downloadManager.isDownloadAllowed()
				&& downloadManager.isDownloadInQueue(editionId);
	}

	private void checkEditMode(Cover cover) {
		if (isInDeleteMode()) {
			// In delete mode only downloaded covers are deletable; the others fade to 0.3 opacity
			// and hide their file size.
			showItemAsDeletable(cover.isDownloaded());
		} else {
			clearEditMode();
		}
	}

	private void showItemAsDeletable(boolean isDeletable) {
		mHolder.mDeleteIcon.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
		mHolder.mImageView.setAlpha(isDeletable ? 1f : 0.3f);
		mHolder.mTitle.setAlpha(isDeletable ? 1f : 0.3f);
		mHolder.mPublishedAt.setAlpha(isDeletable ? 1f : 0.3f);
		mHolder.mInfoIcon.setAlpha(isDeletable ? 1f : 0.3f);
		mHolder.mFileSize.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
	}

	private void clearEditMode() {
		mHolder.mDeleteIcon.setVisibility(View.GONE);
		mHolder.mImageView.setAlpha(1f);
		mHolder.mTitle.setAlpha(1f);
		mHolder.mPublishedAt.setAlpha(1f);
		mHolder.mInfoIcon.setAlpha(1f);
		mHolder.mFileSize.setVisibility(View.GONE);
	}

	private void handleDownloadStatus(Cover cover) {
		// While downloading, title and date become INVISIBLE so they keep their space, and the
		// cancel icon is rebound to this item's edition id.
		if (isDownloading(cover.mEditionId)) {
			hideCoverTexts();
			showDownloadViews();

			setDownloadCancelIconListener(cover.mEditionId);
		} else {
			hideDownloadViews();
			showCoverTexts();
		}
	}

	private void hideCoverTexts() {
		mHolder.mTitle.setVisibility(View.INVISIBLE);
		mHolder.mPublishedAt.setVisibility(View.INVISIBLE);
		mHolder.mInfoIcon.setVisibility(View.GONE);
	}

	private void showDownloadViews() {
		mHolder.mDownloadText.setVisibility(View.VISIBLE);
		mHolder.mCancelDownloadIcon.setVisibility(View.VISIBLE);
		mHolder.mDownloadProgressBar.setVisibility(View.VISIBLE);
	}

	private void setDownloadCancelIconListener(final long editionId) {
		mHolder.mCancelDownloadIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DownloadManager.getInstance().cancelEditionDownload(editionId);
			}
		});
	}

	private void hideDownloadViews() {
		mHolder.mDownloadText.setVisibility(View.INVISIBLE);
		mHolder.mCancelDownloadIcon.setVisibility(View.INVISIBLE);
		mHolder.mDownloadProgressBar.setVisibility(View.INVISIBLE);
	}

	private void showCoverTexts() {
		mHolder.mTitle.setVisibility(View.VISIBLE);
		mHolder.mPublishedAt.setVisibility(View.VISIBLE);
	}

	private void setInfoIconListener(final Cover cover) {
		mHolder.mInfoIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleInfoIconClick(cover);
			}
		});
	}

	private void handleInfoIconClick(Cover cover) {
		// A tap on the info icon while in delete mode leaves delete mode instead of posting the
		// description event.
		if (isInDeleteMode()) {
			disableDeleteMode();
		} else {
			EventBusProvider.getInstance().post(new CoverInfoEvent(cover.mDescription));
		}
	}

	private void initFileSizeIfNeededAsync(Cover cover) {
		// File size is computed only in delete mode, the only mode in which showItemAsDeletable
		// can make the size text visible.
		if (isInDeleteMode()) {
			initFileSizeAsync(cover);
		}
	}

	private void initFileSizeAsync(final Cover cover) {
		// A recycled item's holder may still reference a running task from the cover it showed
		// before, so that task is cancelled first.
		cancelFileSizeTaskIfNeeded();

		// The text view is captured now because by the time the task finishes, mHolder may point
		// to a different item.
		final TextView fileSizeText = mHolder.mFileSize;
		initFileSizeAsync(cover, fileSizeText);
	}

	private void cancelFileSizeTaskIfNeeded() {
		if (isFileSizeTaskRunning()) {
			mHolder.mFileSizeTask.cancel(true);
		}
	}

	private boolean isFileSizeTaskRunning() {
		return null != mHolder.mFileSizeTask && mHolder.mFileSizeTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void initFileSizeAsync(final Cover cover, final TextView fileSizeText) {
		// The text is cleared so the previous cover's size is not shown while the new one is
		// computed.
		mHolder.mFileSize.setText("");
		mHolder.mFileSizeTask = FileHelper.getEditionFileSizeTask(cover.mEditionId,
				new AutomatikInvokerTaskListener<Long>() {
					@Override
					public void onTaskFinished(Long fileSize) {
						cover.mFileSize = fileSize;
						// Integer division gives whole megabytes: for example, 5,767,168 bytes /
						// 1024 / 1024 = 5, and anything under 1 MB shows 0.
						String fileSizeInMB = mContext.getString(R.string.file_size, (fileSize / 1024 / 1024));
						fileSizeText.setText(fileSizeInMB);
					}
				});
		Utils.executeBackgroundTask(mHolder.mFileSizeTask);
	}

	public void addCovers(List<Cover> covers) {
		// Appends in place to the list the adapter holds, which is the same object the caller
		// passed in, then refreshes status and redraws.
		mCovers.addAll(covers);
		notifyDataSetChanged();
	}

	public void clearCovers() {
		mCovers.clear();
		notifyDataSetChanged();
	}

	/**
	 * One holder per inflated item view, kept in its tag; mFileSizeTask ties the latest size task
	 * to that item so a recycled item can cancel it.
	 */
	private class ViewHolder extends BaseViewHolder {

		private NetworkImageView mImageView;
		private TextView mTitle;
		private TextView mPublishedAt;
		private TextView mNewBadge;
		private IconView mDownloadedIcon;
		private IconView mDeleteIcon;
		private TextView mDownloadText;
		private IconView mCancelDownloadIcon;
		private ProgressBar mDownloadProgressBar;
		private IconView mInfoIcon;
		private TextView mFileSize;
		private AutomaticInvokerTask<Long> mFileSizeTask;
	}
}
