/*
 * Supplies the promotion header's circular pager with pages. The list of elements goes to
 * BaseCircularViewPagerAdapter, and this class only turns one element into its fragment when the
 * base adapter asks for it.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseCircularViewPagerAdapter;
import com.zaltafen.pmx_client.fragments.PromotionFragment;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

/**
 * Circular pager of the promotion header, one PromotionFragment per element.
 */
public class PromotionViewPagerAdapter extends BaseCircularViewPagerAdapter<PromotionElement> {

    /**
     * The context argument is accepted but not passed on; only the fragment manager and the
     * elements reach the base adapter.
     */
    public PromotionViewPagerAdapter(Context context, FragmentManager fragmentManager, List<PromotionElement> promotionElements) {
        super(fragmentManager, promotionElements);
    }

    @Override
    protected Fragment getFragmentForItem(PromotionElement promotionElement) {
        // Each call builds a new fragment from the element through PromotionFragment's factory, so
        // no fragment is reused between elements.
        return PromotionFragment.instantiateWithElement(promotionElement);
    }
}
