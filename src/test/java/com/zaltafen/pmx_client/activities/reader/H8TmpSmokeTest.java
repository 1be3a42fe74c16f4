package com.zaltafen.pmx_client.activities.reader;

import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.PmxViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H8TmpSmokeTest {

    static void shot(android.app.Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(shot));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) { shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void reader() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PMXApplication app = TestApp.restart();

        ContentServer server = ContentServer.start(0, new File("stubs/server/data"));
        String base = "http://localhost:" + server.getPort() + "/";
        Branding.setString(Branding.BASE_URL, base);
        app.onCreate();
        AccountHelper.handleCreateAccountRequest(app, null);
        TestApp.waitUntil(() -> !PreferencesHelper.getAuthToken().isEmpty());
        Cover cover = new Cover();
        cover.mEditionId = 1;
        cover.mTitle = "City";
        cover.mEditionRequestUrl = base + "editions/1/download";
        DatabaseHelper.createOrUpdateCover(cover);

        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, ActivityLauncher.getReaderIntent(app, cover)).setup();
        ReaderActivity activity = controller.get();
        TestApp.waitUntil(() -> DatabaseHelper.isEditionInDatabase(1) && FileHelper.isFile(FileHelper.getPathToPage(1, 101)));
        TestApp.waitUntil(() -> false);
        PmxViewPager pager = (PmxViewPager) activity.findViewById(R.id.reader_fragment_view_pager);
        shot(activity, "/tmp/h8-port.png");
        activity.findViewById(R.id.slider_grip_button).performClick();
        TestApp.waitUntil(() -> false);
        shot(activity, "/tmp/h8-menu.png");
        activity.findViewById(R.id.slider_grip_button).performClick();
        System.out.println("H8 requests " + server.requests);
        System.out.println("H8 pager count " + pager.getAdapter().getCount() + " children " + pager.getChildCount() + " current " + pager.getCurrentItem());
        System.out.println("H8 progress container " + activity.findViewById(R.id.reader_fragment_progress_container).getVisibility());
        System.out.println("H8 files " + java.util.Arrays.toString(new File(FileHelper.getPathToEdition(1)).list()));
        activity.findViewById(R.id.toolbar_button_search).performClick();
        activity.findViewById(R.id.toolbar_button_bookmark).performClick();
        activity.findViewById(R.id.page_bookmark_button).performClick();
        TestApp.waitUntil(() -> false);
        System.out.println("H8 bookmarks " + DatabaseHelper.getBookmarksOfEdition(1).size());
        activity.findViewById(R.id.toolbar_button_page).performClick();
        TestApp.waitUntil(() -> false);
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.reader_toolbar_list);
        System.out.println("H8 toolbar list " + list.getAdapter().getCount());
        activity.findViewById(R.id.toolbar_button_share).performClick();
        TestApp.waitUntil(() -> false);
        activity.findViewById(R.id.sharing_fragment_facebook_button).performClick();
        TestApp.waitUntil(() -> false);
        System.out.println("H8 fb toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " sharing list " + list.getAdapter().getCount());
        activity.findViewById(R.id.toolbar_button_search).performClick();
        ((android.widget.EditText) activity.findViewById(R.id.reader_toolbar_search_input)).setText("Orchestra");
        activity.findViewById(R.id.reader_toolbar_search_input_container).findViewWithTag(null);
        ((android.widget.EditText) activity.findViewById(R.id.reader_toolbar_search_input)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        TestApp.waitUntil(() -> false);
        System.out.println("H8 search results " + list.getAdapter().getCount() + " first " + list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.waitUntil(() -> false);
        System.out.println("H8 after search click current " + pager.getCurrentItem());
        com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView overlay = (com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView) pager.getChildAt(0).findViewById(R.id.overlay);
        View image = pager.getChildAt(0).findViewById(R.id.pager_image);
        System.out.println("H8 overlay " + overlay.getWidth() + "x" + overlay.getHeight() + " children " + overlay.getChildCount() + " hit " + overlay.getWidgetIdAt(overlay.getWidth() / 2f, overlay.getHeight() * 0.3f));
        for (int i = 0; i < overlay.getChildCount(); i++) { View h = overlay.getChildAt(i); System.out.println("H8 hz " + h.getLeft() + "," + h.getTop() + " " + h.getWidth() + "x" + h.getHeight()); }
        long t = android.os.SystemClock.uptimeMillis();
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() * 0.3f, 0));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() * 0.3f, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().contains("Article")) { System.out.println("H8 started " + next); next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity(); }
        System.out.println("H8 article " + next);
        controller.pause().stop().destroy();

        Cover again = DatabaseHelper.getCover(1);
        int before = server.requests.size();
        controller = Robolectric.buildActivity(ReaderActivity.class, ActivityLauncher.getReaderIntent(app, again)).setup();
        TestApp.waitUntil(() -> false);
        System.out.println("H8 reopen requests " + server.requests.subList(before, server.requests.size()) + " pager " + ((PmxViewPager) controller.get().findViewById(R.id.reader_fragment_view_pager)).getAdapter().getCount());
        controller.pause().stop().destroy();

        android.content.Intent i1 = new android.content.Intent(app, ArticleActivity.class).putExtra("widget_id", 1L);
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, i1).setup().get();
        System.out.println("H8 article text " + ((android.widget.TextView) article.findViewById(R.id.article_activity_text)).getText());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, new android.content.Intent(app, ImageGalleryActivity.class).putExtra("widget_id", 2L)).setup().get();
        System.out.println("H8 gallery " + ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.image_gallery_pager)).getAdapter().getCount());
        WidgetActivity widgetActivity = Robolectric.buildActivity(WidgetActivity.class, new android.content.Intent(app, WidgetActivity.class).putExtra("widget_id", 6L)).setup().get();
        System.out.println("H8 widget url " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) widgetActivity.findViewById(R.id.reader_web_view)).getLastLoadedUrl());
        ImageClippingActivity clip = Robolectric.buildActivity(ImageClippingActivity.class, new android.content.Intent(app, ImageClippingActivity.class).putExtra("widget_id", 3L)).setup().get();
        System.out.println("H8 clip " + ((android.widget.ImageView) clip.findViewById(R.id.image_clipping_image)).getDrawable());

        Cover paid = new Cover();
        paid.mEditionId = 3;
        paid.mTitle = "Paid";
        paid.mEditionRequestUrl = base + "editions/3/download";
        DatabaseHelper.createOrUpdateCover(paid);
        controller = Robolectric.buildActivity(ReaderActivity.class, ActivityLauncher.getReaderIntent(app, paid)).setup();
        activity = controller.get();
        TestApp.waitUntil(() -> DatabaseHelper.isEditionInDatabase(3) && FileHelper.isFile(FileHelper.getPathToPage(3, 302)));
        TestApp.waitUntil(() -> false);
        pager = (PmxViewPager) activity.findViewById(R.id.reader_fragment_view_pager);
        System.out.println("H8 paid pager count " + pager.getAdapter().getCount() + " jump " + activity.findViewById(R.id.reader_jump_to_payment_page_button).getVisibility());
        activity.findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        TestApp.waitUntil(() -> false);
        shot(activity, "/tmp/h8-pay.png");
        android.view.View buy = activity.findViewById(R.id.purchase_fragment_purchase_button);
        if (buy != null) { buy.performClick(); TestApp.waitUntil(() -> false); }
        System.out.println("H8 buy " + buy + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("H8 paid current " + pager.getCurrentItem() + " title " + activity.findViewById(R.id.reader_payment_page_title) + " payicon " + activity.findViewById(R.id.toolbar_button_payment).getVisibility());
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w470dp-h320dp-land")
    public void landscape() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PMXApplication app = TestApp.restart();
        com.zaltafen.pmx_client.database.DatabaseAdapter.getInstance().getEditionsDao();
        ContentServer server = ContentServer.start(0, new File("stubs/server/data"));
        String base = "http://localhost:" + server.getPort() + "/";
        Branding.setString(Branding.BASE_URL, base);
        app.onCreate();
        AccountHelper.handleCreateAccountRequest(app, null);
        TestApp.waitUntil(() -> !PreferencesHelper.getAuthToken().isEmpty());
        Cover cover = new Cover();
        cover.mEditionId = 1;
        cover.mTitle = "City";
        cover.mEditionRequestUrl = base + "editions/1/download";
        DatabaseHelper.createOrUpdateCover(cover);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, ActivityLauncher.getReaderIntent(app, cover)).setup();
        ReaderActivity activity = controller.get();
        TestApp.waitUntil(() -> FileHelper.isFile(FileHelper.getPathToPage(1, 104)));
        TestApp.waitUntil(() -> false);
        PmxViewPager pager = (PmxViewPager) activity.findViewById(R.id.reader_fragment_view_pager);
        System.out.println("H8L pager count " + pager.getAdapter().getCount() + " current " + pager.getCurrentItem());
        pager.setCurrentItem(2);
        TestApp.waitUntil(() -> false);
        com.zaltafen.pmx_client.views.ImageZoomView image = (com.zaltafen.pmx_client.views.ImageZoomView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.pager_image);
        System.out.println("H8L last drawable " + image.getDrawable() + " hq " + image.mIsHighQuality + " w " + image.getOriginalWidth());
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new android.graphics.Canvas(shot));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/h8-land.png")) { shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void voucher() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PMXApplication app = TestApp.restart();
        ContentServer server = ContentServer.start(0, new File("stubs/server/data"));
        String base = "http://localhost:" + server.getPort() + "/";
        Branding.setString(Branding.BASE_URL, base);
        app.onCreate();
        AccountHelper.handleCreateAccountRequest(app, null);
        TestApp.waitUntil(() -> !PreferencesHelper.getAuthToken().isEmpty());
        Cover cover = new Cover();
        cover.mEditionId = 6;
        cover.mTitle = "V";
        cover.mEditionRequestUrl = base + "editions/6/download";
        DatabaseHelper.createOrUpdateCover(cover);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, ActivityLauncher.getReaderIntent(app, cover)).setup();
        ReaderActivity activity = controller.get();
        TestApp.waitUntil(() -> FileHelper.isFile(FileHelper.getPathToPage(6, 602)));
        TestApp.waitUntil(() -> false);
        PmxViewPager pager = (PmxViewPager) activity.findViewById(R.id.reader_fragment_view_pager);
        System.out.println("H8V before " + pager.getAdapter().getCount());
        activity.findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        TestApp.waitUntil(() -> false);
        ((android.widget.EditText) activity.findViewById(R.id.voucher_fragment_code_input)).setText("FREEMAG2015");
        activity.findViewById(R.id.voucher_fragment_redeem_button).performClick();
        TestApp.waitUntil(() -> FileHelper.isFile(FileHelper.getPathToPage(6, 604)));
        TestApp.waitUntil(() -> false);
        System.out.println("H8V after " + pager.getAdapter().getCount() + " current " + pager.getCurrentItem() + " requests " + server.requests);
        controller.pause().stop().destroy();
        server.stop();
    }
}
