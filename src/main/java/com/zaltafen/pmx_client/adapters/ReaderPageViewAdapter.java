/*
 * Feeds a fragment pager with the pages of one edition. The constructor and refreshEdition turn
 * the edition's pages into PageInfo entries, each holding a tag, a fragment class and arguments.
 * In portrait each page gets its own entry; in landscape the first page stands alone, followed by
 * pairs. Preview editions get a payment entry appended at the end. getItem builds a PageFragment
 * or a ReaderPaymentFragment from each entry, and setPrimaryItem records the current fragment so
 * getCurrentFragment can return it by type.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FragmentNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReaderPageViewAdapter extends FixedFragmentStatePagerAdapter {

	private static final String LOG_TAG = ReaderPageViewAdapter.class.getSimpleName();
	private final List<PageInfo> mPageInfos;
	private final Context mContext;

	private Fragment mCurrentFragment;

	private OnInteractionChangedListener mOnInteractionChangedListener;

	/**
	 * Both flags are copied from the edition whenever the entries are rebuilt, and
	 * mIsTextModeEnabled is written into each page's arguments.
	 */
	private boolean mIsPreview;
	private boolean mIsTextModeEnabled;

	public final class PageInfo {
		private final Class<?> mClss;
		private final Bundle mArgs;
		private final String mTag;

		PageInfo(String tag, Class<?> clss, Bundle args) {
			mTag = tag;
			mClss = clss;
			mArgs = args;
		}

		public String toString() {
			StringBuilder string = new StringBuilder();
			string.append(mArgs.get("prime_path")).append(mArgs.get("second_path"));
			return string.toString();
		}
	}

	public ReaderPageViewAdapter(FragmentManager fragmentManager, Context context, Edition edition) {
		super(fragmentManager);

		mContext = context;
		mPageInfos = new ArrayList<PageInfo>();

		// With a null edition the list stays empty, so getCount is 0.
		if (null != edition) {
			mIsPreview = edition.mIsPreview;
			mIsTextModeEnabled = edition.mIsTextModeEnabled;
			tryCreatePageInfos(edition);
		}
	}

	private void tryCreatePageInfos(Edition edition) {
		try {
			createPageInfos(edition);
		} catch (EditionNotFoundException e) {
			// On this failure any entries already added stay in the list, and the payment page is
			// not added.
			Log.e(LOG_TAG, ":: tryCreatePageInfos ::" + e, e);
			Toaster.toastShort(R.string.toast_error_page_not_loaded);
		}
	}

	private void createPageInfos(Edition edition) throws EditionNotFoundException {
		List<Page> pages = edition.getPages();
		handleCreatePageInfos(pages);
		handlePaymentPage(edition.mId);
	}

	private void handleCreatePageInfos(List<Page> pages) throws EditionNotFoundException {
		// Orientation is sampled when the list is built, so the grouping stays as built until the
		// entries are rebuilt.
		if (Utils.isDeviceInLandscape()) {
			createPageInfosForLandscape(pages);
		} else {
			createPageInfosForPortrait(pages);
		}
	}

	private void createPageInfosForLandscape(List<Page> pages) throws EditionNotFoundException {
		for (int i = 0; i < pages.size(); i += 2) {
			Page primePage = pages.get(i);
			// The lone first page goes into the second slot with a null prime path, while a lone
			// last page uses the prime slot.
			if (i == 0) {
				// The first page is shown alone; continue pairing from index 1.
				addPageInfo(null, primePage.getImagePath(), 0, primePage.mId);
				// Setting i to -1 makes the loop's i += 2 continue at 1, so pages pair as (1,2),
				// (3,4) and so on. With 4 pages, for example, the entries are 0 alone, then 1+2,
				// then 3 alone through the last-page branch.
				i = -1;
			} else if (i == pages.size() - 1) {
				addPageInfo(primePage.getImagePath(), null, primePage.mId, 0);
			} else {
				Page secondPage = pages.get(i + 1);
				addPageInfo(primePage.getImagePath(), secondPage.getImagePath(), primePage.mId,
						secondPage.mId);
			}
		}
	}

	private void addPageInfo(String imagePrime, String imageSecond, long primePageId, long secondPageId) {
		Bundle arguments = new Bundle();

		// The tag is whichever path is present: the prime path, or the second path for the lone
		// first landscape page.
		String id = (null == imagePrime) ? imageSecond : imagePrime;

		arguments.putString("prime_path", imagePrime);
		arguments.putString("second_path", imageSecond);
		arguments.putLong("prime_page_id", primePageId);
		// An absent page is stored with id 0.
		arguments.putLong("second_page_id", secondPageId);
		arguments.putBoolean("is_text_mode_enabled", mIsTextModeEnabled);

		mPageInfos.add(new PageInfo(id, PageFragment.class, arguments));
	}

	private void createPageInfosForPortrait(List<Page> pages) throws EditionNotFoundException {
		for (Page page : pages) {
			addPageInfo(page.getImagePath(), null, page.mId, 0);
		}
	}

	private void handlePaymentPage(long editionId) {
		if (mIsPreview) {
			tryAddPaymentPage(editionId);
		}
	}

	private void tryAddPaymentPage(long editionId) {
		try {
			addPaymentPage(editionId);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryAddPaymentPage ::", e);
		}
	}

	private void addPaymentPage(long editionId) throws CoverNotFoundException {
		// A missing cover throws CoverNotFoundException, which tryAddPaymentPage logs, leaving the
		// edition without a payment page.
		Cover cover = DatabaseHelper.getCover(editionId);

		Bundle arguments = ReaderPaymentFragment.createArgsForCover(cover);

		// This tag is what isPaymentPage matches later to pick the payment fragment type.
		PageInfo pageInfo = new PageInfo(ReaderPaymentFragment.LOG_TAG, ReaderPaymentFragment.class, arguments);
		mPageInfos.add(pageInfo);
	}

	@Override
	public Fragment getItem(int pos) {
		// When there are no entries, an error page with no arguments stands in.
		return mPageInfos.isEmpty() ? createErrorPage() : handleCreatePage(pos);
	}

	private Fragment createErrorPage() {
		return PageFragment.instantiate(mContext, PageFragment.class.getName(), null);
	}

	private Fragment handleCreatePage(int pos) {
		PageInfo pageInfo = mPageInfos.get(pos);

		return isPaymentPage(pageInfo) ? createPaymentPage(pageInfo) : createReaderPage(pageInfo);
	}

	private boolean isPaymentPage(PageInfo pageInfo) {
		return pageInfo.mTag.equals(ReaderPaymentFragment.LOG_TAG);
	}

	private Fragment createPaymentPage(PageInfo pageInfo) {
		return ReaderPaymentFragment.instantiate(mContext,
				pageInfo.mClss.getName(), pageInfo.mArgs);
	}

	private Fragment createReaderPage(PageInfo pageInfo) {
		PageFragment fragment = (PageFragment) PageFragment.instantiate(mContext, pageInfo.mClss.getName(),
				pageInfo.mArgs);

		// The listener is set when each fragment is created, so fragments created before
		// setOnInteractionChangedListener keep the value current at their creation.
		fragment.setOnInteractionChangedListener(mOnInteractionChangedListener);

		return fragment;
	}

	@Override
	public int getCount() {
		return mPageInfos.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Page fragments get clearFragment before the state adapter removes them.
		if (object instanceof PageFragment) {
			((PageFragment) object).clearFragment();
		}

		super.destroyItem(container, position, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this for the item it treats as current, and remembering it lets
		// getCurrentFragment answer without a lookup.
		mCurrentFragment = (Fragment) object;
		super.setPrimaryItem(container, position, object);
	}

	/**
	 * Get the current fragment if it is of the given type.
	 * 
	 * @param fragmentType
	 *            fragment type e.g. {@link ReaderPaymentFragment}
	 */
	@SuppressWarnings("unchecked")
	public <Type extends Fragment> Type getCurrentFragment(Class<Type> fragmentType) throws FragmentNotFoundException {
		Type currentFragment;

		// Only PageFragment and ReaderPaymentFragment are matched. Any other class, or a type that
		// differs from the current fragment, throws FragmentNotFoundException, as does a call made
		// before any item became primary.
		if (fragmentType.equals(PageFragment.class) && mCurrentFragment instanceof PageFragment) {
			currentFragment = (Type) mCurrentFragment;
		} else if (fragmentType.equals(ReaderPaymentFragment.class) && mCurrentFragment instanceof ReaderPaymentFragment) {
			currentFragment = (Type) mCurrentFragment;
		} else {
			throw new FragmentNotFoundException(fragmentType);
		}

		return currentFragment;
	}

	public void setOnInteractionChangedListener(OnInteractionChangedListener onInteractionChangedListener) {
		mOnInteractionChangedListener = onInteractionChangedListener;
	}

	public void refreshEdition(Edition edition) {
		mIsPreview = edition.mIsPreview;
		mIsTextModeEnabled = edition.mIsTextModeEnabled;
		// Entries are rebuilt from scratch, and notifyDataSetChanged makes the pager reload its
		// pages.
		mPageInfos.clear();
		tryCreatePageInfos(edition);
		notifyDataSetChanged();
	}
}
