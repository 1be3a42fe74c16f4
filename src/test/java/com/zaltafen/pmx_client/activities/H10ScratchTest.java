package com.zaltafen.pmx_client.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class H10ScratchTest {
    ContentServer mServer;
    MainActivity a;
    org.robolectric.android.controller.ActivityController<MainActivity> ctl;
    GridView g;

    void start() throws Exception {
        mServer = TestApp.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ctl = Robolectric.buildActivity(MainActivity.class, launcher).setup(); a = ctl.get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        g = (GridView) a.findViewById(R.id.covers_grid);
        TestApp.waitUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() > 0);
        shadowOf(a).getNextStartedActivity();
    }

    void p(String s) {
        g = (GridView) a.findViewById(R.id.covers_grid);
        Intent i = shadowOf(a).getNextStartedActivity();
        System.out.println("H10 " + s + ": title=" + ((TextView) a.findViewById(R.id.kiosk_filter_title)).getText()
                + " titleVis=" + a.findViewById(R.id.kiosk_filter_title_container).getVisibility()
                + " grid=" + (g == null || g.getAdapter() == null ? "-" : g.getAdapter().getCount())
                + " frag=" + a.getSupportFragmentManager().findFragmentById(R.id.middle_menu_fragment)
                + " toast=" + ShadowToast.getTextOfLatestToast()
                + " intent=" + (i == null ? null : i.getComponent() + " " + i.getAction() + " " + i.getExtras())
                + " req=" + mServer.requests);
        mServer.requests.clear();
    }

    void w() throws Exception { TestApp.waitUntil(() -> false == true && false); }
    void idle(long ms) throws Exception { for (long t = 0; t < ms; t += 100) { Thread.sleep(20); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);} }

    @After public void down() { if (mServer != null) mServer.stop(); }

    @Test
    public void browse() throws Exception {
        start();
        p("start");
        LinearLayout cats = (LinearLayout) a.findViewById(R.id.left_menu_category_buttons_container);
        for (int i = 0; i < cats.getChildCount(); i++) System.out.println("H10 cat " + ((TextView) cats.getChildAt(i)).getText() + " tag " + cats.getChildAt(i).getTag());
        cats.getChildAt(2).performClick(); idle(1500); p("cat2");
        a.findViewById(R.id.left_menu_downloaded_button).performClick(); idle(1000); p("downloaded");
        a.findViewById(R.id.left_menu_purchased_button).performClick(); idle(1000); p("purchased");
        a.findViewById(R.id.left_menu_bookmarks_button).performClick(); idle(1000); p("bookmarks");
        System.out.println("H10 empty vis " + a.findViewById(R.id.bookmarks_empty_text).getVisibility());
        a.findViewById(R.id.left_menu_all_button).performClick(); idle(1500); p("all");
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(g, "mOnScrollListener");
        System.out.println("H10 listener " + l + " last " + g.getLastVisiblePosition() + " child " + g.getChildCount());
        l.onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); idle(2000); p("next page");
        View main = a.findViewById(R.id.activity_main_container);
        ((View.OnTouchListener) l).onTouch(g, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        l.onScroll(g, 0, 4, 8);
        l.onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_FLING); idle(1000);
        System.out.println("H10 header out " + main.getTranslationY() + " h " + main.getHeight() + " header " + a.findViewById(R.id.kiosk_header_container).getHeight());
        ((View.OnTouchListener) l).onTouch(g, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        l.onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); idle(1000);
        System.out.println("H10 header in " + main.getTranslationY() + " h " + main.getHeight());
        g.getChildAt(0).findViewById(R.id.covers_grid_item_info_icon).performClick(); idle(200); p("info");
        ViewPager vp = (ViewPager) a.findViewById(R.id.covers_grid_promotion_header_view_pager);
        System.out.println("H10 pager " + vp.getCurrentItem() + " count " + vp.getAdapter().getCount());
        idle(3500);
        System.out.println("H10 pager after " + vp.getCurrentItem());
        mServer.requests.clear();
    }

    @Test
    public void more() throws Exception {
        start();
        // K7 search
        android.widget.EditText in = (android.widget.EditText) a.findViewById(R.id.kiosk_toolbar_search_input);
        in.setText("ma"); a.findViewById(R.id.kiosk_toolbar_search_icon).performClick(); idle(300); p("search ma");
        in.setText("marathon"); a.findViewById(R.id.kiosk_toolbar_search_icon).performClick(); idle(2000); p("search marathon");
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = (se.emilsjolander.stickylistheaders.StickyListHeadersListView) a.findViewById(R.id.search_results_list);
        System.out.println("H10 list " + list.getAdapter().getCount() + " body " + mServer.lastBody);
        System.out.println("H10 closeVis " + a.findViewById(R.id.kiosk_search_close_icon).getVisibility());
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0); idle(300); p("tap result");
        // filter during search
        a.findViewById(R.id.kiosk_filter_icon).performClick(); idle(1500); p("filter open in search");
        com.zaltafen.pmx_client.models.profile.RangeSeekBar<Integer> bar = (com.zaltafen.pmx_client.models.profile.RangeSeekBar<Integer>) a.findViewById(R.id.filter_overlay_date_range_seekbar);
        System.out.println("H10 bar " + bar.getSelectedMinValue() + ".." + bar.getSelectedMaxValue());
        bar.setSelectedMinValue(12); bar.setSelectedMaxValue(12);
        a.findViewById(R.id.filter_overlay_fragment_apply_button).performClick(); idle(2500); p("filtered search");
        System.out.println("H10 body " + mServer.lastBody + " list " + list.getAdapter().getCount());
        a.findViewById(R.id.kiosk_search_close_icon).performClick(); idle(2000); p("close search");
        // K6 filter on covers
        a.findViewById(R.id.kiosk_filter_icon).performClick(); idle(1500); p("filter open");
        bar = (com.zaltafen.pmx_client.models.profile.RangeSeekBar<Integer>) a.findViewById(R.id.filter_overlay_date_range_seekbar);
        System.out.println("H10 bar " + bar.getSelectedMinValue() + ".." + bar.getSelectedMaxValue());
        bar.setSelectedMinValue(13); bar.setSelectedMaxValue(14);
        android.widget.Spinner sp = (android.widget.Spinner) a.findViewById(R.id.filter_overlay_fragment_category_spinner);
        System.out.println("H10 spinner " + sp.getAdapter().getCount() + " sel " + sp.getSelectedItem());
        a.findViewById(R.id.filter_overlay_fragment_apply_button).performClick(); idle(2500); p("filtered");
        a.findViewById(R.id.kiosk_filter_icon).performClick(); idle(1500); p("filter open2");
        a.findViewById(R.id.filter_overlay_fragment_reset_button).performClick(); idle(2500); p("reset");
        a.findViewById(R.id.kiosk_filter_icon).performClick(); idle(1500); p("filter open3");
        a.onBackPressed(); idle(1500); p("back");
        a.findViewById(R.id.kiosk_filter_icon).performClick(); idle(1500); p("filter open4");
        a.findViewById(R.id.filter_overlay_fragment_close_button).performClick(); idle(1500); p("close");
        // offline filter
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.kiosk_filter_icon).performClick(); idle(1500);
        bar = (com.zaltafen.pmx_client.models.profile.RangeSeekBar<Integer>) a.findViewById(R.id.filter_overlay_date_range_seekbar);
        bar.setSelectedMinValue(13); bar.setSelectedMaxValue(14);
        a.findViewById(R.id.filter_overlay_fragment_apply_button).performClick(); idle(2500); p("offline filtered");
        in.setText("marathon"); a.findViewById(R.id.kiosk_toolbar_search_icon).performClick(); idle(2000); p("offline search");
        // K15
        Intent push = new Intent(a, MainActivity.class).putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, "Hello push");
        ctl.newIntent(push);
        idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("H10 push " + d + " " + (d == null ? "" : shadowOf((AlertDialog) d).getMessage() + " " + shadowOf((AlertDialog) d).getTitle()));
    }

    @Test
    public void dbg() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        start();
        ViewPager pager = (ViewPager) a.findViewById(R.id.covers_grid_promotion_header_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            System.out.println("H10 child " + c + " click " + c.hasOnClickListeners());
            c.performClick(); idle(500); p("tap " + i);
        }
        mServer.stop();
        TestApp.restart();
    }
    @Test
    public void dbg2() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = TestApp.startServer();
        mServer.stop();
        ctl = Robolectric.buildActivity(MainActivity.class).setup(); a = ctl.get();
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++) { idle(1000); System.out.println("H10 dialog " + first + " " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing() + " alert " + ShadowAlertDialog.getLatestAlertDialog()); }
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        System.out.println("H10 next " + shadowOf(a).getNextStartedActivity() + " app " + shadowOf(a.getApplication()).getNextStartedActivity());
    }
}
