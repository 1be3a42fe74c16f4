/*
 * Fills a list from CategoryChooserAdapter and hands the tapped Category back to the starting
 * activity through setResult, then closes. The layout goes into the base dialog's content frame,
 * so setDialogContentView must come after super.onCreate has set up the shared header.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.adapters.CategoryChooserAdapter;
import com.zaltafen.pmx_client.models.profile.Category;

/**
 * First-start dialog listing the categories; the chosen one goes back to the caller as
 * category_id and category_name.
 */
public class CategoryChooserActivity extends BaseDialogActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.category_chooser_activity_layout);
        ListView list = (ListView) findViewById(R.id.category_chooser_list);
        list.setAdapter(new CategoryChooserAdapter(this));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds only while CategoryChooserAdapter returns Category objects from getItem.
        Category category = (Category) parent.getItemAtPosition(position);
        Intent result = new Intent();
        result.putExtra("category_id", category.getId());
        result.putExtra("category_name", category.mName);
        // Leaving through the close button or back skips setResult, so the caller gets
        // RESULT_CANCELED and no extras.
        setResult(RESULT_OK, result);
        finish();
    }
}
