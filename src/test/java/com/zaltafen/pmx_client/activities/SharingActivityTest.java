/*
 * Drives the kiosk's right menu through KioskMenu and checks that each sharing button, the imprint
 * link, the help button and the logo start the expected intent. Every check pops the next started
 * activity from the Robolectric shadow of the activity that was clicked. So each click must be
 * read before the next click on the same activity, or the intents would be read out of order.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * K14: sharing the app, imprint, help and logo link from the right menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

    /**
     * Every sharing text must contain this store link; the sharer check below expects it
     * URL-encoded, where ':' becomes %3A and '/' becomes %2F.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.zaltafen.pmx_client";

    private KioskMenu mKiosk;

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, to stop the kiosk the test created.
        mKiosk.stop();
    }

    /**
     * Mail and share-to-all start a chooser, so the real action and text sit in the wrapped
     * EXTRA_INTENT; this asserts the chooser and returns what it wraps.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingImprintHelpAndLogoOpenTheirApps() throws Exception {
        mKiosk = new KioskMenu();
        // Called before the sharing screen opens, because the mail check below expects a chooser
        // to start.
        KioskMenu.installMailApp();
        SharingActivity sharing = mKiosk.open(R.id.right_menu_sharing_button, SharingActivity.class).get();

        sharing.findViewById(R.id.sharing_mail_button).performClick();
        Intent mail = chosen(shadowOf(sharing).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_URL));
        sharing.findViewById(R.id.sharing_all_button).performClick();
        Intent text = chosen(shadowOf(sharing).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_URL));
        sharing.findViewById(R.id.sharing_facebook_button).performClick();
        // This button starts a plain view intent rather than a chooser, so its data string is read
        // directly; the u parameter must hold the encoded store link.
        assertTrue(shadowOf(sharing).getNextStartedActivity().getDataString()
                .startsWith("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fplay.google.com"));

        ImprintActivity imprint = mKiosk.open(R.id.right_menu_imprint_button, ImprintActivity.class).get();
        // The first child of the links container must be the Imprint link; clicking it starts a
        // view of its page.
        TextView link = (TextView) ((ViewGroup) imprint.findViewById(R.id.imprint_links_container)).getChildAt(0);
        assertEquals("Imprint", link.getText().toString());
        link.performClick();
        assertEquals("https://www.example.com/imprint", shadowOf(imprint).getNextStartedActivity().getDataString());

        // Help and logo sit on the kiosk's own menu, so their intents are read from the kiosk
        // activity's shadow, not from the imprint screen's.
        mKiosk.mActivity.findViewById(R.id.right_menu_help_button).performClick();
        assertEquals(HelpKioskActivity.class.getName(),
                shadowOf(mKiosk.mActivity).getNextStartedActivity().getComponent().getClassName());
        // The logo opens whatever URL this branding value holds when it is clicked, so the value
        // is set just before the click.
        Branding.setString("shop_logo_url", "https://shop.example.com/");
        mKiosk.mActivity.findViewById(R.id.right_menu_logo).performClick();
        assertEquals("https://shop.example.com/", shadowOf(mKiosk.mActivity).getNextStartedActivity().getDataString());
    }
}
