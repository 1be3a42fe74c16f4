/*
 * Turns special interests into toolbar rows under the sharing icon, with each interest's title as
 * the only text. With no thumbnail or subtitle override, the rows show no image and an empty
 * subtitle.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.List;

/**
 * Toolbar tab of the sharing icon: the sharing buttons above a list of special-interest links.
 */
public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {

    public ToolbarSpecialInterestsAdapter(List<SpecialInterest> specialInterests) {
        super(specialInterests);
    }

    @Override
    protected String getItemTitle(Context context, SpecialInterest specialInterest) {
        // Shown as stored; this row has no page number, unlike the other tabs.
        return specialInterest.mTitle;
    }

    @Override
    public int getTitle() {
        return R.string.toolbar_title_sharing;
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SHARING;
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_share;
    }
}
