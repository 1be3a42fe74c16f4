package com.zaltafen.pmx_client.activities.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.vending.billing.IInAppBillingService;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.views.PmxViewPager;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk started against the server stand-in (Retry tapped, covers synced); a tap on a cover
 * opens the reader as the kiosk starts it.
 */
class KioskReader {

    final ContentServer mServer;
    final MainActivity mKiosk;
    ActivityController<ReaderActivity> mController;
    ReaderActivity mReader;
    PmxViewPager mPager;

    KioskReader() throws Exception {
        mServer = TestApp.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mKiosk = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final GridView grid = (GridView) mKiosk.findViewById(R.id.covers_grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        while (shadowOf(mKiosk).getNextStartedActivity() != null) {
            // the first-start screens
        }
    }

    /** Opens the edition's category in the left menu, taps its cover and opens the reader it starts. */
    KioskReader open(long editionId) throws Exception {
        final GridView grid = (GridView) mKiosk.findViewById(R.id.covers_grid);
        ViewGroup categories = (ViewGroup) mKiosk.findViewById(R.id.left_menu_category_buttons_container);
        categories.getChildAt((int) (editionId - 1) % 3 + 1).performClick();
        TestApp.waitUntil(() -> position(grid, editionId) >= 0 && position(grid, editionId == 1 ? 2 : 1) < 0);
        grid.performItemClick(null, position(grid, editionId), editionId);
        TestApp.waitUntil(() -> shadowOf(mKiosk).peekNextStartedActivity() != null);
        return start(shadowOf(mKiosk).getNextStartedActivity());
    }

    private static int position(GridView grid, long editionId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == editionId) {
                return i;
            }
        }
        return -1;
    }

    KioskReader start(Intent intent) throws Exception {
        System.out.println("H11 intent " + intent + " " + intent.getExtras());
        mController = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        mReader = mController.get();
        mPager = (PmxViewPager) mReader.findViewById(R.id.reader_fragment_view_pager);
        System.out.println("H11 pager " + mPager + " adapter " + mPager.getAdapter() + " finishing " + mReader.isFinishing());
        TestApp.waitUntil(() -> mPager.getAdapter().getCount() > 0 && page().findViewById(R.id.reader_page_progress_container) != null
                && page().findViewById(R.id.reader_page_progress_container).getVisibility() != View.VISIBLE);
        idle(1500);
        return this;
    }

    /** The view of the pager's current item. */
    View page() {
        for (int i = 0; i < mPager.getChildCount(); i++) {
            View child = mPager.getChildAt(i);
            if (child.getLeft() == mPager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    /** A finger taps the middle of the widget's hotzone on the current page. */
    void tap(long widgetId) throws Exception {
        View hotzone = ((HotzoneContainerView) page().findViewById(R.id.overlay)).getHotzoneView(widgetId);
        tapAt(hotzone.getLeft() + hotzone.getWidth() / 2f, hotzone.getTop() + hotzone.getHeight() / 2f);
    }

    void tapAt(float x, float y) throws Exception {
        long time = SystemClock.uptimeMillis();
        page().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        page().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    void click(int viewId) throws Exception {
        mReader.findViewById(viewId).performClick();
        idle(300);
    }

    /** The next activity the reader started, or null. */
    Intent started() {
        return shadowOf(mReader).getNextStartedActivity();
    }

    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        TestApp.waitUntil(() -> System.currentTimeMillis() > end);
    }

    void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        IInAppBillingService.Stub.reset();
        mServer.stop();
    }
}
