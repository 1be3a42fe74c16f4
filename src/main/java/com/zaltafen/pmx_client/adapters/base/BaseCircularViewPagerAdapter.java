/*
 * Wraps a list of items as pager pages for circular scrolling. With more than one item, position 0
 * repeats the last item and position size+1 repeats the first, so the real items sit at positions
 * 1 to size. Subclasses turn each item into a fragment, and setItems swaps the list and refreshes
 * the pager.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public abstract class BaseCircularViewPagerAdapter <Item> extends FixedFragmentStatePagerAdapter {
	
	// Fields :::::::::::::::::::::::::::::::::::
	
	private List<Item> mItems;
	
	// Constructors :::::::::::::::::::::::::::::
	
	public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<Item> items) {
		super(fragmentManager);
		mItems = items;
	}
	
	// Public methods ::::::::::::::::::::::::::::
	
	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		// Example with [A, B, C]: position 0 gives C, positions 1 to 3 give A to C, and position 4
		// gives A. With a single item, getCount is 1 and position 0 takes the last item, which is
		// that same item.
		int countWithoutFakePages = mItems.size();
		if (position == 0) {
			return getFragmentForItem(mItems.get(countWithoutFakePages - 1));
		} else if (position == countWithoutFakePages + 1) {
			return getFragmentForItem(mItems.get(0));
		}
		return getFragmentForItem(mItems.get(position - 1));
	}
	
	@Override
	public int getCount() {
		int countWithoutFakePages = mItems.size();
		// With more than one item, a fake page is added at each end to allow circular scrolling
		return countWithoutFakePages > 1 ? countWithoutFakePages + 2 : countWithoutFakePages;
	}
	
	/**
	 * Real item count, without the two wrapping pages that getCount adds.
	 */
	public int getCountWithoutFakePages() {
		return mItems.size();
	}
	
	/**
	 * The adapter keeps the given list itself and does not take a copy.
	 */
	public void setItems(List<Item> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	public List<Item> getItems() {
		return mItems;
	}
	
	// Protected methods :::::::::::::::::::::::::
	
	protected abstract Fragment getFragmentForItem(Item item);
}
