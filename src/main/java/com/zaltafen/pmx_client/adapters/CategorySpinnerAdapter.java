/*
 * Spinner adapter for categories that uses two layouts: a header layout for the closed spinner and
 * a list-item layout for each open drop-down row, both showing the category name.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.List;

public class CategorySpinnerAdapter extends ArrayAdapter<Category> {

	private LayoutInflater mInflater;
	/**
	 * This is the same list handed to the superclass, so a position indexes both alike.
	 */
	private List<Category> mCategories;

	public CategorySpinnerAdapter(Context context, List<Category> categories) {
		super(context, R.layout.category_spinner_header_item, categories);
		mInflater = LayoutInflater.from(context);
		mCategories = categories;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is not used, so drop-down rows
		// are never recycled.
		View view = mInflater.inflate(R.layout.category_spinner_list_item, parent, false);
		TextView label = (TextView) view.findViewById(R.id.category_spinner_label);
		label.setText(mCategories.get(position).mName);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.category_spinner_header_item, parent, false);
		TextView label = (TextView) view.findViewById(R.id.category_spinner_label);
		label.setText(mCategories.get(position).mName);
		return view;
	}
}
