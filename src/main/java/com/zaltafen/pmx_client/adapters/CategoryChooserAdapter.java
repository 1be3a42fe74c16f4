/*
 * Supplies a list view with one row per category, each row showing only the category's name. The
 * list is read from DatabaseHelper once, in the constructor, and nothing here reloads it later.
 * getView reuses a recycled row when one is offered and takes its ViewHolder from the row's tag.
 * It then binds the text through the shared mHolder field, so the holder lookup must come before
 * binding.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryChooserAdapter extends BaseAdapter {

	/**
	 * Holder of the row being bound at this moment; each getView call reassigns it before
	 * setUpListItemLayout reads it.
	 */
	private ViewHolder mHolder;

	private List<Category> mCategories = new ArrayList<Category>();
	private LayoutInflater mInflater;

	public CategoryChooserAdapter(Context context) {
		super();
		mCategories = DatabaseHelper.getCategoriesWithoutCategoryFiltered();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Category getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the category's own database id, not its position in the list.
		return mCategories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = getViewAndInitHolder(convertView);

		setUpListItemLayout(position);

		return v;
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
		View view = mInflater.inflate(R.layout.category_chooser_list_item, null);

		mHolder = new ViewHolder();
		mHolder.mCategory = (TextView) view.findViewById(R.id.category_title);
		view.setTag(mHolder);

		return view;
	}

	private void setUpListItemLayout(int position) {
		mHolder.mCategory.setText(mCategories.get(position).mName);
	}

	class ViewHolder {
		public TextView mCategory;
	}
}
