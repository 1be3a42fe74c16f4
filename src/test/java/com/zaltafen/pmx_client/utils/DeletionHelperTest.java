/*
 * Checks that deleting one of two downloaded editions removes its folder and clears its cover's
 * edition JSON URL, while the other edition stays on disk.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeletionHelperTest {

    /**
     * A stored cover with an edition JSON URL and a page file in its edition folder.
     */
    public static Cover downloadedCover(long editionId) throws Exception {
        // Stores the cover and writes a 100-byte page file; the mkdirs assertion requires that the
        // edition folder did not exist beforehand.
        Cover cover = new Cover();
        cover.mEditionId = editionId;
        cover.mEditionJsonUrl = "http://localhost/editions/" + editionId + ".json";
        DatabaseHelper.createOrUpdateCover(cover);
        File page = new File(FileHelper.getPathToPage(editionId, 1));
        assertTrue(page.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write(new byte[100]);
        }
        return cover;
    }

    @Test
    public void deletingAnEditionFreesItsFolder() throws Exception {
        // The app is restarted inside the test, since the class has no setup method.
        TestApp.restart();
        Cover cover = downloadedCover(5);
        downloadedCover(6);
        final boolean[] done = {false};

        // Deletion runs asynchronously and reports through the listener, which sets the flag that
        // the wait polls.
        new DeletionHelper().deleteEditionAsync(cover, new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                done[0] = true;
            }
        });
        TestApp.waitUntil(() -> done[0]);

        assertTrue(done[0]);
        assertFalse(FileHelper.isExisting(FileHelper.getPathToEdition(5)));
        // The cover row remains, but its edition JSON URL is cleared.
        assertNull(DatabaseHelper.getCover(5).mEditionJsonUrl);
        // Edition 6 is the only edition left on disk.
        assertEquals(1, FileHelper.getAmountOfEditionsOnDisk());
    }
}
