/*
 * Robolectric tests of MainActivity as a whole against ContentServer; each test builds its own
 * server and activity. startKiosk runs TestApp.startServer, launch builds the activity from
 * LAUNCHER and retry waits for the synced covers, so most tests begin with four covers shown, and
 * tearDown pauses the last activity and stops the server. Helpers read the title, click menu
 * entries, drain started intents and call settle to let background and main-looper work run. Tests
 * change state through PreferencesHelper, the database through DatabaseHelper and DatabaseAdapter,
 * files through FileHelper and the server's recorded requests.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.base.BaseDeletableGridFragment;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.RangeSeekBar;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Kiosk jobs K1–K8 and K15 through MainActivity started from its launcher intent against the
 * server stand-in, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityKioskTest {

    /**
     * Tests that add extras first copy this shared intent with new Intent(LAUNCHER), which leaves
     * the constant unchanged.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private ContentServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** Starts the kiosk, taps Retry on the first-start dialog and waits for the synced covers. */
    private void startKiosk() throws Exception {
        mServer = TestApp.startServer();
        launch();
        retry();
    }

    /** The launcher starts the kiosk; an activity started before goes to the background. */
    private void launch() {
        // mController is null only on a test's first launch, because JUnit creates a fresh
        // instance of this class for each test.
        if (mController != null) {
            mController.pause();
        }
        mController = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        mActivity = mController.get();
    }

    private void retry() throws Exception {
        KioskMenu.retry(mActivity);
    }

    @After
    public void tearDown() {
        // Either field can still be null when a test fails early or never started a server.
        if (mController != null) {
            mController.pause();
        }
        if (mServer != null) {
            mServer.stop();
        }
    }

    GridView grid() {
        return (GridView) mActivity.findViewById(R.id.covers_grid);
    }

    String title() {
        return ((TextView) mActivity.findViewById(R.id.kiosk_filter_title)).getText().toString();
    }

    /** A tap on a left menu entry, the menu being opened first as the user does. */
    void menu(int viewId) throws Exception {
        mActivity.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
        click(viewId);
    }

    void click(int viewId) throws Exception {
        mActivity.findViewById(viewId).performClick();
        settle();
    }

    /** Lets background work and delayed main-thread work of about half a second run. */
    static void settle() throws Exception {
        // Ten rounds of a 20 ms sleep and 50 ms of main-looper time give about 200 ms of real time
        // to background threads and 500 ms of virtual time to delayed main-thread work.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    String nextStarted() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Gives the class name for explicit intents and the action for implicit ones such as
        // Settings.ACTION_SETTINGS; null means no more started activities are queued.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /**
     * The cast holds only while the middle fragment is a BaseDeletableGridFragment; any other
     * fragment there throws ClassCastException.
     */
    private BaseDeletableImageAdapter<?> deletableAdapter() {
        return ((BaseDeletableGridFragment<?>) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.middle_menu_fragment)).getGridAdapter();
    }

    @Test
    public void startRetriesTheAccountOffersTheSettingsAndSyncsTheProfile() throws Exception {
        // startServer is used here only to restart the app pointed at a free port. Stopping the
        // server makes the first Retry fail, and the port is kept so a server can come back on it
        // later.
        mServer = TestApp.startServer();
        int port = mServer.getPort();
        mServer.stop();
        launch();
        settle();
        // No progress dialog may still be showing while the first-start dialog waits.
        assertFalse(ProgressDialogHelper.isShowing());
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait skips the progress dialog shown during the retry and stops at the next alert
        // dialog, which must be a new one.
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != first
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        // The negative button of the repeated dialog leads to the system settings, so nextStarted
        // returns the settings action.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted());

        mServer = ContentServer.start(port, new File("stubs/server/data"));
        // pause then resume models the user returning from settings; the new server listens on the
        // port the app already uses.
        mController.pause().resume();
        retry();

        assertTrue(mServer.requests.contains("POST /profiles/1/account?token=profile-token"));
        assertTrue(mServer.requests.contains("GET /promotions"));
        assertFalse(PreferencesHelper.getAuthToken().isEmpty());
        // Four categories and two promotion elements come from the server's data files; the
        // promotions are awaited on their own because covers showing does not prove they were
        // stored.
        assertEquals(4, DatabaseHelper.getCategoriesCount());
        TestApp.waitUntil(() -> DatabaseHelper.getPromotionElements().size() == 2);
        assertEquals(2, DatabaseHelper.getPromotionElements().size());
        assertEquals(4, grid().getAdapter().getCount());
    }

    @Test
    public void firstStartOffersTheCategoryChooserAndShowsTheChosenCategory() throws Exception {
        startKiosk();
        // After the first sync the category chooser is the first activity started.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CategoryChooserActivity.class.getName(), chooser.getComponent().getClassName());

        // receiveResult delivers the chooser's answer as if the user had picked category 2,
        // Sports.
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("category_id", 2L).putExtra("category_name", "Sports"));
        TestApp.waitUntil(() -> grid().getAdapter().getCount() == 3);
        // The title is the chosen name in upper case: Sports becomes SPORTS.
        assertEquals("SPORTS", title());
        assertEquals(2, PreferencesHelper.getSelectedCategoryId());
        // The help screen follows the category choice.
        assertEquals(HelpKioskActivity.class.getName(), nextStarted());
    }

    @Test
    public void firstStartWithOneRealCategoryShowsTheHelp() throws Exception {
        File data = Files.createTempDirectory("kiosk").toFile();
        for (String name : new String[] { "accounts.json", "editions.json", "profile.json", "promotions.json" }) {
            String json = new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), "UTF-8");
            // The replacement cuts the two later category entries from every data file that
            // contains them; files without that text are copied unchanged. The assertion below
            // then expects 2 stored categories: the remaining one plus All.
            json = json.replace("},\n    {\"id\": 2, \"name\": \"Sports\", \"weight\": 2},\n    {\"id\": 3, \"name\": \"Culture\", \"weight\": 3}", "}");
            Files.write(new File(data, name).toPath(), json.getBytes("UTF-8"));
        }
        // startServer restarts the app pointed at a free port; that server is then replaced, on
        // the same port, by one serving the edited data.
        mServer = TestApp.startServer();
        mServer.stop();
        mServer = ContentServer.start(mServer.getPort(), data);
        launch();
        retry();

        assertEquals(2, DatabaseHelper.getCategoriesCount());
        assertEquals(HelpKioskActivity.class.getName(), nextStarted());
    }

    @Test
    public void aSelectedCategoryMissingFromTheProfileFallsBackToAllEditions() throws Exception {
        mServer = TestApp.startServer();
        // Category 42 is not in the profile, so after the sync the stored selection reads 0 and
        // the title reads ALL.
        PreferencesHelper.setSelectedCategoryId(42);
        launch();
        retry();

        assertEquals(0, PreferencesHelper.getSelectedCategoryId());
        assertEquals("ALL", title());
    }

    @Test
    public void leftMenuBrowsesCategoriesDownloadedPurchasedBookmarksAndAll() throws Exception {
        startKiosk();
        LinearLayout categories = (LinearLayout) mActivity.findViewById(R.id.left_menu_category_buttons_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getChildCount(); i++) {
            names.add(((TextView) categories.getChildAt(i)).getText().toString());
        }
        assertEquals("[All, News, Sports, Culture]", names.toString());

        // Clearing the list lets the contains check below prove that the category tap itself
        // fetched /categories/2/covers.
        mServer.requests.clear();
        // Child 2 is Sports in the order All, News, Sports, Culture.
        categories.getChildAt(2).performClick();
        TestApp.waitUntil(() -> grid().getAdapter().getCount() == 3);
        assertEquals("SPORTS", title());
        assertTrue(mServer.requests.contains("GET /categories/2/covers"));

        menu(R.id.left_menu_downloaded_button);
        assertEquals("DOWNLOADED", title());
        // Nothing is downloaded or purchased yet, so both lists are empty; the filter icon is
        // hidden for the downloaded list.
        assertEquals(0, grid().getAdapter().getCount());
        assertEquals(View.GONE, mActivity.findViewById(R.id.kiosk_filter_icon).getVisibility());
        menu(R.id.left_menu_purchased_button);
        assertEquals("PURCHASED", title());
        assertEquals(0, grid().getAdapter().getCount());
        menu(R.id.left_menu_bookmarks_button);
        assertEquals("BOOKMARKS", title());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.bookmarks_empty_text).getVisibility());
        menu(R.id.left_menu_all_button);
        assertEquals("ALL EDITIONS", title());
        // The All entry shows the four synced covers under the title ALL EDITIONS.
        assertEquals(4, grid().getAdapter().getCount());

        // The info icon of the first cell starts the description activity and passes the cover's
        // description as an extra.
        grid().getChildAt(0).findViewById(R.id.covers_grid_item_info_icon).performClick();
        Intent info = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CoverDescriptionActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Season finale, with the cup final in pictures.", info.getStringExtra("intent_extra_cover_description"));
    }

    @Test
    public void scrollingLoadsTheNextPageAndSlidesTheHeaderOutAndIn() throws Exception {
        startKiosk();
        GridView grid = grid();
        // The grid's scroll listener is taken by reflection so scroll states can be fed in
        // directly; the casts below assume it is also an OnTouchListener.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");
        grid.setSelection(3);
        TestApp.waitUntil(() -> grid.getLastVisiblePosition() == 3);
        assertEquals(0, (int) ReflectionHelpers.getField(grid, "mTouchOffset"));
        // IDLE while the last of the four covers is visible requests page 2, which brings the
        // count to eight.
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApp.waitUntil(() -> grid.getAdapter().getCount() == 8);
        assertTrue(mServer.requests.contains("GET /covers?page=2"));
        assertEquals(8, grid.getAdapter().getCount());

        View container = mActivity.findViewById(R.id.activity_main_container);
        // From the top, a touch down followed by a scroll and FLING slides the container up by the
        // full header height.
        grid.setSelection(0);
        ((View.OnTouchListener) listener).onTouch(grid, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Arguments: first visible item 0, two items visible, eight in total.
        listener.onScroll(grid, 0, 2, 8);
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        TestApp.waitUntil(() -> container.getTranslationY() < 0);
        assertEquals(-mActivity.findViewById(R.id.kiosk_header_container).getHeight(), container.getTranslationY(), 0.1);

        ((View.OnTouchListener) listener).onTouch(grid, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A new touch down and then IDLE bring the header back to translation 0.
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApp.waitUntil(() -> container.getTranslationY() == 0);
        assertEquals(0, container.getTranslationY(), 0.1);
    }

    /**
     * Clicks the first child of each page view the pager has created, and after each click drains
     * every activity that the click started.
     */
    private List<String> tapPromotions() throws Exception {
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.covers_grid_promotion_header_view_pager);
        List<String> started = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ((ViewGroup) pager.getChildAt(i)).getChildAt(0).performClick();
            settle();
            for (String next = nextStarted(); next != null; next = nextStarted()) {
                started.add(next);
            }
        }
        return started;
    }

    @Test
    public void promotionsSwipeByThemselvesAndOpenTheirCoverViewOrCategory() throws Exception {
        startKiosk();
        // Drops the category chooser intent queued by the first start, so only the promotions'
        // intents are collected.
        nextStarted();
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.covers_grid_promotion_header_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The pager advances by itself, and from page first the next page is (first + 1) % 4, so
        // page 3 wraps to 0.
        int first = pager.getCurrentItem();
        TestApp.waitUntil(() -> pager.getCurrentItem() != first);
        assertEquals((first + 1) % 4, pager.getCurrentItem());

        List<String> started = tapPromotions();
        assertTrue(started.toString(), started.contains(ReaderActivity.class.getName()));
        assertTrue(started.toString(), started.contains(SubscriptionActivity.class.getName()));

        // The second stored element is rewritten into a jump to category 3 and saved, and the new
        // launch reads it back from the database.
        PromotionElement element = DatabaseHelper.getPromotionElements().get(1);
        element.setAction(PromotionAction.GOTO_CATEGORY);
        element.mTarget = "3";
        DatabaseAdapter.getInstance().getPromotionElementsDao().update(element);
        launch();
        // Unlike startKiosk, no Retry is tapped here; the wait only needs some covers in the grid.
        TestApp.waitUntil(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() > 0);
        tapPromotions();
        // The title turns to CULTURE once the category jump has run.
        TestApp.waitUntil(() -> "CULTURE".equals(title()));
        assertEquals("CULTURE", title());
        assertEquals(3, PreferencesHelper.getSelectedCategoryId());
    }

    @Test
    public void openingACoverAtTheStorageLimitAsksAndDeletesTheLeastRecentlyOpenedEdition() throws Exception {
        startKiosk();
        nextStarted();
        // With index 0 and the folder of edition 5 on disk, opening another cover reaches the
        // storage limit.
        PreferencesHelper.setEditionsCountSeekbarIndex(0);
        File older = new File(FileHelper.getPathToEdition(5));
        older.mkdirs();

        // The first cell holds edition 8, as the reader's cover extra shows below.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming deletes the least recently opened edition, here edition 5, the only one on
        // disk, before the reader opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> !older.exists());

        assertFalse(older.exists());
        Intent reader = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("cover").contains("\"id\":8"));
    }

    @Test
    public void theStackWidgetsEditionOpensTheReaderOnceAndNotAgainWhenTheKioskIsRecreated() throws Exception {
        startKiosk();
        mController.pause();
        // The extra asks the kiosk to open edition 7 from the stack widget; it is carried on a
        // copy of LAUNCHER.
        mController = Robolectric.buildActivity(MainActivity.class, new Intent(LAUNCHER)
                .putExtra("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", 7L)).setup();
        mActivity = mController.get();
        settle();
        List<String> started = new ArrayList<>();
        for (String next = nextStarted(); next != null; next = nextStarted()) {
            started.add(next);
        }
        assertTrue(started.toString(), started.contains(ReaderActivity.class.getName()));

        // recreate keeps the same intent and its extra, yet no reader may start a second time, so
        // the extra must not be acted on again.
        mController.recreate();
        mActivity = mController.get();
        settle();
        assertEquals(null, nextStarted());
    }

    @Test
    public void deleteModeDeletesDownloadedEditionsAndEndsWithTheLast() throws Exception {
        startKiosk();
        // With nothing on disk, the delete entry only shows a toast and delete mode stays off.
        menu(R.id.left_menu_delete_button);
        assertEquals(mActivity.getString(R.string.toast_no_covers_to_delete), ShadowToast.getTextOfLatestToast());
        assertFalse(deletableAdapter().isInDeleteMode());

        File edition8 = new File(FileHelper.getPathToEdition(8));
        File edition7 = new File(FileHelper.getPathToEdition(7));
        // Folders alone make editions 8 and 7 count as downloaded for delete mode.
        edition8.mkdirs();
        edition7.mkdirs();
        menu(R.id.left_menu_delete_button);
        assertTrue(deletableAdapter().isInDeleteMode());
        // A tap on the left menu icon while delete mode is on ends it.
        click(R.id.kiosk_toolbar_left_menu_icon);
        assertFalse(deletableAdapter().isInDeleteMode());

        menu(R.id.left_menu_delete_button);
        // Cell 0 is edition 8: deleting one of two editions leaves delete mode on, and deleting
        // the last one, edition 7 in cell 1, ends it.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        TestApp.waitUntil(() -> !edition8.exists());
        assertTrue(deletableAdapter().isInDeleteMode());
        grid().performItemClick(grid().getChildAt(1), 1, 0);
        TestApp.waitUntil(() -> !deletableAdapter().isInDeleteMode());
        assertFalse(edition7.exists());
        assertFalse(deletableAdapter().isInDeleteMode());
    }

    /** An edition as the reader stores it: its first page with a text widget. */
    private static Page storePage(long editionId, String text) {
        // Ids follow editionId * 100 + 1, so edition 1 gets page 101, and the widget reuses the
        // page id.
        Edition edition = new Edition(editionId);
        DatabaseAdapter.getInstance().getEditionsDao().create(edition);
        Page page = new Page();
        page.mId = editionId * 100 + 1;
        page.mEdition = edition;
        page.mPosition = 1;
        DatabaseAdapter.getInstance().getPagesDao().create(page);
        Widget widget = new Widget();
        widget.mId = page.mId;
        widget.mPage = page;
        widget.mType = "text";
        widget.mContent = text;
        DatabaseAdapter.getInstance().getWidgetsDao().create(widget);
        return page;
    }

    @Test
    public void bookmarksKeepTheirTitleBarAndDeleteModeDeletesThem() throws Exception {
        startKiosk();
        // Edition 1, with an empty text page, backs a single bookmark.
        DatabaseHelper.createBookmark(storePage(1, ""));

        menu(R.id.left_menu_bookmarks_button);
        View titleBar = mActivity.findViewById(R.id.kiosk_filter_title_container);
        // In the bookmarks list a tap on the title bar opens no filter overlay: the bar stays
        // visible and no seekbar exists.
        click(R.id.kiosk_filter_title_container);
        assertEquals(View.VISIBLE, titleBar.getVisibility());
        assertEquals(null, mActivity.findViewById(R.id.filter_overlay_date_range_seekbar));
        GridView bookmarks = (GridView) mActivity.findViewById(R.id.bookmarks_grid);
        TestApp.waitUntil(() -> bookmarks.getAdapter().getCount() == 1);
        assertEquals(1, bookmarks.getAdapter().getCount());
        menu(R.id.left_menu_delete_button);
        // In delete mode a tap on the single bookmark deletes it, and with none left the empty
        // text shows and delete mode ends.
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        TestApp.waitUntil(() -> bookmarks.getAdapter().getCount() == 0);

        assertTrue(DatabaseHelper.getBookmarks().isEmpty());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.bookmarks_empty_text).getVisibility());
        assertFalse(deletableAdapter().isInDeleteMode());
    }

    /** The started kiosk registers for pushes; a push's notification opens the kiosk with its dialog. */
    @Test
    public void aPushMessageIsNotifiedAndItsTapOpensItsDialog() throws Exception {
        startKiosk();
        // The push registration id is stored asynchronously, so the test waits for it; it must
        // then be the only token the server holds for this auth token.
        TestApp.waitUntil(() -> PreferencesHelper.getGcmRegistrationId() != null);
        assertEquals(List.of(PreferencesHelper.getGcmRegistrationId()), mServer.getPushTokens(PreferencesHelper.getAuthToken()));

        // The broadcast imitates a received push addressed to this package, with its text in the
        // message extra.
        mActivity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mActivity.getPackageName())
                .putExtra("message", "New edition out"));
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is unwrapped to its saved intent, which is delivered
        // both to the running kiosk and to a freshly built one.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        mController.newIntent(tap);
        assertPushDialog("New edition out");
        mController.pause();
        mController = Robolectric.buildActivity(MainActivity.class, tap).setup();
        mActivity = mController.get();
        assertPushDialog("New edition out");

        // An empty push message shows no dialog, so the latest dialog is still the one dismissed
        // above.
        mController.newIntent(new Intent(mActivity, MainActivity.class).putExtra(MainActivity.INTENT_KEY_PUSH_MESSAGE, ""));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /**
     * Dismisses the dialog after the checks, so the next call sees only a dialog shown after this
     * one.
     */
    private void assertPushDialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(mActivity.getString(R.string.push_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
    }

    /**
     * The title bar hides while the overlay is open; the seekbar is returned through an unchecked
     * cast.
     */
    private RangeSeekBar<Integer> openFilter() throws Exception {
        click(R.id.kiosk_filter_icon);
        assertEquals(View.GONE, mActivity.findViewById(R.id.kiosk_filter_title_container).getVisibility());
        return (RangeSeekBar<Integer>) mActivity.findViewById(R.id.filter_overlay_date_range_seekbar);
    }

    /** Months count from January of the earliest publish date, 2014: 13 is February 2015. */
    private void applyFilter(int categoryPosition, int monthFrom, int monthTo) throws Exception {
        RangeSeekBar<Integer> months = openFilter();
        ((Spinner) mActivity.findViewById(R.id.filter_overlay_fragment_category_spinner)).setSelection(categoryPosition);
        months.setSelectedMaxValue(monthTo);
        months.setSelectedMinValue(monthFrom);
        click(R.id.filter_overlay_fragment_apply_button);
        // Applying the filter shows a progress dialog while covers load, so its closing marks the
        // end.
        TestApp.waitUntil(() -> !ProgressDialogHelper.isShowing());
    }

    @Test
    public void filterOverlayFiltersCoversByCategoryAndMonthsResetsAndCloses() throws Exception {
        startKiosk();
        // Category position 2 with months 13 to 15 makes one request that holds both the category
        // path and the date range; the grid then lists two covers, the later month first.
        applyFilter(2, 13, 15);
        assertTrue(mServer.requests.contains("GET /categories/2/covers?date_from=2015-02-01&date_to=2015-04-30"));
        assertEquals("[Match Day 04/2015, Match Day 03/2015]", coverTitles());
        assertEquals("SPORTS", title());
        // An applied filter leaves the icon activated.
        assertTrue(mActivity.findViewById(R.id.kiosk_filter_icon).isActivated());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.kiosk_filter_title_container).getVisibility());

        openFilter();
        // Reset returns to all four covers and clears the activated state of the icon.
        click(R.id.filter_overlay_fragment_reset_button);
        TestApp.waitUntil(() -> "ALL EDITIONS".equals(title()) && grid().getAdapter().getCount() == 4);
        assertEquals("ALL EDITIONS", title());
        assertEquals(4, grid().getAdapter().getCount());
        assertFalse(mActivity.findViewById(R.id.kiosk_filter_icon).isActivated());

        openFilter();
        // Back closes the overlay and shows the title bar again.
        mActivity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.kiosk_filter_title_container).getVisibility());
        assertFalse(UiUtils.isFilterOverlayFragmentVisible(mActivity.getSupportFragmentManager()));
        openFilter();
        click(R.id.filter_overlay_fragment_close_button);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.kiosk_filter_title_container).getVisibility());
        // Closing the overlay also leaves the sliding menu with no ignored views.
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(mActivity.getSlidingMenu(), "mIgnoredViews")).size());
    }

    @Test
    public void filterOverlayFiltersOfflineFromTheDatabaseAndOpensBeforeTheFirstSync() throws Exception {
        // Only a restart and no server, so the overlay has to open before any data is synced.
        TestApp.restart();
        launch();
        openFilter();
        // Without stored editions, the from-date button starts at a default month.
        assertEquals("January 2000", ((TextView) mActivity.findViewById(R.id.filter_overlay_fragment_date_from_button)).getText());
        click(R.id.filter_overlay_fragment_close_button);
        mServer = TestApp.startServer();
        retry();
        // With a null active network the app sees itself as offline, so the filter is computed
        // from stored covers.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mServer.requests.clear();

        // Position 0 is all categories; months 13 and 14 match two stored covers.
        applyFilter(0, 13, 14);
        assertNoDataRequest();
        assertEquals("[Culture Weekly 03/2015, Match Day 03/2015]", coverTitles());

        // With an unknown selected category, a new launch still filters offline, and reset brings
        // back all four covers.
        PreferencesHelper.setSelectedCategoryId(42);
        launch();
        applyFilter(0, 13, 14);
        openFilter();
        click(R.id.filter_overlay_fragment_reset_button);
        TestApp.waitUntil(() -> grid().getAdapter().getCount() == 4);
        assertEquals(4, grid().getAdapter().getCount());
    }

    /** Offline, only Volley's image requests still reach the server stand-in. */
    private void assertNoDataRequest() {
        for (String request : mServer.requests) {
            assertTrue(request, request.startsWith("GET /images/"));
        }
    }

    /**
     * Titles are read from the adapter's items rather than from views, so covers that are not laid
     * out count too.
     */
    private String coverTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            titles.add(((Cover) grid().getAdapter().getItem(i)).mTitle);
        }
        return titles.toString();
    }

    /**
     * Types the phrase, taps the search icon and waits for the progress dialog to close; the
     * returned list can be null when the phrase was refused.
     */
    private StickyListHeadersListView search(String phrase) throws Exception {
        ((EditText) mActivity.findViewById(R.id.kiosk_toolbar_search_input)).setText(phrase);
        click(R.id.kiosk_toolbar_search_icon);
        TestApp.waitUntil(() -> !ProgressDialogHelper.isShowing());
        return (StickyListHeadersListView) mActivity.findViewById(R.id.search_results_list);
    }

    @Test
    public void searchNeedsThreeCharactersFindsOnTheServerFiltersOpensTheHitAndCloses() throws Exception {
        startKiosk();
        // A two-character phrase is refused with a toast, and the covers fragment stays.
        search("ma");
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.middle_menu_fragment) instanceof CoversFragment);
        assertEquals(mActivity.getString(R.string.toast_search_phrase_not_valid), ShadowToast.getTextOfLatestToast());

        StickyListHeadersListView results = search("marathon");
        assertTrue(mServer.requests.contains("POST /search"));
        // The title counts the results and the editions in the server's answer.
        assertEquals("4 RESULTS / 4 EDITIONS", title());
        assertEquals(4, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.kiosk_search_close_icon).getVisibility());
        results.getWrappedList().performItemClick(results.getWrappedList().getChildAt(0), 0, 0);
        Intent reader = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("search_result").contains("\"page_id\":101"));
        // The analytics line for an opened hit joins the app name, the edition title and a number
        // with |.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(
                log -> log.msg.startsWith("logEvent search_result_started_download")
                        && log.msg.contains("editionId=" + mActivity.getString(R.string.app_name) + "|City Report 01/2015|1")));

        applyFilter(0, 12, 12);
        // Filtering while results are shown repeats the search, with the month range added to the
        // POST body; months 12 to 12 narrow four results to one.
        assertEquals("{\"query\":\"marathon\",\"date_from\":\"2015-01-01\",\"date_to\":\"2015-01-31\"}", mServer.lastBody);
        assertEquals("1 RESULTS / 1 EDITIONS", title());

        // Closing the search returns to the covers fragment and empties the input.
        click(R.id.kiosk_search_close_icon);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.middle_menu_fragment) instanceof CoversFragment);
        assertEquals("", ((EditText) mActivity.findViewById(R.id.kiosk_toolbar_search_input)).getText().toString());
    }

    @Test
    public void offlineSearchFindsThePhraseInStoredEditions() throws Exception {
        startKiosk();
        // Edition 7 gets a stored page whose text widget holds the phrase inside markup, which the
        // offline search must still find.
        storePage(7, "<p>The marathon</p>");
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mServer.requests.clear();

        StickyListHeadersListView results = search("marathon");
        assertNoDataRequest();
        // A toast says the search ran offline, and the one stored page is the only result.
        assertEquals(mActivity.getString(R.string.toast_offline_search), ShadowToast.getTextOfLatestToast());
        assertEquals("1 RESULTS / 1 EDITIONS", title());
        assertEquals(1, results.getAdapter().getCount());
    }
}

