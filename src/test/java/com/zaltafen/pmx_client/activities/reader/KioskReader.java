package com.zaltafen.pmx_client.activities.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.ReaderPageViewAdapter;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk started against the server stand-in (Retry tapped, covers synced); a tap on a cover
 * opens the reader the kiosk starts, as a user would.
 */
class KioskReader {

    final ContentServer mServer;
    final ActivityController<MainActivity> mKiosk;
    ActivityController<ReaderActivity> mController;
    ReaderActivity mReader;
    PmxViewPager mPager;

    KioskReader() throws Exception {
        mServer = TestApp.startServer();
        mKiosk = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final GridView grid = (GridView) mKiosk.get().findViewById(R.id.covers_grid);
        // The grid gets its adapter only after the first sync, so both null and empty mean not
        // ready.
        TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Drains every started intent, so the next getNextStartedActivity on the kiosk returns the
        // reader and not a first-start screen.
        while (shadowOf(mKiosk.get()).getNextStartedActivity() != null) {
            // the first-start screens
        }
    }

    /** Taps the edition's category in the left menu, then its cover, and opens the reader it starts. */
    KioskReader open(final long editionId) throws Exception {
        return start(tapCover(editionId));
    }

    /** The intent of the reader that the kiosk starts on a tap on the edition's cover. */
    Intent tapCover(final long editionId) throws Exception {
        final GridView grid = (GridView) mKiosk.get().findViewById(R.id.covers_grid);
        ViewGroup categories = (ViewGroup) mKiosk.get().findViewById(R.id.left_menu_category_buttons_container);
        // Casts before the modulo: edition 1 taps child 1, 5 taps child 3, 6 taps child 3, 8 taps
        // child 2. Child 0 is never tapped.
        categories.getChildAt((int) (editionId - 1) % 3 + 1).performClick();
        // Checked twice, 300 ms apart, so a grid refresh arriving after the first match cannot
        // move the item before its position is read.
        for (int i = 0; i < 2; i++) {
            // The category is applied once the edition is present and an edition of another
            // category is gone: 2 for edition 1, 1 otherwise.
            TestApp.waitUntil(() -> position(grid, editionId) >= 0 && position(grid, editionId == 1 ? 2 : 1) < 0);
            idle(300);
        }
        grid.performItemClick(null, position(grid, editionId), editionId);
        // peek waits without consuming, so the following get still returns the reader's intent.
        TestApp.waitUntil(() -> shadowOf(mKiosk.get()).peekNextStartedActivity() != null);
        return shadowOf(mKiosk.get()).getNextStartedActivity();
    }

    /**
     * Returns the adapter position of the item whose id is editionId, or -1 when the grid lacks
     * it.
     */
    private static int position(GridView grid, long editionId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == editionId) {
                return i;
            }
        }
        return -1;
    }

    /** Builds the reader from the intent and waits until its page shows (image or download button). */
    KioskReader start(Intent intent) throws Exception {
        mController = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        return shown();
    }

    /** Waits until the started reader's page shows. */
    KioskReader shown() throws Exception {
        mReader = mController.get();
        mPager = (PmxViewPager) mReader.findViewById(R.id.reader_fragment_view_pager);
        // Either an image or the download button counts as shown, since with Wi-Fi only on mobile
        // data no image arrives.
        TestApp.waitUntil(this::isPageShown);
        idle(1500);
        // Drains the reader help started on the first start, so started() later returns only what
        // a test's own action started.
        while (started() != null) {
            // the reader help of the first start
        }
        return this;
    }

    /**
     * The adapter, fragment or view may not exist yet; any exception means not shown, and the wait
     * goes on.
     */
    private boolean isPageShown() {
        try {
            return ((ImageView) page().findViewById(R.id.pager_image)).getDrawable() != null
                    || page().findViewById(R.id.reader_download_page_button).getVisibility() == View.VISIBLE;
        } catch (Exception e) {
            return false;
        }
    }

    /** The view of the page the pager shows. */
    View page() throws Exception {
        return ((ReaderPageViewAdapter) mPager.getAdapter()).getCurrentFragment(PageFragment.class).getView();
    }

    void select(int position) throws Exception {
        mPager.setCurrentItem(position);
        idle(1500);
    }

    /** A finger taps the middle of the widget's hotzone on the current page. */
    void tap(long widgetId) throws Exception {
        View hotzone = ((HotzoneContainerView) page().findViewById(R.id.overlay)).getHotzoneView(widgetId);
        tapAt(hotzone.getLeft() + hotzone.getWidth() / 2f, hotzone.getTop() + hotzone.getHeight() / 2f, 1);
        idle(500);
    }

    void tapAt(float x, float y, int taps) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Each tap lasts 50 ms and taps start 100 ms apart, so two taps fall within Android's
        // double-tap timeout.
        for (int i = 0; i < taps; i++, time += 100) {
            page().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            page().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    void click(int viewId) throws Exception {
        mReader.findViewById(viewId).performClick();
        idle(300);
    }

    /** The next activity the reader started, or null. */
    Intent started() {
        return shadowOf(mReader).getNextStartedActivity();
    }

    /** The server's requests since the given count. */
    String requestsSince(int count) {
        // count must not exceed the request list size. The result has the list's "[a, b]" form,
        // which tests compare against.
        return mServer.requests.subList(count, mServer.requests.size()).toString();
    }

    /**
     * Waits by wall clock through waitUntil rather than sleeping the thread.
     */
    static void idle(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        TestApp.waitUntil(() -> System.currentTimeMillis() > end);
    }

    void close() {
        mController.pause().stop().destroy();
    }

    /** The store stand-in forgets what a test bought, so later tests of the same JVM find it unpaid. */
    void stop() {
        // Tests may already have closed or never started a reader; destroying it twice is avoided.
        if (mController != null && !mReader.isDestroyed()) {
            close();
        }
        // The kiosk goes after the reader, which it started.
        mKiosk.pause().stop().destroy();
        IInAppBillingService.Stub.reset();
        mServer.stop();
    }
}
