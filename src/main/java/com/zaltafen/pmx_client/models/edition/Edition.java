/*
 * Model of an edition, parsed from JSON by Gson and stored by ORMLite: its pages, the current
 * reading position and whether that position is the payment page instead of a real page. The
 * position lives either in mCurrentPage or in mIsCurPagePayment, and each setter clears the other,
 * so the setters leave at most one of them set. Page lookups go through getPages, which copies the
 * foreign collection into a list. If reading the collection fails, getPages shows a toast and
 * returns an empty list. Different methods match pages by mIndex, mId or mPosition, so these three
 * fields are not interchangeable.
 */
package com.zaltafen.pmx_client.models.edition;

import android.database.CursorIndexOutOfBoundsException;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Edition.DB_TABLE_NAME)
public class Edition {

	public static final boolean IS_TEXT_MODE_ENABLED_DEFAULT = true;
	public static final String LOG_TAG = Edition.class.getSimpleName();

	public static final int PAYMENT_PAGE_ID = Integer.MAX_VALUE;

	public static final String DB_TABLE_NAME = "editions";
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_NUMBER_OF_PAGES = "number_of_pages";
	public static final String DB_COLUMN_NAME = "name";
	public static final String DB_COLUMN_PAGES_ID = "pages_id";
	public static final String DB_COLUMN_CURRENT_PAGE_ID = "current_page_id";
	public static final String DB_COLUMN_IS_CUR_PAGE_PAYMENT = "is_cur_page_payment";
	public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
	public static final String DB_COLUMN_IS_TEXT_MODE_ENABLED = "is_text_mode_enabled";

	@SerializedName(value = "edition_id")
	@DatabaseField(columnName = DB_COLUMN_ID, id = true)
	public long mId;

	@DatabaseField(columnName = DB_COLUMN_IS_TEXT_MODE_ENABLED)
	@SerializedName(value = "text_mode_enabled")
	public boolean mIsTextModeEnabled = IS_TEXT_MODE_ENABLED_DEFAULT;

	@DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
	@SerializedName(value = "preview")
	public boolean mIsPreview;

	@DatabaseField(columnName = DB_COLUMN_NUMBER_OF_PAGES)
	@SerializedName(value = "number_of_pages")
	public int mNumberOfPages;

	@DatabaseField(columnName = DB_COLUMN_NAME)
	@SerializedName(value = "name")
	public String mName;

	/**
	 * Pages load in ascending position order, and getPages keeps that order.
	 */
	@ForeignCollectionField(columnName = DB_COLUMN_PAGES_ID, orderAscending = true, orderColumnName = "position")
	@SerializedName(value = "pages")
	private Collection<Page> mPages;

	@DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_ID, foreign = true, foreignAutoRefresh = true)
	private Page mCurrentPage;

	/**
	 * Stored in the database so that a position on the payment page survives a reload even though
	 * mCurrentPage is then null.
	 */
	@DatabaseField(columnName = DB_COLUMN_IS_CUR_PAGE_PAYMENT)
	private boolean mIsCurPagePayment;

	public Edition() { }

	public Edition(long editionId) {
		mId = editionId;
	}

	public List<Page> getPages() {
		List<Page> pageList;
		// Any exception while reading the pages, including a lazy collection failure, yields an
		// empty list and a toast, so callers never receive null.
		try {
			pageList = queryPagesFromDatabase();
		} catch (Exception e) {
			Toaster.toastLong(R.string.toast_error_database_pages);
			pageList = new ArrayList<Page>();
		}
		return pageList;
	}

	private List<Page> queryPagesFromDatabase() throws CursorIndexOutOfBoundsException {
		Collection<Page> pageCollection = mPages;
		// Returns a new list, so changes made by callers do not touch the stored collection.
		return Utils.isCollectionEmpty(pageCollection) ? new ArrayList<Page>() : new ArrayList<Page>(pageCollection);
	}

	public boolean isCurrentPageFirstPage() {
		// With no current page, or index 0, this counts as the first page.
		return mCurrentPage == null || mCurrentPage.mIndex == 0;
	}

	public boolean isCurrentPageLastPage() {
		// Example: with 5 pages the page whose mIndex is 4 is the last.
		return mCurrentPage != null && mCurrentPage.mIndex == mPages.size() - 1;
	}

	public void setCurrentPage(Page currentPage) {
		mCurrentPage = currentPage;
		mIsCurPagePayment = false;
	}

	/**
	 * Example: a preview edition with 3 pages and index 3 moves to the payment page; a non-preview
	 * edition keeps its current page unchanged.
	 */
	public void setCurrentPage(int currentPageIndex) {
		if (getPages().size() > currentPageIndex) {
			setCurrentPage(getPages().get(currentPageIndex));
		} else {
			setCurrentPageToPaymentIfNeeded();
		}
	}

	public void setCurrentPageToPaymentIfNeeded() {
		if (mIsPreview){
			setCurrentPageToPayment();
		}
	}

	public void setCurrentPageToPayment() {
		mIsCurPagePayment = true;
		mCurrentPage = null;
	}

	/**
	 * Matches on each page's mIndex field, not on its position in the list.
	 */
	public Page getPage(int pageIndex) throws PageNotFoundException {
		for (Page currentPage : getPages()) {
			if (currentPage.mIndex == pageIndex) {
				return currentPage;
			}
		}
		throw new PageNotFoundException(pageIndex);
	}

	public Page getCurrentPage() throws PageNotFoundException {
		if (mCurrentPage != null) {
			return mCurrentPage;
		} else {
			throw new PageNotFoundException();
		}
	}

	/**
	 * Returns the default while no real page is current, which includes the payment page.
	 */
	public int getCurrentPageIndex(int defaultPageIndex) {
		return mCurrentPage != null ? mCurrentPage.mIndex : defaultPageIndex;
	}

	public void setPages(List<Page> pageList) {
		mPages = pageList;
	}

	/**
	 * The edition's files are deleted first, then the current page is cleared and the edition is
	 * saved, so the stored row no longer points at a page.
	 */
	public void deleteResources() {
		String pathToEdition = FileHelper.getPathToEdition(mId);
		FileHelper.deleteFile(pathToEdition);
		deleteCurrentPage();
	}

	private void deleteCurrentPage() {
		mCurrentPage = null;
		DatabaseAdapter.getInstance().getEditionsDao().createOrUpdate(this);
	}

	public long getCurrentPageId() throws PageNotFoundException {
		if (mCurrentPage != null) {
			return mCurrentPage.mId;
		} else {
			throw new PageNotFoundException();
		}
	}

	/**
	 * Finds the current page by id and returns the id of the next page in list order. Example: ids
	 * 10, 11, 12 with 11 current give 12; with 12 current there is no next page and it throws. It
	 * also throws when no current page is set.
	 */
	public long getPageIdOfPageNextToCurrentPage() throws PageNotFoundException {
		long currentPageId = getCurrentPageId();
		List<Page> pageList = getPages();
		int pageCount = pageList.size();
		for (int index = 0; index < pageCount; index++) {
			Page currentPage = pageList.get(index);
			if (currentPage.mId == currentPageId && pageCount > index + 1) {
				Page nextPage = pageList.get(index + 1);
				return nextPage.mId;
			}
		}
		throw new PageNotFoundException("Next page to current page not found. Current pageId = " + currentPageId);
	}

	public boolean isCurrentPageSet() {
		// The payment page counts as a set position even though mCurrentPage is null.
		return mCurrentPage != null || mIsCurPagePayment;
	}

	public boolean isCurPagePayment() {
		return mIsCurPagePayment;
	}

	public int getPagesCount() {
		return getPages().size();
	}

	public List<Widget> getDownloadableWidgets() {
		List<Widget> widgetList = new ArrayList<Widget>();
		for (Page currentPage : getPages()) {
			List<Widget> currentWidgetList = currentPage.getWidgets();
			for (Widget currentWidget : currentWidgetList) {
				if (currentWidget.isDownloadableWidget()) {
					widgetList.add(currentWidget);
				}
			}
		}
		return widgetList;
	}

	/**
	 * The count runs on a background task, and the result goes to taskListener.
	 */
	public void getDownloadableFilesCountAsync(AutomatikInvokerTaskListener<Integer> taskListener) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(taskListener) {

			@Override
			protected Integer doInBackground() throws Exception {
				return getDownloadableFilesCount();
			}
		});
	}

	/**
	 * One file per page plus one per downloadable widget; for example, 10 pages with 4
	 * downloadable widgets give 14.
	 */
	public int getDownloadableFilesCount() {
		return getPages().size() + getDownloadableWidgets().size();
	}

	public String getFilePath() {
		return FileHelper.getPathToEdition(mId);
	}

	/**
	 * Example: if the page at position 5 has index 2, the result is 2; if no page has position 9,
	 * the position 9 itself is returned.
	 */
	public int getPageIndexByPagePosition(int pagePosition) {
		int index = pagePosition;
		for (Page currentPage : getPages()) {
			if (currentPage.mPosition == pagePosition) {
				index = currentPage.mIndex;
				break;
			}
		}
		return index;
	}

}
