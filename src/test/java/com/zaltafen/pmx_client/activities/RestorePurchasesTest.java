/*
 * Robolectric tests that drive the kiosk's restore-purchases action and check what the test server
 * receives. The restore helper clears the recorded requests and the last toast, clicks the
 * right-menu restore button and confirms the dialog. It then waits until a POST to /restore/google
 * has been recorded and a toast has appeared. One test restores before and after edition_3 is
 * marked bought in the billing stub; the other destroys the kiosk and restores from a newly built
 * MainActivity.
 */
package com.zaltafen.pmx_client.activities;

import android.content.DialogInterface;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * K12: restore purchases from the right menu sends what the store owns; edition 3 costs 2.99.
 */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesTest {

    /**
     * Assigned at the start of each test and stopped in tearDown.
     */
    private KioskMenu mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    private void restore(MainActivity kiosk) throws Exception {
        final List<String> requests = mKiosk.mServer.requests;
        // Cleared so the wait below matches only the request sent by this restore.
        requests.clear();
        // Reset so that a toast left over from an earlier restore cannot end the wait early.
        ShadowToast.reset();
        kiosk.findViewById(R.id.right_menu_restore_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> requests.contains("POST /restore/google") && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your purchases were restored.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreUnlocksOnlyWhatTheStoreOwns() throws Exception {
        mKiosk = new KioskMenu();
        restore(mKiosk.mActivity);
        // Nothing has been bought yet, so the body sent to the server must not name edition_3.
        assertFalse(mKiosk.mServer.lastBody.contains("edition_3"));
        assertFalse(mKiosk.ownsOnServer(3));

        // Marks edition_3 as owned in the billing stub, so the second restore has to send it.
        IInAppBillingService.Stub.markBought("edition_3", "inapp");
        restore(mKiosk.mActivity);
        assertTrue(mKiosk.mServer.lastBody.contains("edition_3"));
        assertTrue(mKiosk.ownsOnServer(3));
    }

    /** Closing the kiosk releases the store; the kiosk opened again in the same process binds it anew. */
    @Test
    public void theFirstRestoreAfterTheKioskWasOpenedAgainReachesTheServer() throws Exception {
        mKiosk = new KioskMenu();
        // Runs the first activity down through pause, stop and destroy before a second one is
        // built in the same process.
        mKiosk.mController.pause().stop().destroy();

        MainActivity kiosk = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the right menu on the new activity before restore clicks its restore button.
        kiosk.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
        restore(kiosk);
    }
}
