/*
 * Opens editions through KioskReader, which starts a kiosk against the test server, taps a
 * category and a cover, and builds the reader that the kiosk starts. Tests then check the files on
 * disk, pager item counts, image quality and zoom. Each test makes its own KioskReader, and
 * tearDown stops it: the reader is closed, the kiosk destroyed, billing reset and the server
 * stopped. Waits use KioskReader.idle, which lets real time pass through TestApp.waitUntil so
 * background downloads can land. Two tests set the connectivity or the AsyncTask executor
 * themselves to reach the Wi-Fi-only path and the paused-reader path.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * R1: an edition opened from the kiosk is requested, its JSON, pages and image files downloaded
 * and shown (portrait pages, landscape spreads, zoom, high quality), the Wi-Fi-only rule and the
 * not-modified path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderDownloadTest {

    private KioskReader mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    private ImageZoomView image() throws Exception {
        return (ImageZoomView) mKiosk.page().findViewById(R.id.pager_image);
    }

    /**
     * getValues fills the nine matrix entries row by row, and MSCALE_X is the horizontal scale
     * factor; comparing it before and after a gesture shows the zoom.
     */
    private static float scale(ImageZoomView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void anEditionDownloadsShowsItsPagesInHighQualityAndZooms() throws Exception {
        // open(1) taps the left-menu category at index (1 - 1) % 3 + 1 = 1, then the cover of
        // edition 1, and waits until its page shows.
        mKiosk = new KioskReader().open(1);

        // The edition folder is listed sorted, so four page files and three widget files must
        // appear in exactly this text.
        assertEquals("[page_101, page_102, page_103, page_104, widget_2, widget_3, widget_51]", files(1));
        assertEquals(4, mKiosk.mPager.getAdapter().getCount());
        assertEquals(View.GONE, mKiosk.mReader.findViewById(R.id.reader_fragment_progress_container).getVisibility());
        assertEquals(View.GONE, mKiosk.mReader.findViewById(R.id.reader_download_progress_bar).getVisibility());
        assertTrue(image().mIsHighQuality);
        // Counts Timer- threads before turning pages, so the later check shows that moving to page
        // 3 left no extra timer thread behind.
        long timerThreads = timerThreads();
        mKiosk.select(3);
        assertEquals(3, mKiosk.mPager.getCurrentItem());
        assertTrue(image().mIsHighQuality);
        assertTrue(timerThreads() <= timerThreads);

        float fitted = scale(image());
        // tapAt sends two down/up pairs 100 ms apart at one point, a double tap; after it the
        // scale must be 2.5 times the fitted one, within 0.01.
        mKiosk.tapAt(160, 200, 2);
        KioskReader.idle(500);
        assertEquals(2.5f * fitted, scale(image()), 0.01f);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheFirstPageAloneThenSpreads() throws Exception {
        mKiosk = new KioskReader().open(1);

        // In landscape the four pages become three pager items: the first page alone, then two
        // spreads.
        assertEquals(3, mKiosk.mPager.getAdapter().getCount());
        mKiosk.select(1);
        // A spread's drawable is twice the width of one original page; hotzone 7 must lie in the
        // left half and hotzone 8 in the right half.
        assertEquals(2 * image().getOriginalWidth(), image().getDrawable().getIntrinsicWidth());
        HotzoneContainerView overlay = (HotzoneContainerView) mKiosk.page().findViewById(R.id.overlay);
        assertTrue(overlay.getHotzoneView(7).getRight() <= overlay.getWidth() / 2);
        assertTrue(overlay.getHotzoneView(8).getLeft() >= overlay.getWidth() / 2);
        mKiosk.select(2);
        assertTrue(image().mIsHighQuality);
    }

    @Test
    public void onMobileDataWithWifiOnlyAPageDownloadsOnlyWhenAsked() throws Exception {
        mKiosk = new KioskReader();
        // Wi-Fi-only is switched on and the active network made a connected mobile one before the
        // edition opens, so the reader starts under both conditions.
        PreferencesHelper.setDownloadOnlyViaWifi(true);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        mKiosk.open(5);

        // Nothing was downloaded on its own: the edition folder does not exist and the page offers
        // its download button instead.
        assertFalse(new File(FileHelper.getPathToEdition(5)).exists());
        View button = mKiosk.page().findViewById(R.id.reader_download_page_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        KioskReader.idle(1500);
        // Only the page that was asked for is stored, and the button hides once the page shows in
        // high quality.
        assertEquals("[page_501]", files(5));
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(image().mIsHighQuality);
    }

    /** A reader opened on a page (a bookmark's) keeps the page turned to when the edition answers again on resume. */
    @Test
    public void aReaderOpenedOnAPageKeepsThePageTurnedToOnResume() throws Exception {
        mKiosk = new KioskReader();
        // Adds page index 2 to the kiosk's intent before building the reader, so it opens on the
        // third page instead of the first.
        mKiosk.start(mKiosk.tapCover(1).putExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, 2));
        assertEquals(2, mKiosk.mPager.getCurrentItem());
        mKiosk.select(0);

        // Pause and resume make the edition answer again; the pager must stay on item 0, where the
        // user turned, and not jump back to index 2.
        mKiosk.mController.pause().resume();
        KioskReader.idle(1500);
        assertEquals(0, mKiosk.mPager.getCurrentItem());
    }

    /** The server answers the edition request 304 (empty body): no error, no new download. */
    @Test
    public void reopeningAnUnchangedEditionShowsTheStoredOne() throws Exception {
        mKiosk = new KioskReader().open(5);
        mKiosk.close();
        // Marks the request count and clears the toasts, so only the second open's requests and
        // toasts are checked.
        int requests = mKiosk.mServer.requests.size();
        ShadowToast.reset();

        mKiosk.open(5);
        // requestsSince renders the list as text, so the last request since the mark ends with the
        // download path and a closing bracket.
        assertTrue(mKiosk.requestsSince(requests).endsWith("GET /editions/5/download]"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(3, mKiosk.mPager.getAdapter().getCount());
        assertTrue(image().mIsHighQuality);
    }

    /**
     * Android pauses the reader for the help screen of the first start while the edition request
     * is under way, so its answer is dropped; the stored ETag must not keep the edition away.
     */
    @Test
    public void anEditionWhoseFirstAnswerCameWhileTheReaderPausedShowsOnResumeAndReopening() throws Exception {
        mKiosk = new KioskReader();
        Intent intent = mKiosk.tapCover(5);
        // A paused executor holds the reader's AsyncTasks, so the edition request cannot run
        // before the reader is paused.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        mKiosk.mController = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // On its first start the reader starts its help screen, which is why the reader is paused
        // next.
        assertEquals(HelpReaderActivity.class.getName(), shadowOf(mKiosk.mController.get()).getNextStartedActivity().getComponent().getClassName());
        mKiosk.mController.pause();
        // Restores the default AsyncTask executor, then runs the held tasks; the request reaches
        // the server while the reader is paused.
        ShadowPausedAsyncTask.reset();
        background.runAll();
        KioskReader.idle(500);
        assertTrue(mKiosk.mServer.requests.contains("GET /editions/5/download"));

        // After resume the edition must show even though its first answer was dropped, and a fresh
        // open must show it too.
        mKiosk.mController.resume();
        mKiosk.shown();
        assertEquals(3, mKiosk.mPager.getAdapter().getCount());
        mKiosk.close();
        mKiosk.open(5);
        assertEquals(3, mKiosk.mPager.getAdapter().getCount());
        assertTrue(image().mIsHighQuality);
    }

    /**
     * Counts live threads whose names start with Timer-, the name java.util.Timer gives its
     * threads by default.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /**
     * Lists the edition folder's file names sorted into Arrays.toString's form, for example
     * [page_501] for edition 5 after one page download.
     */
    private static String files(long editionId) {
        String[] files = new File(FileHelper.getPathToEdition(editionId)).list();
        Arrays.sort(files);
        return Arrays.toString(files);
    }
}
