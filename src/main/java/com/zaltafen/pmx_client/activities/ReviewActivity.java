package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

/**
 * Asks for a rating: rating in the store and feedback by mail both mark the app reviewed, so the
 * dialog does not come back; "later" leaves it to the next review interval.
 */
public class ReviewActivity extends BaseDialogActivity {

    /**
     * Values stored by setAppReviewed. They tell a store rating and a feedback mail apart.
     */
    public static final int REVIEW_VALUE_RATED = 1;
    public static final int REVIEW_VALUE_FEEDBACK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogContentView(R.layout.review_activity_layout);
    }

    public void onClickRate(View view) {
        // Stored before the store is launched, so the choice is kept whatever the launch does.
        PreferencesHelper.setAppReviewed(REVIEW_VALUE_RATED);
        ActivityLauncher.tryLaunchMarketAppForRating(this);
        FlurryHelper.logEvent("review_rate");
        finish();
    }

    public void onClickFeedback(View view) {
        PreferencesHelper.setAppReviewed(REVIEW_VALUE_FEEDBACK);
        ActivityLauncher.sendRateEmail(this);
        FlurryHelper.logEvent("review_feedback");
        finish();
    }

    /**
     * Nothing is stored, so the review prompt can come back.
     */
    public void onClickLater(View view) {
        finish();
    }
}
