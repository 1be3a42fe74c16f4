/*
 * Drives a reader kiosk through taps on page hotzones and checks the result of each tap. A tap can
 * start an activity built from the recorded intent, hand an implicit intent to another app, lay an
 * inline video over the page, move the pager or start a highlight animation. tapOpens and
 * tapStarts both tap, read the last started intent from the kiosk and assert on it. Every test
 * assigns mKiosk first, because tearDown stops it without a null check.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * R2: taps on a page's hotzones open every kind of widget; a tap beside them highlights them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderWidgetsTest {

    /**
     * Each test opens an edition by number, and tearDown stops it; a test that left it null would
     * fail in tearDown with a NullPointerException.
     */
    private KioskReader mKiosk;

    @After
    public void tearDown() {
        mKiosk.stop();
    }

    /** Taps the widget and builds the activity it started, which must be of the given class. */
    private <T extends android.app.Activity> T tapOpens(long widgetId, Class<T> activityClass) throws Exception {
        // The component check throws a NullPointerException if the tap started nothing or started
        // an implicit intent with no component.
        mKiosk.tap(widgetId);
        Intent intent = mKiosk.started();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and findViewById works on the returned activity.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Counterpart of tapOpens for implicit intents: only the action is checked, and the intent is
     * returned so callers can check its data, type or extras.
     */
    private Intent tapStarts(long widgetId, String action) throws Exception {
        mKiosk.tap(widgetId);
        Intent intent = mKiosk.started();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * Returns the URL that Robolectric's WebView shadow recorded from the last loadUrl call, not
     * what a page rendered.
     */
    private String loadedUrl(WebViewWidgetActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.reader_web_view)).getLastLoadedUrl();
    }

    @Test
    public void textImagesGalleryAudioAndInlineVideoOpenFromTheirHotzones() throws Exception {
        mKiosk = new KioskReader().open(1);

        ArticleActivity article = tapOpens(1, ArticleActivity.class);
        assertTrue(((TextView) article.findViewById(R.id.article_activity_text)).getText().toString().startsWith("Marathon"));
        // The gallery opened by widget 2 must page through two images.
        assertEquals(2, ((ViewPager) tapOpens(2, ImageGalleryActivity.class)
                .findViewById(R.id.image_gallery_pager)).getAdapter().getCount());
        assertNotNull(((android.widget.ImageView) tapOpens(3, ImageClippingActivity.class)
                .findViewById(R.id.image_clipping_image)).getDrawable());
        // Widget 6 opens a web view whose URL ends at a gallery image under the app's files
        // folder.
        assertTrue(loadedUrl(tapOpens(6, WidgetActivity.class)).endsWith("/files/gallery1.png"));

        // Audio is not played in the app; the tap hands an ACTION_VIEW intent with type audio/mp3
        // to another app, and its data path must name a file already on disk.
        Intent audio = tapStarts(5, Intent.ACTION_VIEW);
        assertEquals("audio/mp3", audio.getType());
        assertTrue(FileHelper.isFile(audio.getData().getPath()));

        // Tapping the video hotzone starts nothing and instead adds an AspectRatioVideoView to the
        // page layout; the next checks require it to match the hotzone's left edge and width.
        mKiosk.tap(4);
        ViewGroup page = (ViewGroup) mKiosk.page().findViewById(R.id.reader_page_item);
        AspectRatioVideoView video = video(page);
        View hotzone = ((HotzoneContainerView) page.findViewById(R.id.overlay)).getHotzoneView(4);
        assertEquals(hotzone.getLeft(), video.getLeft());
        assertEquals(hotzone.getWidth(), video.getWidth());
        // The controller is read from a private field and anchored by hand, so that its controls
        // are built and the full-screen button can be found among its children.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.setAnchorView(video);
        // Full screen hands the video to another app as a video/mp4 intent.
        fullScreenButton(controller).performClick();
        assertEquals("video/mp4", mKiosk.started().getType());
        // A second tap on the same hotzone removes the inline video, and the download progress bar
        // must be gone afterwards.
        mKiosk.tap(4);
        assertNull(video(page));
        assertEquals(View.GONE, mKiosk.mReader.findViewById(R.id.reader_download_progress_bar).getVisibility());
    }

    /** Another image of the edition is on disk, the tapped one is not: it is loaded and shown. */
    @Test
    public void theGalleryLoadsTheTappedImageAndOpensOnIt() throws Exception {
        mKiosk = new KioskReader().open(1);
        // The tapped widget's image file is deleted so the gallery must fetch it again, while the
        // edition's other image stays on disk.
        String tappedFile = DatabaseHelper.getWidget(51).getFilePath();
        assertTrue(new File(tappedFile).delete());

        ViewPager pager = (ViewPager) tapOpens(51, ImageGalleryActivity.class).findViewById(R.id.image_gallery_pager);
        // The image is loaded asynchronously, so the test polls until the adapter holds both
        // images.
        TestApp.waitUntil(() -> pager.getAdapter().getCount() == 2);
        // The pager must open on index 1, the tapped image, and not on the first item.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(FileHelper.isFile(tappedFile));
    }

    @Test
    public void linksMailPageLinksWebViewsMapsAndDeepLinksOpen() throws Exception {
        mKiosk = new KioskReader().open(2);
        assertTrue(loadedUrl(tapOpens(12, WidgetActivity.class)).startsWith("https://maps.google.com/maps?q=53.55"));
        tapOpens(11, WidgetActivity.class);
        // Each edition is closed before the next one is opened, so the kiosk holds one open reader
        // at a time.
        mKiosk.close();

        mKiosk.open(4);
        // Widget 23 leaves the app with an external ACTION_VIEW link, while widget 24 loads its
        // URL in the app's own web view activity.
        assertEquals("https://www.example.com/", tapStarts(23, Intent.ACTION_VIEW).getDataString());
        assertEquals("https://www.example.com/intern", loadedUrl(tapOpens(24, WebViewWidgetActivity.class)));
        mKiosk.close();

        mKiosk.open(5);
        // Mail links are wrapped in a chooser, and the actual send intent is carried in
        // EXTRA_INTENT.
        Intent mail = tapStarts(34, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        mKiosk.close();

        mKiosk.open(3);
        // A page link starts nothing; it moves this reader's pager, here to index 1.
        mKiosk.tap(17);
        assertEquals(1, mKiosk.mPager.getCurrentItem());
        mKiosk.close();

        mKiosk.open(7);
        mKiosk.tap(42);
        Intent deepLink = mKiosk.started();
        assertEquals(ReaderActivity.class.getName(), deepLink.getComponent().getClassName());
        // The default of -1 would show that the page index extra is missing.
        assertEquals(2, deepLink.getIntExtra(ReaderActivity.INTENT_KEY_PAGE_INDEX, -1));
        mKiosk.close();
        // Restarting the kiosk from the deep-link intent must land on page index 2 of the linked
        // edition's six pages.
        mKiosk.start(deepLink);
        assertEquals(2, mKiosk.mPager.getCurrentItem());
        assertEquals(6, mKiosk.mPager.getAdapter().getCount());
    }

    /** Highlighting fades a hotzone in and out in 1.5 s (its animation has run when the test looks). */
    @Test
    public void aTapBesideTheHotzonesHighlightsThem() throws Exception {
        mKiosk = new KioskReader().open(2);
        // The hotzone starts fully transparent, and the duration check shows that no 1500 ms
        // animation has been set on it yet.
        View hotzone = ((HotzoneContainerView) mKiosk.page().findViewById(R.id.overlay)).getHotzoneView(10);
        assertEquals(0f, hotzone.getAlpha(), 0f);
        assertTrue(hotzone.animate().getDuration() != 1500);

        // The tap lands outside every hotzone. After idling 500 ms, the highlight animation must
        // carry its 1500 ms duration and no intent may have been started.
        mKiosk.tapAt(300, 300, 1);
        KioskReader.idle(500);
        assertEquals(1500, hotzone.animate().getDuration());
        assertNull(mKiosk.started());
    }

    /**
     * Returns the first AspectRatioVideoView among the page's direct children, or null when none
     * is attached; nested views are not searched.
     */
    private static AspectRatioVideoView video(ViewGroup page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof AspectRatioVideoView) {
                return (AspectRatioVideoView) page.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Finds the full-screen control by its visible label. If that text changes or the control is
     * not a TextView, null is returned and the click throws.
     */
    private static View fullScreenButton(ViewGroup controller) {
        for (int i = 0; i < controller.getChildCount(); i++) {
            View child = controller.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString()
                    .equals(child.getContext().getString(R.string.video_full_screen))) {
                return child;
            }
        }
        return null;
    }
}
