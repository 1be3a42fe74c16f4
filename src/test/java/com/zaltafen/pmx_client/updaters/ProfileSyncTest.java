/*
 * Runs the profile, covers, promotion and next-covers updaters against a local content server that
 * serves a data folder, and checks what each sync stores. Setup restarts the app, points the base
 * URL at the server's port, reruns onCreate and waits until an account exists before any sync is
 * requested. Each updater reports through a Recorder, and update blocks until a callback has set
 * the outcome string that the tests compare.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AccountCreationListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.utils.AccountHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerUrlHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * K1/K3/K2: the profile sync stores categories (with "All" 0 and "filtered" -1), lists, API URLs,
 * covers and promotions; a second sync is not modified; the next covers page is added.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {

    /**
     * Started on a free port before each test and stopped after it.
     */
    private ContentServer mServer;

    /**
     * Records the last callback an updater gave.
     */
    private static class Recorder<T> implements UpdateListener<T> {
        /**
         * Null until an outcome callback fires; a failed response also appends its message.
         */
        String mCallback;

        @Override
        public void onJsonParsed(T result) {
        }

        @Override
        public void onDatabaseUpdated(T result) {
            mCallback = "updated";
        }

        @Override
        public void onDatabaseUpdateFailed() {
            mCallback = "updateFailed";
        }

        @Override
        public void onResponseFailed(String message) {
            mCallback = "responseFailed " + message;
        }

        @Override
        public void onNothingDidChange() {
            mCallback = "notModified";
        }
    }

    @Before
    public void setUp() throws Exception {
        PMXApplication application = TestApp.restart();
        // Port 0 lets the system pick a free port, which is read back through getPort.
        mServer = ContentServer.start(0, new File("stubs/server/data"));
        Branding.setString(Branding.BASE_URL, "http://localhost:" + mServer.getPort() + "/");
        // onCreate runs again after the base URL changes, so the app is set up against this
        // server.
        application.onCreate();
        // A one-element array lets the anonymous listener set a flag that the wait lambda can
        // read.
        final boolean[] created = {false};
        AccountHelper.handleCreateAccountRequest(application, new AccountCreationListener() {
            @Override
            public void onAccountCreatedOrUpdated() {
                created[0] = true;
            }

            @Override
            public void onAccountCreationFailed() {
            }
        });
        TestApp.waitUntil(() -> created[0]);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static <T> String update(BaseUpdater<T> updater, Recorder<T> recorder) throws Exception {
        // The request completes asynchronously. Each call needs a fresh Recorder, because an
        // already-set mCallback would end the wait at once.
        updater.requestUpdate();
        TestApp.waitUntil(() -> recorder.mCallback != null);
        return recorder.mCallback;
    }

    private static String syncProfile() throws Exception {
        Recorder<Profile> recorder = new Recorder<>();
        return update(new ProfileUpdater(recorder), recorder);
    }

    @Test
    public void profileSyncStoresProfileCoversAndPromotionsThenIsNotModified() throws Exception {
        assertEquals("updated", syncProfile());

        // News, Sports, Culture, "All" and "filtered"
        assertEquals(5, DatabaseHelper.getCategories().size());
        assertTrue(DatabaseHelper.isCategoryInDatabase(Category.CATEGORY_ID_FILTERED));
        Category all = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        // The All category's covers URL is the one the covers sync below requests.
        assertTrue(all.mCoversUrl.endsWith("/covers"));
        assertEquals(2, DatabaseHelper.getSubscriptionTypes().size());
        assertEquals(2, DatabaseHelper.getSpecialInterests().size());
        assertEquals(1, DatabaseHelper.getExternalLinks().size());
        assertTrue(ServerUrlHolder.getPromotionUrl().endsWith("/promotions"));
        assertTrue(PreferencesHelper.getApiUrls().mSearchUrl.endsWith("/search"));

        Recorder<CoversContainer> coversRecorder = new Recorder<>();
        assertEquals("updated", update(new CoversUpdater(all, coversRecorder), coversRecorder));
        // The first covers page puts four covers into category 0.
        assertEquals(4, DatabaseHelper.getCoversOfCategory(Category.CATEGORY_ID_ALL).size());

        Recorder<PromotionsContainer> promotionsRecorder = new Recorder<>();
        assertEquals("updated", update(new PromotionElementsUpdater(promotionsRecorder), promotionsRecorder));
        assertEquals(2, DatabaseHelper.getPromotionElements().size());
        // After the promotion sync, cover 8 must report itself as promoted.
        assertTrue(DatabaseHelper.getCover(8).isPromoted());

        // An unchanged repeat of the profile sync ends in onNothingDidChange.
        assertEquals("notModified", syncProfile());
    }

    @Test
    public void nextCoversPageIsAdded() throws Exception {
        syncProfile();
        Category all = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        Recorder<CoversContainer> recorder = new Recorder<>();
        update(new CoversUpdater(all, recorder), recorder);

        recorder = new Recorder<>();
        // The next page adds four covers, for eight in total.
        assertEquals("updated", update(new NextCoversUpdater(all, recorder), recorder));

        assertEquals(8, DatabaseHelper.getCoversOfCategory(Category.CATEGORY_ID_ALL).size());
        // The category is read again from the database, so the checked page counters are the
        // persisted ones: page 2 of 2.
        Category stored = DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
        assertEquals(2, stored.mCurrentPageNumber);
        assertEquals(2, stored.mTotalPages);
    }
}
