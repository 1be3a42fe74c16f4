/*
 * Wraps calls to DatabaseHelper's static methods so each one is carried out by an
 * AutomaticInvokerTask handed to Utils.executeBackgroundTask. Every wrapper follows one pattern:
 * an anonymous AutomaticInvokerTask subclass captures the arguments, its doInBackground makes
 * exactly one DatabaseHelper call and returns that call's value (or null for Void tasks), and the
 * caller's AutomatikInvokerTaskListener, when there is one, goes into the task's constructor. No
 * state is kept between calls. Nothing here orders one task relative to another, so the wrappers
 * may be called in any order, and tasks started back to back are independent.
 */
package com.zaltafen.pmx_client.database;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.RequestFilter;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.List;

/**
 * A wrapper class around the {@link DatabaseHelper} that provides asynchronous methods for its longer running
 * operations. Returned data is passed through the {@link AutomatikInvokerTaskListener}.<br/>
 * For a synchronous version take a look at {@link DatabaseHelper}.
 */
public class AsyncDatabaseHelper
{

    /**
     * See the tooltip at {@link DatabaseHelper#isPageBookmarked(com.zaltafen.pmx_client.models.edition.Page)}
     */
    public static void isPageBookmarked(final Page page, AutomatikInvokerTaskListener<Boolean> listener)
    {
        // page is final because the anonymous task reads it inside doInBackground, and Java lets
        // an anonymous class read only final (or, from Java 8, effectively final) locals. The
        // listener is only handed to the constructor, so it needs no such marker.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener)
        {
            @Override
            protected Boolean doInBackground() throws Exception
            {
                // The Boolean from DatabaseHelper is returned unchanged as the task's result.
                // doInBackground declares throws Exception, so a failure in the query leaves this
                // method, and how it is handled is up to AutomaticInvokerTask.
                return DatabaseHelper.isPageBookmarked(page);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getImageWidgetsOnDiskOfEdition(long)}
     */
    public static void getImageWidgetsOnDiskOfEdition(final long editionId,
                                                      AutomatikInvokerTaskListener<List<Widget>> listener)
    {
        // Same pattern with a List<Widget> result; the compiler checks that the listener's type
        // argument matches the task's through AutomaticInvokerTask<List<Widget>>(listener).
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener)
        {
            @Override
            protected List<Widget> doInBackground() throws Exception
            {
                return DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getImageWidgetsOfEdition(long)}
     */
    public static void getImageWidgetsOfEdition(final long editionId,
                                                AutomatikInvokerTaskListener<List<Widget>> listener)
    {
        // Differs from getImageWidgetsOnDiskOfEdition only in which DatabaseHelper query
        // doInBackground calls; any difference in the widgets selected lies in that query, not
        // here.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener)
        {
            @Override
            protected List<Widget> doInBackground() throws Exception
            {
                return DatabaseHelper.getImageWidgetsOfEdition(editionId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getPagesOfEdition(long)}
     */
    public static void getPagesOfEdition(final long editionId, AutomatikInvokerTaskListener<List<Page>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Page>>(listener)
        {
            @Override
            protected List<Page> doInBackground() throws Exception
            {
                return DatabaseHelper.getPagesOfEdition(editionId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getBookmarksOfEdition(long)}
     */
    public static void getBookmarksOfEdition(final long editionId,
                                             AutomatikInvokerTaskListener<List<Bookmark>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Bookmark>>(listener)
        {
            @Override
            protected List<Bookmark> doInBackground() throws Exception
            {
                return DatabaseHelper.getBookmarksOfEdition(editionId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getLastSelectedPageIndex(long, int)}
     */
    public static void getLastSelectedPageIndex(final long editionId,
                                                final int defaultIndex,
                                                AutomatikInvokerTaskListener<Integer> listener)
    {
        // defaultIndex is captured alongside editionId and passed through untouched; this wrapper
        // adds no fallback logic of its own.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener)
        {
            @Override
            protected Integer doInBackground() throws Exception
            {
                return DatabaseHelper.getLastSelectedPageIndex(editionId, defaultIndex);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#setLastSelectedPageIndex(long, int)}
     */
    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex)
    {
        // The task is built with a null listener and the method accepts none, so the caller gets
        // no result or error back from this write. Example: calling setLastSelectedPageIndex(42,
        // 3) and then getLastSelectedPageIndex(42, 0) starts two independent tasks, and nothing in
        // this class makes the read wait for the write.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(null)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                // Void has no instances, so null is the only value doInBackground can return here.
                return null;
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getSpecialInterests()}
     */
    public static void getSpecialInterests(AutomatikInvokerTaskListener<List<SpecialInterest>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SpecialInterest>>(listener)
        {
            @Override
            protected List<SpecialInterest> doInBackground() throws Exception
            {
                return DatabaseHelper.getSpecialInterests();
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#createBookmark(com.zaltafen.pmx_client.models.edition.Page)}
     */
    public static void createBookmark(final Page page,
                                      AutomatikInvokerTaskListener<Bookmark> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Bookmark>(listener)
        {
            @Override
            protected Bookmark doInBackground() throws Exception
            {
                // The Bookmark returned by DatabaseHelper.createBookmark becomes the task's
                // result, unlike deleteBookmark, which yields nothing.
                return DatabaseHelper.createBookmark(page);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#deleteBookmark(com.zaltafen.pmx_client.models.edition.Page)}
     */
    public static void deleteBookmark(final Page page,
                                      AutomatikInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                // The listener is typed Void. doInBackground returns null after the delete, so
                // there is no data to hand over.
                DatabaseHelper.deleteBookmark(page);
                return null;
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getEdition(long)}
     */
    public static void getEdition(final long editionId,
                                  AutomatikInvokerTaskListener<Edition> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Edition>(listener)
        {
            @Override
            protected Edition doInBackground() throws Exception
            {
                return DatabaseHelper.getEdition(editionId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#deleteAllBookmarks()}
     */
    public static void deleteAllBookmarks(AutomatikInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                DatabaseHelper.deleteAllBookmarks();
                return null;
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getCover(long)}
     */
    public static void getCover(final long editionId, AutomatikInvokerTaskListener<Cover> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Cover>(listener)
        {
            @Override
            protected Cover doInBackground() throws Exception
            {
                return DatabaseHelper.getCover(editionId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getCategory(long)}
     */
    public static void getCategory(final long categoryId, AutomatikInvokerTaskListener<Category> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Category>(listener)
        {
            @Override
            protected Category doInBackground() throws Exception
            {
                return DatabaseHelper.getCategory(categoryId);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getPromotionElements()}
     */
    public static void getPromotionElements(AutomatikInvokerTaskListener<List<PromotionElement>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<PromotionElement>>(listener)
        {
            @Override
            protected List<PromotionElement> doInBackground() throws Exception
            {
                return DatabaseHelper.getPromotionElements();
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#updateCoverLastOpened(com.zaltafen.pmx_client.models.profile.Cover)} for further details
     */
    public static void updateCoverLastOpened(Cover cover)
    {
        // Convenience overload that delegates with a null listener, so whoever calls this form
        // gets nothing back.
        updateCoverLastOpened(cover, null);
    }


    /**
     * See the tooltip at {@link DatabaseHelper#updateCoverLastOpened(com.zaltafen.pmx_client.models.profile.Cover)} for further details
     */
    public static void updateCoverLastOpened(final Cover cover, AutomatikInvokerTaskListener<Void> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                DatabaseHelper.updateCoverLastOpened(cover);
                return null;
            }
        });
    }


    /**
     * See the tooltip at {@link DatabaseHelper#getCategoriesWithoutCategoryFiltered()} for further details
     */
    public static void getCategoriesWithoutCategoryFiltered(AutomatikInvokerTaskListener<List<Category>> listener)
    {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Category>>(listener)
        {
            @Override
            protected List<Category> doInBackground() throws Exception
            {
                return DatabaseHelper.getCategoriesWithoutCategoryFiltered();
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getCategory(long)} with the id 0 for further details
     */
    public static void getCategoryAll(AutomatikInvokerTaskListener<Category> listener)
    {
        // Fixes the id to Category.CATEGORY_ID_ALL inside doInBackground, so callers pass no id.
        // The lookup is the same DatabaseHelper.getCategory used by getCategory(long).
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Category>(listener)
        {
            @Override
            protected Category doInBackground() throws Exception
            {
                return DatabaseHelper.getCategory(Category.CATEGORY_ID_ALL);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#getFilteredCovers(com.zaltafen.pmx_client.models.RequestFilter)} for further details
     */
    public static void getFilteredCovers(final RequestFilter requestFilter,
                                         AutomatikInvokerTaskListener<List<Cover>> listener)
    {
        // requestFilter is captured by reference, so doInBackground reads the filter object as it
        // stands when the task runs. Changes the caller makes to it in the meantime are visible to
        // the query.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener)
        {
            @Override
            protected List<Cover> doInBackground() throws Exception
            {
                return DatabaseHelper.getFilteredCovers(requestFilter);
            }
        });
    }

    /**
     * See the tooltip at {@link DatabaseHelper#deleteFilteredCategoryCoverRelations()} for further details
     */
    public static void deleteFilteredCategoryCoverRelations()
    {
        // Uses AutomaticInvokerTask's no-argument constructor, so no listener is attached. The
        // task's type argument is List<Void>, and doInBackground returns null because the delete
        // produces no data.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Void>>()
        {
            @Override
            protected List<Void> doInBackground() throws Exception
            {

                DatabaseHelper.deleteFilteredCategoryCoverRelations();
                return null;
            }
        });
    }


    /**
     * See the tooltip at {@link DatabaseHelper#createOrUpdateCover(com.zaltafen.pmx_client.models.profile.Cover)} for further details
     */
    public static void createOrUpdateCover(final Cover cover)
    {
        // Also built without a listener: DatabaseHelper.createOrUpdateCover writes the cover, and
        // the caller receives no result or error.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                DatabaseHelper.createOrUpdateCover(cover);
                return null;
            }
        });
    }

}
