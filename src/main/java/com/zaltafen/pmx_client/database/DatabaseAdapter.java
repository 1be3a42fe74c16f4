/*
 * Owns the app's single SQLite database through ORMLite. A lazily created DatabaseAdapter holds
 * one DatabaseOpenHelper, which builds every table on first open and migrates older files step by
 * step up to DATABASE_VERSION. Because the constructor opens and closes a readable database once,
 * creation or migration happens when the instance is built rather than at the first query. Each
 * DAO getter creates its RuntimeExceptionDao on first request and caches it in a helper field, so
 * later calls get the same object. The upgrade code calls back into those outer getters, which
 * works only because mHelper is assigned before that first open.
 */
package com.zaltafen.pmx_client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.user.Subscription;

import java.sql.SQLException;

/**
 * Singleton class that encapsulates database access.
 */
@SuppressWarnings("unchecked")
public class DatabaseAdapter
{
    private final static String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * SQLiteOpenHelper compares this value with the version stored in the file. A missing file
     * goes to onCreate; a lower stored version goes to onUpgrade, with the stored number as
     * oldVersion. Every migration step in handleDatabaseUpgrade is keyed to a version at or below
     * 8.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "pressmatrix_v2.db";
    /**
     * Set only by getInstance; it stays null until the first call.
     */
    private static DatabaseAdapter mInstance;

    /**
     * The single open helper; it also holds the DAO cache fields that the getters below fill.
     */
    private final DatabaseOpenHelper mHelper;

    /**
     * The first call builds the adapter, which opens the database; later calls return that same
     * instance.
     */
    public static DatabaseAdapter getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new DatabaseAdapter();
        }
        return mInstance;
    }

    private DatabaseAdapter()
    {
        // The order matters: mHelper is assigned here before getReadableDatabase runs. Opening may
        // call onUpgrade, and handleDatabaseUpgrade reaches mHelper through this adapter's
        // getCoversDao, getWidgetsDao and getEditionsDao.
        mHelper = new DatabaseOpenHelper(PMXApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        // If the tables are not yet created this call will initialize the database schema.
        mHelper.getReadableDatabase().close();
    }

    /**
     * Returns what SQLiteOpenHelper.getWritableDatabase gives. Like the readable open in the
     * constructor, it would run onCreate or onUpgrade if the file still needed it.
     */
    public SQLiteDatabase getWriteableDatabase()
    {
        return mHelper.getWritableDatabase();
    }

    /**
     * Every DAO getter works the same way: on the first call, ORMLite's getRuntimeExceptionDao
     * builds a DAO for the model class and stores it in the matching helper field, and later calls
     * return the cached object. RuntimeExceptionDao reports database errors as unchecked
     * RuntimeException rather than SQLException, so callers need no try/catch.
     */
    public RuntimeExceptionDao<Cover, Integer> getCoversDao()
    {
        if (mHelper.mCoversDao == null)
        {
            mHelper.mCoversDao = mHelper.getRuntimeExceptionDao(Cover.class);
        }
        return mHelper.mCoversDao;
    }

    public RuntimeExceptionDao<Category, Integer> getCategoriesDao()
    {
        if (mHelper.mCategoriesDao == null)
        {
            mHelper.mCategoriesDao = mHelper.getRuntimeExceptionDao(Category.class);
        }
        return mHelper.mCategoriesDao;
    }

    public RuntimeExceptionDao<SubscriptionType, Integer> getSubscriptionTypesDao()
    {
        if (mHelper.mSubscriptionTypesDao == null)
        {
            mHelper.mSubscriptionTypesDao = mHelper.getRuntimeExceptionDao(SubscriptionType.class);
        }
        return mHelper.mSubscriptionTypesDao;
    }

    public RuntimeExceptionDao<CategoryId, Integer> getCategoryIdsDao()
    {
        if (mHelper.mCategoryIdsDao == null)
        {
            mHelper.mCategoryIdsDao = mHelper.getRuntimeExceptionDao(CategoryId.class);
        }
        return mHelper.mCategoryIdsDao;
    }

    public RuntimeExceptionDao<SpecialInterest, Integer> getSpecialInterestsDao()
    {
        if (mHelper.mSpecialInterestsDao == null)
        {
            mHelper.mSpecialInterestsDao = mHelper.getRuntimeExceptionDao(SpecialInterest.class);
        }
        return mHelper.mSpecialInterestsDao;
    }

    public RuntimeExceptionDao<Subscription, Integer> getSubscriptionsDao()
    {
        if (mHelper.mSubscriptionsDao == null)
        {
            mHelper.mSubscriptionsDao = mHelper.getRuntimeExceptionDao(Subscription.class);
        }
        return mHelper.mSubscriptionsDao;
    }

    public RuntimeExceptionDao<Profile, Integer> getProfileDao()
    {
        if (mHelper.mProfileDao == null)
        {
            mHelper.mProfileDao = mHelper.getRuntimeExceptionDao(Profile.class);
        }
        return mHelper.mProfileDao;
    }

    public RuntimeExceptionDao<Bookmark, Integer> getBookmarksDao()
    {
        if (mHelper.mBookmarksDao == null)
        {
            mHelper.mBookmarksDao = mHelper.getRuntimeExceptionDao(Bookmark.class);
        }
        return mHelper.mBookmarksDao;
    }

    public RuntimeExceptionDao<Edition, Integer> getEditionsDao()
    {
        if (mHelper.mEditionsDao == null)
        {
            mHelper.mEditionsDao = mHelper.getRuntimeExceptionDao(Edition.class);
        }
        return mHelper.mEditionsDao;
    }

    public RuntimeExceptionDao<Page, Integer> getPagesDao()
    {
        if (mHelper.mPagesDao == null)
        {
            mHelper.mPagesDao = mHelper.getRuntimeExceptionDao(Page.class);
        }
        return mHelper.mPagesDao;
    }

    public RuntimeExceptionDao<Widget, Integer> getWidgetsDao()
    {
        if (mHelper.mWidgetsDao == null)
        {
            mHelper.mWidgetsDao = mHelper.getRuntimeExceptionDao(Widget.class);
        }
        return mHelper.mWidgetsDao;
    }

    public RuntimeExceptionDao<WidgetControl, Integer> getWidgetControlsDao()
    {
        if (mHelper.mWidgetControlsDao == null)
        {
            mHelper.mWidgetControlsDao = mHelper.getRuntimeExceptionDao(WidgetControl.class);
        }
        return mHelper.mWidgetControlsDao;
    }

    public RuntimeExceptionDao<ExternalLink, Integer> getExternalLinksDao()
    {
        if (mHelper.mExternalLinksDao == null)
        {
            mHelper.mExternalLinksDao = mHelper.getRuntimeExceptionDao(ExternalLink.class);
        }
        return mHelper.mExternalLinksDao;
    }

    public RuntimeExceptionDao<PromotionElement, Integer> getPromotionElementsDao()
    {
        if (mHelper.mPromotionElementsDao == null)
        {
            mHelper.mPromotionElementsDao = mHelper.getRuntimeExceptionDao(PromotionElement.class);
        }
        return mHelper.mPromotionElementsDao;
    }

    public RuntimeExceptionDao<CategoryCoverRelation, Integer> getCategoryCoverRelationsDao()
    {
        if (mHelper.mCategoryCoverRelationsDao == null)
        {
            mHelper.mCategoryCoverRelationsDao = mHelper.getRuntimeExceptionDao(CategoryCoverRelation.class);
        }
        return mHelper.mCategoryCoverRelationsDao;
    }

    /**
     * The three widget-data tables are created by onCreate for a new file and by the oldVersion <
     * 8 step for an upgraded one.
     */
    public RuntimeExceptionDao<WidgetDataHolder, Integer> getWidgetDataHoldersDao()
    {
        if (mHelper.mWidgetDataHoldersDao == null)
        {
            mHelper.mWidgetDataHoldersDao = mHelper.getRuntimeExceptionDao(WidgetDataHolder.class);
        }
        return mHelper.mWidgetDataHoldersDao;
    }

    public RuntimeExceptionDao<SharedWidgetData, Integer> getSharedWidgetDatasDao()
    {
        if (mHelper.mSharedWidgetDatasDao == null)
        {
            mHelper.mSharedWidgetDatasDao = mHelper.getRuntimeExceptionDao(SharedWidgetData.class);
        }
        return mHelper.mSharedWidgetDatasDao;
    }

    public RuntimeExceptionDao<SpecificWidgetData, Integer> getSpecificWidgetDatasDao()
    {
        if (mHelper.mSpecificWidgetDatasDao == null)
        {
            mHelper.mSpecificWidgetDatasDao = mHelper.getRuntimeExceptionDao(SpecificWidgetData.class);
        }
        return mHelper.mSpecificWidgetDatasDao;
    }


    /**
     * A non-static inner class, so calls such as getCoversDao() inside it resolve to the enclosing
     * DatabaseAdapter's getters. Java lets the outer class read and write the private fields
     * below.
     */
    private class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper
    {
        /**
         * One cache slot per table, 18 in all, matching the 18 createTable calls in onCreate. null
         * means that DAO has not been requested yet.
         */
        private RuntimeExceptionDao<Cover, Integer> mCoversDao = null;
        private RuntimeExceptionDao<Category, Integer> mCategoriesDao = null;
        private RuntimeExceptionDao<SubscriptionType, Integer> mSubscriptionTypesDao = null;
        private RuntimeExceptionDao<CategoryId, Integer> mCategoryIdsDao = null;
        private RuntimeExceptionDao<SpecialInterest, Integer> mSpecialInterestsDao = null;
        private RuntimeExceptionDao<Subscription, Integer> mSubscriptionsDao = null;
        private RuntimeExceptionDao<Profile, Integer> mProfileDao = null;
        private RuntimeExceptionDao<Bookmark, Integer> mBookmarksDao = null;
        private RuntimeExceptionDao<Edition, Integer> mEditionsDao = null;
        private RuntimeExceptionDao<Page, Integer> mPagesDao = null;
        private RuntimeExceptionDao<Widget, Integer> mWidgetsDao = null;
        private RuntimeExceptionDao<WidgetControl, Integer> mWidgetControlsDao = null;
        private RuntimeExceptionDao<ExternalLink, Integer> mExternalLinksDao = null;
        private RuntimeExceptionDao<PromotionElement, Integer> mPromotionElementsDao = null;
        private RuntimeExceptionDao<CategoryCoverRelation, Integer> mCategoryCoverRelationsDao = null;
        private RuntimeExceptionDao<WidgetDataHolder, Integer> mWidgetDataHoldersDao = null;
        private RuntimeExceptionDao<SharedWidgetData, Integer> mSharedWidgetDatasDao = null;
        private RuntimeExceptionDao<SpecificWidgetData, Integer> mSpecificWidgetDatasDao = null;

        public DatabaseOpenHelper(Context context,
                                  String databaseName,
                                  SQLiteDatabase.CursorFactory factory,
                                  int databaseVersion)
        {
            // R.raw.ormlite_config is passed so ORMLite reads table configuration from that raw
            // resource instead of working it out from annotations at runtime.
            super(context, databaseName, factory, databaseVersion, R.raw.ormlite_config);
        }

        /**
         * Runs only when the database file does not exist yet. It builds each table from its
         * current model class, so none of the ALTER TABLE steps in handleDatabaseUpgrade apply to
         * a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
        {
            try
            {
                // If one createTable throws, the catch below logs it and the rest of this list is
                // skipped, leaving the tables after the failing one uncreated.
                TableUtils.createTable(connectionSource, Cover.class);
                TableUtils.createTable(connectionSource, Category.class);
                TableUtils.createTable(connectionSource, SubscriptionType.class);
                TableUtils.createTable(connectionSource, CategoryId.class);
                TableUtils.createTable(connectionSource, SpecialInterest.class);
                TableUtils.createTable(connectionSource, Subscription.class);
                TableUtils.createTable(connectionSource, Profile.class);
                TableUtils.createTable(connectionSource, Bookmark.class);
                TableUtils.createTable(connectionSource, Edition.class);
                TableUtils.createTable(connectionSource, Page.class);
                TableUtils.createTable(connectionSource, Widget.class);
                TableUtils.createTable(connectionSource, WidgetControl.class);
                TableUtils.createTable(connectionSource, ExternalLink.class);
                TableUtils.createTable(connectionSource, PromotionElement.class);
                TableUtils.createTable(connectionSource, CategoryCoverRelation.class);
                TableUtils.createTable(connectionSource, WidgetDataHolder.class);
                TableUtils.createTable(connectionSource, SharedWidgetData.class);
                TableUtils.createTable(connectionSource, SpecificWidgetData.class);
            }
            catch (SQLException e)
            {
                Log.e(LOG_TAG, ":: onCreate ::" + e.getMessage(), e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                              ConnectionSource connectionSource,
                              int oldVersion,
                              int newVersion)
        {
            Log.i(LOG_TAG, "upgrading database from " + oldVersion + " to " + newVersion);
            // oldVersion is the version stored in the file; newVersion is the DATABASE_VERSION
            // passed to the helper's constructor.
            tryHandleDatabaseUpgrade(connectionSource, oldVersion);
        }

        private void tryHandleDatabaseUpgrade(ConnectionSource connectionSource, int oldVersion)
        {
            try
            {
                // A SQLException from the steps is logged and does not leave onUpgrade. Steps that
                // already ran stay applied, and the later ones do not run.
                handleDatabaseUpgrade(connectionSource, oldVersion);
            }
            catch (SQLException e)
            {
                Log.e(LOG_TAG, ":: tryHandleDatabaseUpgrade ::", e);
            }
        }

        /**
         * The steps are cumulative and checked in order, each guarded by an oldVersion below the
         * version that introduced it, so a file several versions behind runs every later step.
         * Example: oldVersion 3 skips < 2, runs < 4 (creates promotion_elements and adds
         * covers.promotion_element_id), skips the version-4-only block, then runs < 6, < 7 and <
         * 8.
         */
        private void handleDatabaseUpgrade(ConnectionSource connectionSource, int oldVersion) throws SQLException
        {
            if (oldVersion < 2)
            {
                TableUtils.createTable(connectionSource, Subscription.class);
                // executeRaw runs the SQL as written, so the DAO it is called on does not limit
                // which table changes; the covers DAO also alters promotion_elements and profile
                // below.
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN edition_json_url VARCHAR;");
            }
            if (oldVersion < 4)
            {
                TableUtils.createTable(connectionSource, PromotionElement.class);
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN promotion_element_id BIGINT;");
            }
            // Only a file at exactly version 4 takes this step. Below 4, promotion_elements was
            // just created by createTable from the current model; at 5 or above, this step already
            // ran.
            if (oldVersion < 5 && oldVersion > 3)
            {
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN tracking_url VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN display_mode VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN background_color VARCHAR;");

            }
            if (oldVersion < 6)
            {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN last_opened_date DATE;");
            }
            if (oldVersion < 7)
            {
                TableUtils.createTable(connectionSource, CategoryCoverRelation.class);
                getCoversDao().executeRaw("ALTER TABLE profile ADD COLUMN earliest_publish_date DATE;");
            }
            // Version 8 adds three tables and two columns. As with every ADD COLUMN here, existing
            // rows get NULL in the new column because no default is given.
            if (oldVersion < 8)
            {
                TableUtils.createTable(connectionSource, WidgetDataHolder.class);
                TableUtils.createTable(connectionSource, SharedWidgetData.class);
                TableUtils.createTable(connectionSource, SpecificWidgetData.class);
                getWidgetsDao().executeRaw("ALTER TABLE widgets ADD COLUMN data_holder_id BIGINT;");
                getEditionsDao().executeRaw("ALTER TABLE editions ADD COLUMN is_text_mode_enabled BOOL;");
            }
        }


    }
}
