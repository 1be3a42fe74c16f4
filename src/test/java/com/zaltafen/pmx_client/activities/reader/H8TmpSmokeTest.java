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
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class H8TmpSmokeTest {

    @Test
    public void reader() throws Exception {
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
        controller.pause().stop().destroy();
        server.stop();
    }
}
