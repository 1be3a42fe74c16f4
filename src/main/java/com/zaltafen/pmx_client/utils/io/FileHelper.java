/*
 * Derives every storage path from the app's files directory and ids, so callers never build paths
 * themselves. It scans the editions folder to find downloaded editions, walks folder trees to
 * count files, sum sizes or delete them, and writes bookmark thumbnails. The slow tree walks run
 * through Utils.executeBackgroundTask inside an AutomaticInvokerTask that hands its result to the
 * listener; getEditionFileSizeTask instead returns the task unstarted. Deleting all editions also
 * involves DownloadManager, to cancel downloads, and the database, to clear each cover's edition
 * JSON URL.
 */
package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Disk layout of the app below its files directory: cover images at the top, one folder per
 * edition in "editions" (page images and widget files) and bookmark thumbnails in "bookmarks".
 */
public class FileHelper {

    private static final String LOG_TAG = FileHelper.class.getSimpleName();
    private static final String EDITIONS_FOLDER = "editions";
    private static final String BOOKMARKS_FOLDER = "bookmarks";
    /**
     * Decodes each side at a quarter of its size, e.g. a 2048x1536 page becomes 512x384, a
     * sixteenth of the pixels.
     */
    private static final int THUMBNAIL_SAMPLE_SIZE = 4;

    /* =============================================================== *
     *                              PATHS
     * =============================================================== */

    private static File getFilesDir() {
        return PMXApplication.getInstance().getFilesDir();
    }

    private static File getEditionsFolder() {
        return new File(getFilesDir(), EDITIONS_FOLDER);
    }

    public static String getPathToEdition(long editionId) {
        // The folder name is the decimal edition id, e.g. 42 gives files/editions/42;
        // getDownloadedEditionIds parses these names back, so they must stay numeric.
        return new File(getEditionsFolder(), String.valueOf(editionId)).getPath();
    }

    public static String getPathToPage(long editionId, long pageId) {
        return new File(getPathToEdition(editionId), "page_" + pageId).getPath();
    }

    public static String getPathToWidget(long editionId, long widgetId) {
        return new File(getPathToEdition(editionId), "widget_" + widgetId).getPath();
    }

    public static String getPathToBookmarkThumbnail(long bookmarkId) {
        // Thumbnails live outside the edition folders, so deleting an edition folder leaves them
        // in place.
        return new File(new File(getFilesDir(), BOOKMARKS_FOLDER), bookmarkId + ".png").getPath();
    }

    /**
     * The same file as Context.getFileStreamPath of the URL's file name.
     */
    public static String getPathToCover(String imageUrl) throws FileNameExtractionException {
        // Only the URL's file name is used, so two URLs that end in the same file name map to the
        // same file; a URL without an extractable name throws.
        return new File(getFilesDir(), Utils.extractFileName(imageUrl)).getPath();
    }

    /* =============================================================== *
     *                              CHECKS
     * =============================================================== */

    public static boolean isExisting(String path) {
        // A null path yields false instead of an exception.
        return path != null && new File(path).exists();
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    /* =============================================================== *
     *                          EDITIONS ON DISK
     * =============================================================== */

    /**
     * Every edition folder counts, also one whose download is still running.
     */
    public static List<Long> getDownloadedEditionIds() {
        List<Long> editionIds = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, and the result is
        // then an empty list.
        File[] editionFolders = getEditionsFolder().listFiles();

        if (editionFolders != null) {
            for (File editionFolder : editionFolders) {
                tryAddEditionId(editionIds, editionFolder);
            }
        }
        return editionIds;
    }

    /**
     * Plain files are skipped, and folders whose names are not numbers are logged and skipped; the
     * order of ids follows listFiles and is not sorted.
     */
    private static void tryAddEditionId(List<Long> editionIds, File editionFolder) {
        try {
            if (editionFolder.isDirectory()) {
                editionIds.add(Long.parseLong(editionFolder.getName()));
            }
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, ":: tryAddEditionId :: " + editionFolder);
        }
    }

    public static int getAmountOfEditionsOnDisk() {
        return getDownloadedEditionIds().size();
    }

    public static void getAmountOfFilesOnDiskOfEditionAsync(final long editionId,
                                                            AutomatikInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() throws Exception {
                return countFiles(new File(getPathToEdition(editionId)));
            }
        });
    }

    /**
     * Only regular files count; a folder adds 0 and only recurses. A folder with two page files
     * and a subfolder holding one widget file gives 3, and a missing path gives 0 because
     * listFiles returns null and isFile is false.
     */
    private static int countFiles(File file) {
        File[] children = file.listFiles();
        int count = file.isFile() ? 1 : 0;

        if (children != null) {
            for (File child : children) {
                count += countFiles(child);
            }
        }
        return count;
    }

    /* =============================================================== *
     *                              SIZES
     * =============================================================== */

    public static void getEditionsFolderSizeAsync(AutomatikInvokerTaskListener<Long> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Long>(listener) {
            @Override
            protected Long doInBackground() throws Exception {
                return getSize(getEditionsFolder());
            }
        });
    }

    /**
     * Returned unstarted, so the caller can keep it and cancel it.
     */
    public static AutomaticInvokerTask<Long> getEditionFileSizeTask(final long editionId,
                                                                    AutomatikInvokerTaskListener<Long> listener) {
        return new AutomaticInvokerTask<Long>(listener) {
            @Override
            protected Long doInBackground() throws Exception {
                return getSize(new File(getPathToEdition(editionId)));
            }
        };
    }

    /**
     * Same walk as countFiles, summing file lengths in bytes; a missing path gives 0.
     */
    private static long getSize(File file) {
        File[] children = file.listFiles();
        long size = file.isFile() ? file.length() : 0;

        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /* =============================================================== *
     *                             DELETION
     * =============================================================== */

    /**
     * Deletes a file or a folder with all it holds; a missing path is nothing to delete.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            deleteRecursively(new File(path));
        }
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty folder. Results are
     * ignored, so a file that cannot be deleted is left behind without notice.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();

        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Cancels every download and deletes every edition folder; the covers lose their edition JSON
     * URL, so an edition is requested anew the next time it is opened.
     */
    public static void deleteAndCancelAllDownloadedEditionsAsync(AutomatikInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                deleteAndCancelAllDownloadedEditions();
                return null;
            }
        });
    }

    /**
     * The set merges folders on disk with editions the download manager is handling, so an edition
     * that is only queued, with no folder yet, is still cancelled, and one that appears in both
     * lists is handled only once.
     */
    private static void deleteAndCancelAllDownloadedEditions() {
        final DownloadManager downloadManager = DownloadManager.getInstance();
        Set<Long> editionIds = new HashSet<>(getDownloadedEditionIds());
        editionIds.addAll(downloadManager.getDownloadingEditionIds());

        for (long editionId : editionIds) {
            // A download that is running or queued is cancelled before its cover is changed and
            // its folder removed.
            if (downloadManager.isDownloadRunning(editionId) || downloadManager.isDownloadInQueue(editionId)) {
                downloadManager.cancelEditionDownload(editionId);
            }
            tryRemoveEditionJsonUrlFromCover(editionId);
            deleteFile(getPathToEdition(editionId));
        }
    }

    private static void tryRemoveEditionJsonUrlFromCover(long editionId) {
        try {
            DatabaseHelper.removeEditionJsonUrlFromCover(editionId);
        } catch (CoverNotFoundException e) {
            // A missing cover is only logged; deleting that edition's folder still goes ahead.
            Log.e(LOG_TAG, ":: tryRemoveEditionJsonUrlFromCover ::", e);
        }
    }

    /* =============================================================== *
     *                        BOOKMARK THUMBNAILS
     * =============================================================== */

    /**
     * Writes a down-scaled copy of the bookmarked page's image; a page not yet on disk gets none.
     */
    public static void tryCreatePageBookmarkThumbnailAsync(final Bookmark bookmark) {
        // No listener is passed, so the caller gets neither a result nor an error.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                createPageBookmarkThumbnail(bookmark);
                return null;
            }
        });
    }

    private static void createPageBookmarkThumbnail(Bookmark bookmark) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
        // decodeFile returns null for a missing or undecodable image, and then nothing is written.
        Bitmap thumbnail = BitmapFactory.decodeFile(bookmark.getPageImagePath(), options);

        if (thumbnail != null) {
            writeBitmap(thumbnail, bookmark.getThumbnailPath());
            // Recycled only after it has been written, releasing its pixel memory at once.
            thumbnail.recycle();
        }
    }

    private static void writeBitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();

        // try-with-resources closes the stream even when compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
