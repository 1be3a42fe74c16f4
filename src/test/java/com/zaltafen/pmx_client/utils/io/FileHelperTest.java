/*
 * Checks that deleting all downloaded editions clears every edition folder and the edition JSON
 * URL stored on a cover. The deletion runs asynchronously, so the test waits for its listener
 * before checking the results.
 */
package com.zaltafen.pmx_client.utils.io;

import com.zaltafen.pmx_client.TestApp;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.zaltafen.pmx_client.utils.DeletionHelperTest.downloadedCover;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    @Test
    public void logoutDeletesEveryDownloadedEdition() throws Exception {
        TestApp.restart();
        downloadedCover(5);
        downloadedCover(6);
        // A one-element array lets the anonymous listener set the flag, because a captured local
        // variable must be effectively final.
        final boolean[] done = {false};

        FileHelper.deleteAndCancelAllDownloadedEditionsAsync(new AutomatikInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                done[0] = true;
            }
        });
        TestApp.waitUntil(() -> done[0]);

        assertTrue(done[0]);
        assertEquals(0, FileHelper.getAmountOfEditionsOnDisk());
        // Besides the folders, the stored cover of edition 6 must lose its edition JSON URL.
        assertNull(DatabaseHelper.getCover(6).mEditionJsonUrl);
    }
}
