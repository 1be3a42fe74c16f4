/*
 * Robolectric tests for the app-review prompt and the review screen. resumeKiosk moves the stored
 * last-ask time into the past, then pauses and resumes the kiosk. It returns the next activity
 * started, or null if none was started. The first test checks that there is no prompt one minute
 * before the review interval ends and a ReviewActivity one minute after it. The second test
 * presses the later, feedback and rate buttons in turn and checks the intents started and the
 * stored review value.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * K14: the review dialog, by the kiosk after the review interval or from the right menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    private KioskMenu mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    /**
     * For example, interval - 60000 stores an ask time one minute short of the interval, so this
     * resume should start nothing.
     */
    private Intent resumeKiosk(long lastAskedMillisAgo) {
        PreferencesHelper.setLastReviewAskTime(System.currentTimeMillis() - lastAskedMillisAgo);
        // Pausing first makes the resume a real lifecycle step, which is when the kiosk checks the
        // ask time.
        mKiosk.mController.pause().resume();
        return shadowOf(mKiosk.mActivity).getNextStartedActivity();
    }

    @Test
    public void theKioskAsksForAReviewOnlyOnceTheIntervalHasPassed() throws Exception {
        mKiosk = new KioskMenu();
        long interval = Utils.getReviewIntervalInMilliSec();
        // A fresh kiosk stores an ask time in the future, so no prompt can appear right after it
        // starts.
        assertTrue(PreferencesHelper.getLastReviewAskTime() > System.currentTimeMillis());

        assertNull(resumeKiosk(interval - 60000));
        Intent review = resumeKiosk(interval + 60000);
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // Showing the prompt resets the stored ask time to the present, so the time that has
        // passed since it is under one minute.
        assertTrue(System.currentTimeMillis() - PreferencesHelper.getLastReviewAskTime() < 60000);
    }

    @Test
    public void laterFeedbackAndRate() throws Exception {
        mKiosk = new KioskMenu();
        // Called before the feedback button is pressed below.
        KioskMenu.installMailApp();
        ReviewActivity review = mKiosk.open(R.id.right_menu_review_button, ReviewActivity.class).get();
        review.findViewById(R.id.review_later_button).performClick();
        assertTrue(review.isFinishing());
        // Later closes the screen without marking the app as reviewed.
        assertFalse(PreferencesHelper.isAppReviewed());

        review = mKiosk.open(R.id.right_menu_review_button, ReviewActivity.class).get();
        review.findViewById(R.id.review_feedback_button).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, and the scheme-specific part
        // of its data is the feedback address.
        Intent mail = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@localhost", mail.getData().getSchemeSpecificPart());
        assertEquals(ReviewActivity.REVIEW_VALUE_FEEDBACK, PreferencesHelper.getAppReviewValue());

        review = mKiosk.open(R.id.right_menu_review_button, ReviewActivity.class).get();
        review.findViewById(R.id.review_rate_button).performClick();
        // Rate opens the store's details page for the app's own package id and records the rated
        // value.
        assertEquals("market://details?id=com.zaltafen.pmx_client", shadowOf(review).getNextStartedActivity().getDataString());
        assertEquals(ReviewActivity.REVIEW_VALUE_RATED, PreferencesHelper.getAppReviewValue());
        assertTrue(review.isFinishing());
    }
}
