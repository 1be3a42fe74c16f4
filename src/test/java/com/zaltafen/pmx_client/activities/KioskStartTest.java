/*
 * One Robolectric test drives the whole start of the kiosk. The content server is bound to the
 * port in the branding's BASE_URL, MainActivity is built from a launcher intent and Retry is
 * tapped through KioskMenu.retry. The test waits for the first cover image before it reads texts
 * out of the view tree. texts walks any view depth-first and collects the text of every TextView
 * it meets.
 */
package com.zaltafen.pmx_client.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.utils.Branding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the server stand-in on the branding's port, then the app from its launcher intent as
 * Android starts it. The user taps Retry on the first-start dialog, the kiosk syncs, a PNG of the
 * window goes to target/kiosk.png and what the kiosk shows is printed; a tap on a cover opens the
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class KioskStartTest {

    @Test
    public void startShowsTheServersCategoriesAndCoversAndOpensTheReader() throws Exception {
        // Restarting first loads Branding fresh so BASE_URL can be read; the server must then
        // listen on that exact port, because here the app is not pointed at a free port as
        // TestApp.startServer does.
        TestApp.restart();
        int port = Uri.parse(Branding.getString(Branding.BASE_URL)).getPort();
        ContentServer server = ContentServer.start(port, new File("stubs/server/data"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

            KioskMenu.retry(activity);
            final GridView grid = (GridView) activity.findViewById(R.id.covers_grid);

            // Only the first cell's image is awaited; its drawable turns into a BitmapDrawable
            // once the cover bitmap has been set.
            final ImageView firstImage = (ImageView) grid.getChildAt(0).findViewById(R.id.covers_grid_item_image);
            TestApp.waitUntil(() -> firstImage.getDrawable() instanceof BitmapDrawable);
            // The grid's cells swing in one after another.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

            List<String> categories = texts(activity.findViewById(R.id.left_menu_category_buttons_container));
            List<String> covers = new ArrayList<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                covers.addAll(texts(grid.getChildAt(i).findViewById(R.id.covers_grid_item_title)));
            }
            System.out.println("Kiosk categories: " + categories);
            System.out.println("Kiosk covers: " + covers);
            View window = activity.getWindow().getDecorView();
            // The window is drawn into a bitmap of its own size; the class-level native graphics
            // mode makes this render real pixels for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/kiosk.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertTrue(categories.size() >= 3);
            assertTrue(!covers.isEmpty());

            // The item id is taken from the adapter, so the click carries the same id a real tap
            // on cell 0 would.
            grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
            TestApp.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(ReaderActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopping in finally frees the fixed port even when an assertion fails, so a later
            // test can bind it again.
            server.stop();
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
