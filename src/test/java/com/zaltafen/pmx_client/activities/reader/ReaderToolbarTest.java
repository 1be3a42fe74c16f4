/*
 * Each test opens edition 1 through KioskReader and slides the reader's toolbar open in setUp. It
 * then drives the toolbar's list modes: bookmarks, pages, images, search and sharing. One ListView
 * serves every mode, so a toolbar button changes what the list holds, and clickItem clicks
 * whatever mode is showing. Outcomes are read from the pager position, the bookmarks in the
 * database, the activities the reader starts and the toasts. One test goes back to the kiosk to
 * check that a bookmark deleted in the reader also leaves the kiosk's bookmarks grid.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * R3 bookmarks, R4 toolbar and R5 sharing through the reader's sliding toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolbarTest {

    private KioskReader mKiosk;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this state: the reader open on edition 1, its list found and the
        // toolbar slid open.
        mKiosk = new KioskReader().open(1);
        mList = (ListView) mKiosk.mReader.findViewById(R.id.reader_toolbar_list);
        mKiosk.click(R.id.slider_grip_button);
    }

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    /**
     * Reports a row click as the list itself would, with the visible child, its position and its
     * adapter id, then waits a second for the jump or start to happen.
     */
    private void clickItem(int position) throws Exception {
        mList.performItemClick(mList.getChildAt(position), position, mList.getAdapter().getItemId(position));
        KioskReader.idle(1000);
    }

    @Test
    public void aBookmarkIsToggledListedJumpedToAndDeleted() throws Exception {
        View star = mKiosk.mReader.findViewById(R.id.page_bookmark_button);
        mKiosk.select(2);
        // Two clicks toggle the bookmark on and off again, leaving none; the third click sets it
        // on page index 2.
        mKiosk.click(R.id.page_bookmark_button);
        mKiosk.click(R.id.page_bookmark_button);
        assertFalse(star.isSelected());
        assertEquals(0, DatabaseHelper.getBookmarksOfEdition(1).size());
        mKiosk.click(R.id.page_bookmark_button);
        assertTrue(star.isSelected());
        assertEquals(2, DatabaseHelper.getBookmarksOfEdition(1).get(0).getPageIndex());

        mKiosk.select(0);
        // The bookmark list holds the single bookmark, and clicking its row jumps back to item 2.
        mKiosk.click(R.id.toolbar_button_bookmark);
        assertEquals(1, mList.getAdapter().getCount());
        clickItem(0);
        assertEquals(2, mKiosk.mPager.getCurrentItem());

        // A long click comes first, and the plain click after it must delete the bookmark rather
        // than jump: the list shows its empty text and the star clears.
        mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getChildAt(0), 0, 0);
        clickItem(0);
        assertEquals(0, DatabaseHelper.getBookmarksOfEdition(1).size());
        assertEquals(View.VISIBLE, mKiosk.mReader.findViewById(R.id.reader_toolbar_empty_text).getVisibility());
        assertFalse(star.isSelected());
    }

    /** K5: a bookmark opened from the kiosk's Bookmarks and deleted in the reader is gone on return. */
    @Test
    public void aBookmarkDeletedInTheReaderIsGoneFromTheKioskOnReturn() throws Exception {
        // Bookmarks the first page and closes the reader, then opens Bookmarks from the kiosk's
        // left menu and waits for one entry.
        mKiosk.click(R.id.page_bookmark_button);
        mKiosk.close();
        MainActivity kiosk = mKiosk.mKiosk.get();
        kiosk.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        kiosk.findViewById(R.id.left_menu_bookmarks_button).performClick();
        KioskReader.idle(500);
        GridView bookmarks = (GridView) kiosk.findViewById(R.id.bookmarks_grid);
        TestApp.waitUntil(() -> bookmarks.getAdapter().getCount() == 1);

        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        // The kiosk starts the reader for a result, so the intent comes from the for-result queue
        // and is built into a new reader.
        ShadowActivity.IntentForResult reader = shadowOf(kiosk).getNextStartedActivityForResult();
        mKiosk.start(reader.intent);
        mKiosk.click(R.id.page_bookmark_button);
        mKiosk.close();
        // Delivers a cancelled result to the kiosk, as the reader's return would; the grid must
        // reload and drop the bookmark just removed.
        shadowOf(kiosk).receiveResult(reader.intent, Activity.RESULT_CANCELED, null);
        TestApp.waitUntil(() -> bookmarks.getAdapter().getCount() == 0);
        assertEquals(0, bookmarks.getAdapter().getCount());
    }

    @Test
    public void thePagesImagesAndSearchListsLeadToTheirPages() throws Exception {
        // The page list has four entries, and clicking the fourth moves the pager to item 3.
        assertEquals(4, mList.getAdapter().getCount());
        clickItem(3);
        assertEquals(3, mKiosk.mPager.getCurrentItem());

        mKiosk.click(R.id.toolbar_button_image);
        // Two image entries; the first moves to page 0 and starts the gallery.
        assertEquals(2, mList.getAdapter().getCount());
        clickItem(0);
        assertEquals(0, mKiosk.mPager.getCurrentItem());
        assertEquals(ImageGalleryActivity.class.getName(), mKiosk.started().getComponent().getClassName());

        mKiosk.click(R.id.toolbar_button_search);
        EditText input = (EditText) mKiosk.mReader.findViewById(R.id.reader_toolbar_search_input);
        input.setText("museum");
        // Runs the search as the keyboard's search key would; exactly one hit must be listed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        KioskReader.idle(500);
        assertEquals(1, mList.getAdapter().getCount());
        clickItem(0);
        assertEquals(2, mKiosk.mPager.getCurrentItem());
        // The hit's page is shown with hotzone 8 animating over 1500 ms, and the article activity
        // is started.
        View hotzone = ((HotzoneContainerView) mKiosk.page().findViewById(R.id.overlay)).getHotzoneView(8);
        assertEquals(1500, hotzone.animate().getDuration());
        assertEquals(ArticleActivity.class.getName(), mKiosk.started().getComponent().getClassName());

        mKiosk.click(R.id.toolbar_button_page);
        // Switching back to the page list hides the search input.
        assertEquals(View.GONE, mKiosk.mReader.findViewById(R.id.reader_toolbar_search_input_container).getVisibility());
    }

    @Test
    public void specialInterestsGoToTopHelpAndHomeWork() throws Exception {
        mKiosk.click(R.id.toolbar_button_share);
        // The share list has two entries, and the second starts a view intent on the example link.
        assertEquals(2, mList.getAdapter().getCount());
        clickItem(1);
        assertEquals(Uri.parse("https://www.example.com/"), mKiosk.started().getData());

        mKiosk.click(R.id.reader_toolbar_go_to_top_button);
        // The go-to-top button scrolls the list back to its first row.
        assertEquals(0, mList.getFirstVisiblePosition());
        mKiosk.click(R.id.toolbar_button_help);
        assertEquals(HelpReaderActivity.class.getName(), mKiosk.started().getComponent().getClassName());
        mKiosk.click(R.id.toolbar_button_home);
        assertTrue(mKiosk.mReader.isFinishing());
        // Home finishes the reader and hands result code 100 back to the kiosk.
        assertEquals(100, shadowOf(mKiosk.mReader).getResultCode());
    }

    @Test
    public void anEditionIsSharedByMailToAllAndOnFacebook() throws Exception {
        mKiosk.click(R.id.toolbar_button_share);
        mKiosk.click(R.id.sharing_fragment_email_button);
        // With no mail app registered, the mail button starts nothing and shows a toast; after
        // install it starts a chooser whose wrapped intent carries the title.
        assertNull(mKiosk.started());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_mail_configured),
                ShadowToast.getTextOfLatestToast());
        install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        mKiosk.click(R.id.sharing_fragment_email_button);
        Intent mail = mKiosk.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("City Report 01/2015"));

        mKiosk.click(R.id.sharing_fragment_all_button);
        // Share-to-all also wraps its intent, and that intent carries the edition's title.
        Intent all = mKiosk.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(all.getStringExtra(Intent.EXTRA_TEXT).contains("City Report 01/2015"));

        mKiosk.click(R.id.sharing_fragment_facebook_button);
        // Nothing starts until an app is registered for that package; after that the share intent
        // targets the package.
        assertNull(mKiosk.started());
        install(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana"));
        mKiosk.click(R.id.sharing_fragment_facebook_button);
        assertEquals("com.facebook.katana", mKiosk.started().getPackage());
    }

    /**
     * Adds one resolvable activity for exactly this intent to the shadow package manager, so
     * lookups for it now find an app.
     */
    private static void install(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(intent, Collections.singletonList(info));
    }
}
