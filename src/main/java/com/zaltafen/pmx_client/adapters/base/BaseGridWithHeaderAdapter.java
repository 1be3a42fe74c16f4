/*
 * Feeds a grid whose items scroll beneath a header container. getView lets the subclass build the
 * item view, then fetches its item container through a fresh holder. On the first call it adds a
 * full-size background overlay image to the header's parent. It then pads items in the first row
 * by the header height so they start below the header. When the grid is a GridViewWithHeader and a
 * header exists, the adapter takes its scroll events, passes them on to an optional callback, and
 * moves the header and overlay. A one-shot layout listener refreshes the grid once the header has
 * been measured. removeHeaderContainer turns all header handling off.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.views.GridViewWithHeader;

import java.util.List;

public abstract class BaseGridWithHeaderAdapter <Item> extends BaseDeletableImageAdapter<Item> implements
		GridViewWithHeader.ScrollCallback {
	
	// Fields ::::::::::::::::::::::::::::::::::
	
	private GridViewWithHeader.ScrollCallback mScrollCallback;
	/**
	 * Null when there is no header, either because none was passed or because
	 * removeHeaderContainer cleared it; every header-dependent step checks this first.
	 */
	private RelativeLayout mHeaderContainer;
	/**
	 * Created lazily on the first getView and added to the header's parent; reset to null when the
	 * header is removed.
	 */
	private ImageView mBackgroundOverlay;
	private GridView mGridView;
	/**
	 * Replaced on every getView call; applyFirstRowPadding reads it, so initBaseViewHolder must
	 * run first.
	 */
	private BaseViewHolder mHolder;
	/**
	 * Extra top padding added to every item, whether or not it is in the first row.
	 */
	private int mTopOffset;
	private int mGridItemContainerResId;
	
	// Public constructors :::::::::::::::::::::::::
	
	public BaseGridWithHeaderAdapter(GridView gridView, RelativeLayout headerContainer, int gridItemContainerResId,
			List<Item> items) {
		super(gridView, items);
		mGridView = gridView;
		mGridItemContainerResId = gridItemContainerResId;
		// mGridView must already be assigned here, because setHeaderContainer registers the scroll
		// callback and a layout listener on it.
		setHeaderContainer(headerContainer);
	}
	
	// Public methods :::::::::::::::::::::::::
	
	public void setHeaderContainer(RelativeLayout headerContainer) {
		mHeaderContainer = headerContainer;
		
		// Each call adds another one-shot layout listener.
		initScrollCallback();
		setViewTreeObserver();
	}
	
	public void setScrollCallback(GridViewWithHeader.ScrollCallback scrollCallback) {
		mScrollCallback = scrollCallback;
	}
	
	public void setTopOffset(int topOffset) {
		mTopOffset = topOffset;
	}
	
	/**
	 * Called once per getView; the returned holder gets its mGridItemContainer overwritten.
	 */
	public abstract BaseViewHolder getViewHolder();
	
	/**
	 * The returned view must contain a RelativeLayout with the container id passed to the
	 * constructor.
	 */
	public abstract View getView(int position, View convertView);
	
	/**
	 * Returns the color id applied to the background overlay shown behind the header container.
	 * 
	 * @return an Int with the id of the color to be applied
	 */
	public abstract int getBackgroundOverlayColorId();
	
	/**
	 * True makes the header move at half the scroll distance.
	 */
	public abstract boolean isParallaxScroll();
	
	// Private methods ::::::::::::::::::::::::
	
	private void initScrollCallback() {
		// A plain GridView reports no scroll changes, so the header does not move with it.
		if (mGridView instanceof GridViewWithHeader && mHeaderContainer != null) {
			((GridViewWithHeader) mGridView).setScrollCallback(this);
		}
	}
	
	/**
	 * Refreshes the adapter once, after the first global layout of the {@link GridViewWithHeader}, so the header
	 * container height is known.
	 */
	private void setViewTreeObserver() {
		ViewTreeObserver observer = mGridView.getViewTreeObserver();
		if (observer != null) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				// removeGlobalOnLayoutListener is the deprecated name of the removal call.
				// Removing the listener first limits it to one refresh, since the refresh itself
				// causes further layout passes.
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Remove observer
					mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Apply changes
					notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Order matters: the view must exist before the holder can find its container, and the
		// container must exist before padding is applied.
		View view = getView(position, convertView);
		
		initBaseViewHolder(view);
		initBackgroundOverLayIfNeeded();
		applyFirstRowPadding(position);
		
		return view;
	}
	
	private void initBaseViewHolder(View convertView) {
		mHolder = getViewHolder();
		// The cast requires the container view to be a RelativeLayout.
		mHolder.mGridItemContainer = (RelativeLayout) convertView.findViewById(mGridItemContainerResId);
	}
	
	private void initBackgroundOverLayIfNeeded() {
		if (mBackgroundOverlay == null && mHeaderContainer != null) {
			initBackgroundOverLay();
		}
	}
	
	private void initBackgroundOverLay() {
		// The header's parent must be a RelativeLayout; the overlay is appended to it as a new
		// child that fills it.
		RelativeLayout headerContainerParent = (RelativeLayout) mHeaderContainer.getParent();
		
		mBackgroundOverlay = new ImageView(mContext);
		mBackgroundOverlay.setBackgroundColor(mContext.getResources().getColor(getBackgroundOverlayColorId()));
		mBackgroundOverlay.setImageResource(R.drawable.kiosk_background);
		mBackgroundOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		headerContainerParent.addView(mBackgroundOverlay, params);
	}
	
	private void applyFirstRowPadding(int position) {
		// Example with 3 columns, a header of 200 px and a top offset of 10: positions 0 to 2 get
		// 210 px of padding and position 3 gets 10 px. Without a header, isFirstRow is false, so
		// getHeight is never called on null.
		int heightOffsetIfNeeded = isFirstRow(position) ? mHeaderContainer.getHeight() : 0;
		// Padding is set on every call, which also resets recycled views that were previously
		// first-row items.
		mHolder.mGridItemContainer.setPadding(0, mTopOffset + heightOffsetIfNeeded, 0, 0);
	}
	
	private boolean isFirstRow(int position) {
		return position < mGridView.getNumColumns() && mHeaderContainer != null;
	}
	
	@Override
	public void onScrollChanged(int scrollY) {
		// The outside callback is told before the header moves.
		invokeOnScrollChanged(scrollY);
		applyTranslationYToViewsIfNeeded(scrollY);
	}
	
	private void invokeOnScrollChanged(int scrollY) {
		if (mScrollCallback != null) {
			mScrollCallback.onScrollChanged(scrollY);
		}
	}
	
	private void applyTranslationYToViewsIfNeeded(int scrollY) {
		if (mHeaderContainer != null) {
			applyTranslationYToViews(scrollY);
		}
	}
	
	/**
	 * Example with a 300 px header in parallax mode: a scrollY of -100 is not hidden, so the
	 * header moves by -100/2 = -50 and the overlay moves by -100+300 = 200. A scrollY of -300 is
	 * hidden, so the header moves by -300 and the overlay keeps its last offset. The division
	 * truncates toward zero.
	 */
	private void applyTranslationYToViews(int scrollY) {
		final int headerHeight = mHeaderContainer.getHeight();
		final boolean isHeaderContainerHidden = isHeaderContainerHidden(scrollY);
		final int scrollFactor = isParallaxScroll() ? 2 : 1;
		
		mHeaderContainer.setTranslationY(isHeaderContainerHidden ? -headerHeight : scrollY / scrollFactor);
		
		if (mBackgroundOverlay != null && !isHeaderContainerHidden) {
			mBackgroundOverlay.setTranslationY(scrollY + headerHeight);
		}
		
	}
	
	private boolean isHeaderContainerHidden(int scrollY) {
		// Scrolling down gives a negative scrollY, so the header counts as hidden once the scroll
		// distance reaches its height.
		return -scrollY >= mHeaderContainer.getHeight();
	}
	
	public void removeHeaderContainer() {
		// Requires a header to be present, because mHeaderContainer is used without a null check.
		// The overlay is only made GONE and stays in the parent; the refresh re-pads the first row
		// without the header height.
		hideBackgroundOverlay();
		mHeaderContainer.setVisibility(View.GONE);
		mHeaderContainer = null;
		mBackgroundOverlay = null;
		notifyDataSetChanged();
	}
	
	private void hideBackgroundOverlay() {
		if (mBackgroundOverlay != null) {
			mBackgroundOverlay.setVisibility(View.GONE);
		}
	}
	
	// Inner classes ::::::::::::::::::::::::::
	
	/**
	 * Class representing a ViewHolder for grid adapters having a header.
	 * 
	 */
	public abstract class BaseViewHolder {
		/**
		 * Looked up in each item view; this is the view that receives the first-row padding.
		 */
		public RelativeLayout mGridItemContainer;
	}
	
}
