package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H11ScratchTest {

    static void shot(android.app.Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(shot));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) { shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }

    static void taps(KioskReader r, long... ids) throws Exception {
        for (long id : ids) {
            try {
                r.tap(id);
                Intent i;
                String s = "";
                while ((i = r.started()) != null) s += " " + i + " " + i.getExtras();
                System.out.println("H11 tap " + id + " ->" + s + " toast " + ShadowToast.getTextOfLatestToast());
            } catch (Exception e) {
                System.out.println("H11 tap " + id + " failed " + e);
            }
        }
    }

    @Test
    public void free() throws Exception {
        ShadowLog.stream = System.out;
        KioskReader r = new KioskReader().open(1);
        try {
            HotzoneContainerView overlay = (HotzoneContainerView) r.page().findViewById(R.id.overlay);
            System.out.println("H11 overlay " + overlay.getWidth() + "x" + overlay.getHeight() + " children " + overlay.getChildCount());
            taps(r, 1, 2, 3, 4, 5, 6);
            System.out.println("H11 files " + java.util.Arrays.toString(new java.io.File(FileHelper.getPathToEdition(1)).list()));
            System.out.println("H11 dl bar " + r.mReader.findViewById(R.id.reader_download_progress_bar).getVisibility());
            android.view.ViewGroup container = (android.view.ViewGroup) r.page().findViewById(R.id.reader_page_item);
            for (int i = 0; i < container.getChildCount(); i++) System.out.println("H11 child " + container.getChildAt(i));
            shot(r.mReader, "/tmp/h11/video.png");
            taps(r, 4, 5);
        } finally {
            r.stop();
        }
    }

    @Test
    public void others() throws Exception {
        ShadowLog.stream = System.out;
        KioskReader r = new KioskReader().open(2);
        taps(r, 11, 12, 13);
        r.stop();
        r = new KioskReader().open(4);
        taps(r, 23, 24, 25);
        r.stop();
        r = new KioskReader().open(5);
        taps(r, 32, 33, 34);
        r.stop();
        r = new KioskReader().open(7);
        taps(r, 42);
        r.stop();
        r = new KioskReader().open(3);
        taps(r, 17);
        System.out.println("H11 cur " + r.mPager.getCurrentItem());
        r.stop();
    }
}
