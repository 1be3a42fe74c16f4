/*
 * Tests StorageLimitHandler with a limit of one edition on disk. Each test uses downloadedCover to
 * put editions on disk: the cover goes into the database and its edition folder is created. Each
 * test then calls the handler and counts how often its open-cover and edition-deleted listeners
 * fire. The limit-reached dialog is off unless a test turns it on.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageLimitHandlerTest {

    private PMXApplication mApplication;
    /**
     * Counts open-cover callbacks. JUnit makes a new instance for each test, so this starts at 0
     * in every test.
     */
    private final int[] mOpened = {0};
    private final int[] mDeleted = {0};

    @Before
    public void setUp() throws Exception {
        mApplication = TestApp.restart();
        // keeps one edition
        PreferencesHelper.setEditionsCountSeekbarIndex(0);
        PreferencesHelper.setShowStorageLimitReachedDialog(false);
    }

    /**
     * lastOpened is in milliseconds. mkdirs returns false when the folder already exists, so the
     * assertion also fails if the same edition id is created twice.
     */
    static Cover downloadedCover(long editionId, long lastOpened) {
        Cover cover = new Cover();
        cover.mEditionId = editionId;
        cover.mLastOpenedDate = new Date(lastOpened);
        DatabaseHelper.createOrUpdateCover(cover);
        assertTrue(new File(FileHelper.getPathToEdition(editionId)).mkdirs());
        return cover;
    }

    private StorageLimitHandler createHandler() {
        StorageLimitHandler handler = new StorageLimitHandler(mApplication);
        handler.setOpenCoverListener(new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                mOpened[0]++;
            }
        });
        handler.setEditionDeletedListener(new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                mDeleted[0]++;
            }
        });
        return handler;
    }

    @Test
    public void closingAnEditionAtTheExactLimitDeletesNothing() {
        // With one edition on disk and a limit of one, closing it must open the cover listener
        // once and leave the edition in place.
        downloadedCover(1, 1000);
        PreferencesHelper.setShowStorageLimitReachedDialog(true);

        // Sets the dialog flag to true right before this call, so the closing path runs with the
        // limit-reached dialog enabled.
        createHandler().handleCloseEdition();

        assertEquals(1, mOpened[0]);
        assertEquals(1, FileHelper.getAmountOfEditionsOnDisk());
    }

    @Test
    public void openingANewCoverAtTheLimitDeletesTheLeastRecentlyOpenedEdition() throws Exception {
        // Edition 2 was opened at 1000, before edition 1 at 2000, so it is the least recently
        // opened and should be deleted when edition 3 is opened.
        downloadedCover(1, 2000);
        downloadedCover(2, 1000);
        Cover newCover = new Cover();
        newCover.mEditionId = 3;

        createHandler().handleOpenCover(newCover);
        // Deletion finishes asynchronously, so the test blocks until the deleted listener has
        // fired at least once.
        TestApp.waitUntil(() -> mDeleted[0] > 0);

        assertEquals(1, mOpened[0]);
        assertFalse(FileHelper.isExisting(FileHelper.getPathToEdition(2)));
        assertTrue(FileHelper.isExisting(FileHelper.getPathToEdition(1)));
    }
}
