/*
 * Static data-access layer over the ORMLite DAOs that DatabaseAdapter.getInstance() hands out for
 * profile, categories, covers, editions, pages, widgets, bookmarks, subscriptions, promotion
 * elements and widget data. Most list getters wrap a private or public query method that can throw
 * SQLException: on failure they log and return an empty list, while single-row lookups by id throw
 * a typed not-found exception instead. Covers are tied to categories through the category-cover
 * relation table, whose cover_id column holds the cover's edition id, and several queries nest one
 * QueryBuilder inside another as an IN subquery. Which covers and image widgets count as
 * downloaded or present is decided by FileHelper and DownloadManager, not by database columns. The
 * class keeps no state of its own beyond its log tag, so calls may come in any order; every call
 * fetches its DAO from the adapter anew.
 */
package com.zaltafen.pmx_client.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.RequestFilter;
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
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no instance state; every method reaches the database through
 * DatabaseAdapter.getInstance() at the moment it is called.
 */
public class DatabaseHelper
{
    /**
     * Tag for every log call in this class; it is taken from DatabaseAdapter's simple name, so
     * these messages appear under that tag.
     */
    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();


    // ------------------------------- Profile DB access


    public static void createOrUpdateProfile( Profile profile )
    {
        // createOrUpdate inserts the row when no row with the profile's id exists and updates it
        // otherwise.
        DatabaseAdapter.getInstance().getProfileDao().createOrUpdate( profile );
    }

    // ------------------------------- Category DB access

    // --- Get ---

    public static Category getCategory( long categoryId ) throws CategoryNotFoundException
    {
        // The category DAO is keyed by Integer, so the long id is narrowed to int; a missing row
        // comes back as null and is turned into CategoryNotFoundException, so callers never
        // receive null.
        Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId( ( int )categoryId );

        if( category == null )
        {
            throw new CategoryNotFoundException( categoryId );
        }

        return category;
    }

    public static List< Category > getCategories()
    {
        // Returns every stored category with no ordering and no exclusion, unlike
        // getCategoriesWithoutCategoryFiltered, which drops Category.CATEGORY_ID_FILTERED and
        // sorts by weight.
        return DatabaseAdapter.getInstance().getCategoriesDao().queryForAll();
    }

    // ------------------------------- CategoryId DB access

    // --- Set ---

    public static void updateCategoryIdsOfSubscriptionType(SubscriptionType subscriptionType )
    {
        // Replaces the stored category-id rows of the subscription type with the ids it currently
        // carries: first all existing rows for its mId are fetched, then deleted, then one row is
        // created per id.
        RuntimeExceptionDao< CategoryId, Integer > categoryIdDao = DatabaseAdapter.getInstance().getCategoryIdsDao();
        List< CategoryId > categoryIdsFromDb = getCategoryIdsOfSubscriptionType( subscriptionType.mId );

        // Deleting before creating means ids the subscription type no longer lists are not left
        // behind; if the type now has no ids, it ends with no rows at all.
        categoryIdDao.delete( categoryIdsFromDb );

        // One CategoryId row is created per entry, so an id that appears twice in getCategoryIds
        // yields two rows.
        for( long categoryId : subscriptionType.getCategoryIds() )
        {
            categoryIdDao.create( new CategoryId( categoryId , subscriptionType ) );
        }
    }

    // --- Get ---

    private static List< CategoryId > getCategoryIdsOfSubscriptionType( long subscriptionTypeId )
    {
        // Matches rows on the subscription_type_id column; an unknown id gives an empty list.
        return DatabaseAdapter.getInstance().getCategoryIdsDao().queryForEq( "subscription_type_id" , subscriptionTypeId );
    }

    // ------------------------------- Subscription DB access

    // --- Get ---

    public static List< Subscription > getUserSubscriptions()
    {
        // Every stored subscription, regardless of store type; getUserSubscriptionsOfStoreType
        // narrows by store_type.
        return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForAll();
    }

    // ------------------------------- Cover DB access

    // --- Get ---

    public static List< Cover > getCovers()
    {
        // Any exception from queryCovers is logged and replaced by an empty list, so callers such
        // as getLastCoverUrl and getAmazonProductIdsOfCovers cannot tell a failed query from an
        // empty table.
        List< Cover > covers;

        try
        {
            covers = queryCovers();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, ":: getCovers ::", e );
            covers = new ArrayList<>();
        }

        return covers;
    }

    /**
     * Unlike getCovers this lets SQLException reach the caller.
     */
    public static List< Cover > queryCovers() throws SQLException
    {
        QueryBuilder< Cover , Integer > coverQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();

        // false means descending, so the most recently published cover comes first;
        // getLastCoverUrl relies on index 0 being the newest.
        coverQB.orderBy( "published_at" , false );

        return coverQB.query();
    }

    /**
     * Filters getCovers down to covers whose image file exists, keeping the newest-first order; a
     * query failure gives an empty result.
     */
    public static List< Cover > getCoversWithImageOnDisk()
    {
        List< Cover > coversWithImage = new ArrayList<>();
        List< Cover > covers = getCovers();

        for( Cover cover : covers )
        {
            tryAddCoverWithImage( coversWithImage , cover );
        }

        return coversWithImage;
    }

    /**
     * A cover whose image path cannot be worked out is logged as a warning and left out, and the
     * loop in getCoversWithImageOnDisk goes on with the next cover.
     */
    private static void tryAddCoverWithImage( List< Cover > coversWithImage , Cover cover )
    {
        try
        {
            addCoverWithImage( coversWithImage , cover );
        }
        catch( FileNameExtractionException e )
        {
            Log.w( LOG_TAG, ":: tryAddCoverWithImage ::" + e.getMessage() );
        }
    }

    private static void addCoverWithImage( List< Cover > coversWithImage , Cover cover )
            throws FileNameExtractionException
    {
        // getImagePath may throw FileNameExtractionException, which is handled one level up so
        // only that cover is skipped.
        if( FileHelper.isExisting( cover.getImagePath() ) )
        {
            coversWithImage.add( cover );
        }
    }

    /**
     * Only SQLException is caught here; a runtime exception from the DAO layer still propagates to
     * the caller.
     */
    public static List< Cover > getCoversOfCategory( long categoryId )
    {
        List< Cover > covers;

        try
        {
            covers = queryCoversOfCategory( categoryId );
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG, ":: getCoversOfCategory ::", e );
            covers = new ArrayList<>();
        }

        return covers;
    }

    /**
     * Selects covers linked to the category through the relation table, newest published first.
     */
    private static List< Cover > queryCoversOfCategory( long categoryId ) throws SQLException
    {
        QueryBuilder< Cover , Integer > coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();

        QueryBuilder< CategoryCoverRelation , Integer > categoryCoverRelationQB
                = getCategoryCoverRelationQueryBuilderForCategory( categoryId );

        // The subquery yields cover_id values from the relation table, compared against the
        // covers' edition_id column, so relation rows store a cover by its edition id
        // (deleteCategoryCoverRelation(Cover) writes the same pairing).
        coversQB.where().in( "edition_id" , categoryCoverRelationQB );

        coversQB.orderBy( "published_at", false );

        return coversQB.query();
    }

    private static QueryBuilder< CategoryCoverRelation , Integer > getCategoryCoverRelationQueryBuilderForCategory(
            long categoryId ) throws SQLException
    {
        QueryBuilder< CategoryCoverRelation , Integer > categoryCoverRelationQB = DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().queryBuilder();

        // An IN subquery must return a single column, so only cover_id is selected.
        categoryCoverRelationQB.selectColumns( "cover_id" );
        // This builder is also reused by initWhereOfQueryBuilderForFilteredCovers with the
        // filter's category id.
        categoryCoverRelationQB.where().eq( "category_id" , categoryId );

        return categoryCoverRelationQB;
    }

    /**
     * Categories for display: all except Category.CATEGORY_ID_FILTERED, ascending by weight; any
     * exception yields an empty list.
     */
    public static List< Category > getCategoriesWithoutCategoryFiltered()
    {
        List< Category > categories;

        try
        {
            categories = queryCategories();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, ":: getCategoriesWithoutCategoryFiltered ::" + e, e );
            categories = new ArrayList<Category>();
        }

        return categories;
    }

    private static List< Category > queryCategories() throws SQLException
    {
        QueryBuilder< Category , Integer > categoryQB = DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();

        // Only the category whose id equals Category.CATEGORY_ID_FILTERED is dropped.
        categoryQB.where().not().eq( "id", Category.CATEGORY_ID_FILTERED );
        // true means ascending, so lower weights come first.
        categoryQB.orderBy( "weight", true );

        return categoryQB.query();
    }

    /**
     * queryRawValue returns the first column of the first result row as a long; the id to leave
     * out is passed as a bound string argument rather than through Category.CATEGORY_ID_FILTERED.
     */
    public static long getCategoriesCount()
    {
        // Leaves out the -1 category, as getCategoriesWithoutCategoryFiltered does.
        return DatabaseAdapter.getInstance().getCategoriesDao().queryRawValue(
                "SELECT COUNT(*) FROM categories WHERE id <> ?", "-1" );
    }

    // ------------------------------- SubscriptionType DB access

    // --- Get ---

    public static List< SubscriptionType > getSubscriptionTypes()
    {
        // All subscription types, unordered; also the source for
        // getAmazonProductIdsOfSubscriptionTypes.
        return DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForAll();
    }

    // ------------------------------- ExternalLink DB access

    // --- Get ---

    public static List< ExternalLink > getExternalLinks()
    {
        // All external links, unordered.
        return DatabaseAdapter.getInstance().getExternalLinksDao().queryForAll();
    }

    public static boolean hasExternalLinks()
    {
        // countOf runs a count over the whole table; any count above zero means true.
        return DatabaseAdapter.getInstance().getExternalLinksDao().countOf() > 0;
    }

    // ------------------------------- SpecialInterest DB access

    // --- Get ---

    public static List< SpecialInterest > getSpecialInterests()
    {
        // Special interests ordered by position; any exception is logged and turned into an empty
        // list.
        List< SpecialInterest > specialInterests;

        try
        {
            specialInterests = querySpecialInterests();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, ":: getSpecialInterests ::", e );
            specialInterests = new ArrayList<SpecialInterest>();
        }

        return specialInterests;
    }

    private static List< SpecialInterest > querySpecialInterests() throws SQLException
    {
        QueryBuilder< SpecialInterest , Integer > specialInterestsQB = DatabaseAdapter.getInstance().getSpecialInterestsDao().queryBuilder();

        // if not specified, the order is unknown
        specialInterestsQB.orderBy( "position" , true );

        return specialInterestsQB.query();
    }

    // ------------------------------- Cover DB access

    // --- Get ---

    public static Cover getCover( long editionId ) throws CoverNotFoundException
    {
        // Covers are keyed by edition id, so the same id works for getCover and getEdition; the
        // long is narrowed to int for the Integer-keyed DAO, and a missing row throws
        // CoverNotFoundException.
        Cover cover = DatabaseAdapter.getInstance().getCoversDao().queryForId( ( int )editionId );

        if( cover == null )
        {
            throw new CoverNotFoundException( editionId );
        }

        return cover;
    }

    // --- Set Purchased ---

    public static void setCoverPurchased( Cover cover )
    {
        // The passed object itself is changed before the full row is written back, so the caller's
        // instance reflects the purchase even if it is not reloaded.
        cover.mIsPurchased = true;

        DatabaseAdapter.getInstance().getCoversDao().update( cover );
    }

    // ------------------------------- Purchased Cover DB access

    // --- Get ---

    public static List< Cover > getPurchasedCovers()
    {
        // Returns covers whose is_purchased column is true, as set by setCoverPurchased.
        return DatabaseAdapter.getInstance().getCoversDao().queryForEq( "is_purchased" , true );
    }

    // ------------------------------- Downloaded Cover DB access

    // --- Get ---

    public static List< Cover > getDownloadedCovers()
    {
        // Downloaded here means either present on disk or currently being downloaded by
        // DownloadManager.
        ArrayList< Cover > downloadedCovers = new ArrayList<>();
        Set< Long > downloadedEditionIds = new HashSet<>();

        // Collecting both id sources into a HashSet means an edition that is on disk and also in
        // progress is looked up once.
        downloadedEditionIds.addAll( FileHelper.getDownloadedEditionIds() );
        downloadedEditionIds.addAll( DownloadManager.getInstance().getDownloadingEditionIds() );

        // HashSet iteration order is unspecified, so the returned covers have no defined order,
        // unlike the published_at ordering used elsewhere.
        for( long downloadedEditionId : downloadedEditionIds )
        {
            tryAddCover( downloadedCovers, downloadedEditionId );
        }

        return downloadedCovers;
    }

    private static void tryAddCover( ArrayList< Cover > downloadedCovers, long downloadedEditionId )
    {
        try
        {
            // getCover throws when no cover row exists for an id, for example a folder on disk
            // whose cover was never stored; such ids are logged and skipped.
            downloadedCovers.add( getCover( downloadedEditionId ) );
        }
        catch( CoverNotFoundException e )
        {
            Log.e( LOG_TAG , ":: tryAddCover ::" + e , e );
        }
    }

    public static List< Cover > getDownloadedCoversOfCategory( long categoryId )
    {
        // Intersects the category's covers with the ids of editions on disk; editions that are
        // only downloading are not included here, unlike getDownloadedCovers.
        ArrayList< Cover > downloadedCovers = new ArrayList<>();

        List< Cover > categoryCovers = getCoversOfCategory( categoryId );
        List< Long > downloadedEditionIds = FileHelper.getDownloadedEditionIds();

        // The outer loop runs over downloaded ids, so results follow FileHelper's id order; e.g.
        // ids [7, 3] and category covers [3, 5, 7] give covers [7, 3].
        for( long downloadedEditionId : downloadedEditionIds )
        {
            for( Cover categoryCover : categoryCovers )
            {
                if( categoryCover.mEditionId == downloadedEditionId )
                {
                    downloadedCovers.add( categoryCover );
                }
            }
        }

        return downloadedCovers;
    }

    public static int getDownloadedCoversCount()
    {
        // Counts only editions found on disk, not those in progress, so it can be smaller than
        // getDownloadedCovers().size().
        return FileHelper.getDownloadedEditionIds().size();
    }

    // ------------------------------- LastCover DB access

    // --- Get ---

    public static String getLastCoverUrl() throws CoverNotFoundException
    {
        // getCovers is ordered newest published first, so the first cover's image URL is the
        // latest one; an empty list, including one caused by a failed query, ends in
        // CoverNotFoundException.
        List< Cover > covers = getCovers();

        if( covers.size() > 0)
        {
            return covers.get( 0 ).mImageUrl;
        }
        else
        {
            throw new CoverNotFoundException();
        }

    }

    // ------------------------------- Bookmark DB access

    // --- Set ---

    public static Bookmark createBookmark( Page page ) throws EditionNotFoundException
    {
        // getEdition throws EditionNotFoundException when the page's edition is not stored, so no
        // bookmark is created in that case.
        Edition edition = getEdition( page.getEditionId() );
        Bookmark bookmark = new Bookmark( edition , page );

        // The bookmark is written with create, so calling this twice for one page stores two
        // bookmark rows; queryBookmarkOfPage then returns only the first.
        DatabaseAdapter.getInstance().getBookmarksDao().create( bookmark );

        return bookmark;
    }

    // --- Get ---

    public static List< Bookmark > getBookmarks()
    {
        // Bookmarks sorted by edition id; any exception is logged and an empty list returned.
        List< Bookmark > bookmarks;

        try
        {
            bookmarks = queryBookmarks();
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, ":: getPagesOfEdition ::" + e, e );
            bookmarks = new ArrayList<>();
        }

        return bookmarks;
    }

    public static List< Bookmark > queryBookmarks() throws SQLException
    {
        QueryBuilder< Bookmark , Integer > bookmarksQB = DatabaseAdapter.getInstance().getBookmarksDao().queryBuilder();

        // if not specified, the order is unknown
        bookmarksQB.orderBy( "edition_id" , true );

        return bookmarksQB.query();
    }

    public static long getBookmarksCount()
    {
        // Count over the whole bookmark table.
        return DatabaseAdapter.getInstance().getBookmarksDao().countOf();
    }

    public static List< Bookmark > getBookmarksOfEdition( long editionId )
    {
        // All bookmarks whose edition_id matches; unordered, and empty for an unknown id.
        return DatabaseAdapter.getInstance().getBookmarksDao().queryForEq( "edition_id" , editionId );
    }

    public static boolean isPageBookmarked( Page page )
    {
        // queryBookmarkOfPage throws rather than returning null when nothing matches, so any
        // exception, including BookmarkNotFoundException or a failure in page.getEditionId, yields
        // false.
        boolean isBookmarked = false;

        try
        {
            Bookmark pageBookmark = queryBookmarkOfPage( page );

            isBookmarked = (pageBookmark != null);
        }
        catch( Exception e )
        {}

        return isBookmarked;
    }

    private static Bookmark queryBookmarkOfPage( Page page )
            throws BookmarkNotFoundException, EditionNotFoundException
    {
        // A bookmark is identified by the pair of edition id and page id; queryForFieldValues ANDs
        // the two equality tests.
        Map< String , Object > keyValueMap = new HashMap<>();
        List< Bookmark > bookmarks;

        keyValueMap.put( "edition_id" , page.getEditionId() );
        keyValueMap.put( "page_id" , page.mId );
        bookmarks = DatabaseAdapter.getInstance().getBookmarksDao().queryForFieldValues( keyValueMap );

        // An empty result throws BookmarkNotFoundException; with several matches only the first is
        // returned.
        if( bookmarks.size() == 0 )
        {
            throw new BookmarkNotFoundException( page );
        }

        return bookmarks.get( 0 );
    }

    // --- Delete ---

    public static void deleteBookmark( Bookmark bookmark )
            throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException
    {
        // The row is deleted before deleteResource runs, so if deleteResource throws, the database
        // row is already gone.
        DatabaseAdapter.getInstance().getBookmarksDao().delete( bookmark );
        bookmark.deleteResource();
    }

    public static void deleteBookmark( Page page )
            throws BookmarkNotFoundException, EditionNotFoundException, PageNotFoundException
    {
        // Looks the bookmark up by edition and page first; if none exists,
        // BookmarkNotFoundException propagates and nothing is deleted.
        Bookmark bookmark = queryBookmarkOfPage( page );

        deleteBookmark( bookmark );
    }

    // ------------------------------- Amazon product IDs

    // --- Get ---

    public static Set< String > getAllAmazonProductIds()
    {
        // Union of product ids from covers and subscription types; the set removes duplicates
        // shared between the two sources.
        Set< String > amazonProductIds = new HashSet<>();

        amazonProductIds.addAll( getAmazonProductIdsOfCovers() );
        amazonProductIds.addAll( getAmazonProductIdsOfSubscriptionTypes() );

        return amazonProductIds;
    }

    private static Set< String > getAmazonProductIdsOfCovers()
    {
        Set< String > amazonProductIds = new HashSet<>();
        List < Cover > covers = getCovers();

        for( Cover cover : covers )
        {
            // TextUtils.isEmpty is true for both null and "", so covers without a product id are
            // left out.
            if( !TextUtils.isEmpty( cover.mAmazonProductId ) )
            {
                amazonProductIds.add( cover.mAmazonProductId );
            }
        }

        return amazonProductIds;
    }

    private static Set< String > getAmazonProductIdsOfSubscriptionTypes()
    {
        Set< String > amazonProductIds = new HashSet<>();
        List < SubscriptionType > subscriptionTypes = getSubscriptionTypes();

        for( SubscriptionType subscriptionType : subscriptionTypes )
        {
            if( !TextUtils.isEmpty( subscriptionType.mAmazonProductId ) )
            {
                amazonProductIds.add( subscriptionType.mAmazonProductId );
            }
        }

        return amazonProductIds;
    }

    // ------------------------------- Widget DB access

    // --- Get ---

    public static Widget getWidget( long widgetId ) throws WidgetNotFoundException
    {
        // The long id is narrowed to int for the Integer-keyed DAO; a missing row throws
        // WidgetNotFoundException.
        Widget widget = DatabaseAdapter.getInstance().getWidgetsDao().queryForId( ( int )widgetId );

        if( widget == null )
        {
            throw new WidgetNotFoundException( widgetId );
        }

        return widget;
    }

    public static List< Widget > getAllWidgetsOfPage( long pageId )
    {
        // All widgets of the page, of every type and unordered, unlike the type-filtered builder
        // used for hotzones.
        return DatabaseAdapter.getInstance().getWidgetsDao().queryForEq( "page_id" , pageId );
    }

    public static List< HotzoneView > getHotzoneViewsOfPage( long pageId )
    {
        // Any exception while building hotzones is logged and an empty list returned, so a page
        // then shows no hotzones.
        List< HotzoneView > hotzones;

        try
        {
            hotzones = queryHotzoneViewsOfPage( pageId );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG , ":: getHotzoneViewsOfPage ::" + e , e );
            hotzones = new ArrayList<>();
        }

        return hotzones;
    }

    private static List< HotzoneView > queryHotzoneViewsOfPage( long pageId ) throws SQLException
    {
        // Builds hotzone views from two sources: widget controls of the page's listed widget
        // types, and the page's video widgets themselves.
        QueryBuilder< WidgetControl , Integer > widgetControlQB =
                DatabaseAdapter.getInstance().getWidgetControlsDao().queryBuilder();
        QueryBuilder< Widget , Integer > widgetQB = getWidgetQueryBuilderForPage( pageId );
        List< WidgetControl > widgetControls;
        List< HotzoneView > hotzones;

        // The widget builder, selecting only id, serves as the IN subquery for the controls.
        widgetControlQB.where().in( "widget_id" , widgetQB );
        // The controls query has to run here, before widgetQB.where() is called again below,
        // because that call replaces the builder's where clause.
        widgetControls = widgetControlQB.query();

        // the widget query builder is reused with a new where clause for video widgets
        final Where< Widget, Integer > videoWhere = widgetQB.where();

        // Controls whose widget cannot be found are logged and left out by
        // tryAddHotzoneViewToHotzones.
        hotzones = getHotzoneViewsFromControls( widgetControls );
        // selectColumns adds to the id column already selected, so the video query returns id plus
        // these geometry and type columns.
        widgetQB.selectColumns(
                "type",
                "height",
                "width",
                "x",
                "y"
        );

        // The replaced clause keeps only video widgets of the page; since "video" is also in the
        // type list of the first query, a video widget that has controls contributes both control
        // hotzones and a video hotzone.
        videoWhere.and(
                videoWhere.eq( "type" , "video" ),
                videoWhere.eq( "page_id" , pageId )
        );

        hotzones.addAll( getVideoHotzoneViews( widgetQB.query() ) );

        // Sorting happens after both sources are merged, so control and video hotzones are
        // interleaved by priority.
        return sortHotzoneViewsByType(hotzones  );
    }

    private static QueryBuilder< Widget , Integer > getWidgetQueryBuilderForPage( long pageId )
            throws SQLException
    {
        QueryBuilder< Widget , Integer > widgetQB =
                DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();

        // Only id is selected so the builder can be used as an IN subquery; callers that need more
        // columns add them.
        widgetQB.selectColumns( "id" );
        // Keeps widgets of the page whose type is one of these 17 values; any other type is
        // excluded from both the hotzone and icon queries.
        final Where< Widget, Integer > where = widgetQB.where();
        where.and(
                where.eq( "page_id", pageId ),
                where.or(
                        where.eq( "type" , "audio" ) ,
                        where.eq( "type" , "classic" ) ,
                        where.eq( "type" , "deep_link" ) ,
                        where.eq( "type" , "image_clipping" ) ,
                        where.eq( "type" , "email" ) ,
                        where.eq( "type" , "facebook" ) ,
                        where.eq( "type" , "gallery" ) ,
                        where.eq( "type" , "game" ) ,
                        where.eq( "type" , "image" ) ,
                        where.eq( "type" , "maps" ) ,
                        where.eq( "type" , "page" ) ,
                        where.eq( "type" , "text" ) ,
                        where.eq( "type" , "twitter" ) ,
                        where.eq( "type" , "url_extern" ) ,
                        where.eq( "type" , "url_intern" ) ,
                        where.eq( "type" , "video" ) ,
                        where.eq( "type" , "youtube" )
                )
        );

        return widgetQB;
    }

    private static List< HotzoneView > getHotzoneViewsFromControls(
            List< WidgetControl > widgetControls )
    {
        // One view per control, in the order the controls query returned them, minus controls
        // whose view could not be built.
        List< HotzoneView > hotzones = new ArrayList<>();

        for( WidgetControl widgetControl : widgetControls )
        {
            tryAddHotzoneViewToHotzones( hotzones , widgetControl );
        }

        return hotzones;
    }

    private static void tryAddHotzoneViewToHotzones(
            List< HotzoneView > hotzones , WidgetControl widgetControl )
    {
        try
        {
            // createHotzoneView throws WidgetNotFoundException when the control's widget is
            // missing; only that control is skipped.
            hotzones.add( HotzoneView.createHotzoneView( widgetControl ) );
        }
        catch( WidgetNotFoundException e )
        {
            Log.e( LOG_TAG , ":: tryAddHotzoneViewToHotzones ::" , e );
        }
    }

    private static List< HotzoneView > getVideoHotzoneViews(
            List < Widget > videoWidgets )
    {
        // No exception is handled here; anything thrown by createVideoHotzoneView reaches
        // getHotzoneViewsOfPage, which then returns an empty list for the whole page.
        ArrayList< HotzoneView > hotzones = new ArrayList<>();

        for( Widget widget : videoWidgets )
        {
            hotzones.add( HotzoneView.createVideoHotzoneView( widget ) );
        }

        return hotzones;
    }

    private static List< HotzoneView > sortHotzoneViewsByType( List< HotzoneView > hotzones )
    {
        // Collections.sort is stable, so hotzones with equal priority keep their prior order,
        // controls before videos.
        Collections.sort( hotzones , new Comparator< HotzoneView >()
        {
            @Override
            public int compare( HotzoneView a, HotzoneView b )
            {
                // b minus a sorts by descending priority; e.g. priorities 1, 3, 2 end up as 3, 2,
                // 1.
                return b.getTypePriority() - a.getTypePriority();
            }
        });

        return hotzones;
    }

    public static List< WidgetControl > getWidgetControlsWithIconOfPage( long pageId )
    {
        // Any exception is logged and an empty list returned.
        List< WidgetControl > widgetControls;

        try
        {
            widgetControls = queryWidgetControlsWithIconOfPage( pageId );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG , ":: queryWidgetControlsWithIconOfPage ::" + e , e );
            widgetControls = new ArrayList<>();
        }

        return widgetControls;
    }

    private static List<WidgetControl> queryWidgetControlsWithIconOfPage( long pageId ) throws SQLException
    {
        QueryBuilder< WidgetControl , Integer > widgetControlQB =
                DatabaseAdapter.getInstance().getWidgetControlsDao().queryBuilder();
        QueryBuilder< Widget , Integer > widgetQB = getWidgetQueryBuilderForPage( pageId );
        // Controls of the page's listed widget types whose icon is not the empty string; in SQL a
        // NULL icon also fails this test, since NOT (NULL = '') is not true.
        final Where< WidgetControl, Integer > where = widgetControlQB.where();
        where.and(
                where.in( "widget_id" , widgetQB ),
                where.not().eq( "icon" , "" ) );

        return widgetControlQB.query();
    }

    private static QueryBuilder<Page, Integer> createPagesQueryBuilderForEdition( long editionId )
            throws SQLException
    {
        // Single id column so the builder can be an IN subquery, as in queryImageWidgetsOfEdition.
        QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();

        pagesQB.selectColumns( "id" );
        pagesQB.where().eq( "edition_id" , editionId );

        return pagesQB;
    }


    public static List< Widget > getImageWidgetsOfEdition( long editionId )
    {
        // Only SQLException is caught; other exceptions reach the caller.
        List< Widget > imageWidgets;

        try
        {
            imageWidgets = queryImageWidgetsOfEdition( editionId );
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG , ":: getImageWidgetsOfEdition ::" + e , e );
            imageWidgets = new ArrayList<>();
        }

        return imageWidgets;
    }

    public static List< Widget > getImageWidgetsOnDiskOfEdition( long editionId )
    {
        // The on-disk check sits inside the same try, so one widget whose getFilePath throws makes
        // the whole result empty rather than skipping that widget.
        List< Widget > imageWidgetsOnDisk;

        try
        {
            imageWidgetsOnDisk = getImageWidgetsOnDisk( queryImageWidgetsOfEdition( editionId ) );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG , ":: getImageWidgetsOnDiskOfEdition ::" + e , e );
            imageWidgetsOnDisk = new ArrayList<>();
        }

        return imageWidgetsOnDisk;
    }

    private static List< Widget > queryImageWidgetsOfEdition( long editionId )
            throws SQLException
    {
        QueryBuilder< Widget , Integer > widgetsQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
        QueryBuilder<Page, Integer> pagesQB = createPagesQueryBuilderForEdition( editionId );
        // Image widgets of all pages of the edition: page_id must be among the edition's page ids
        // and type must be "image".
        final Where< Widget, Integer > where = widgetsQB.where();

        where.and(
                where.in( "page_id" , pagesQB ),
                where.eq( "type" , "image" )
        );

        return widgetsQB.query();
    }

    private static List< Widget > getImageWidgetsOnDisk( List <Widget> allImageWidgets )
            throws EditionNotFoundException, PageNotFoundException
    {
        ArrayList< Widget > imageWidgetsOnDisk = new ArrayList<>();

        for( Widget imageWidget : allImageWidgets )
        {
            // getFilePath may throw EditionNotFoundException or PageNotFoundException, which
            // aborts this loop.
            if( FileHelper.isExisting( imageWidget.getFilePath() ) )
            {
                imageWidgetsOnDisk.add( imageWidget );
            }
        }

        return imageWidgetsOnDisk;
    }

    public static List< Widget > getImageWidgetOnDisk( long imageWidgetId )
    {
        // Returns a list of zero or one widget: empty when the widget is missing, its path cannot
        // be resolved, or the file does not exist.
        ArrayList< Widget > imageWidgetsOnDisk = new ArrayList<>();
        Widget imageWidget;

        try
        {
            imageWidget = getWidget( imageWidgetId );

            if( FileHelper.isExisting( imageWidget.getFilePath() ) )
            {
                imageWidgetsOnDisk.add( imageWidget );
            }
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG , ":: getImageWidgetsOnDiskOfEdition ::" + e , e );
            imageWidgetsOnDisk = new ArrayList<>();
        }

        return imageWidgetsOnDisk;
    }

    // ------------------------------- Page DB access

    // --- Get ---

    public static List< Page > getPagesOfEdition( long editionId )
    {
        // Pages of the edition by position; any exception is logged and an empty list returned.
        List< Page > pages;

        try
        {
            pages = queryPagesOfEdition( editionId );
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG , ":: getPagesOfEdition ::" + e , e );
            pages = new ArrayList<>();
        }

        return pages;
    }

    private static List< Page > queryPagesOfEdition( long editionId ) throws SQLException
    {
        QueryBuilder< Page , Integer > pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();

        // No page with this edition id gives an empty list.
        pagesQB.where().eq( "edition_id" , editionId );

        // if not specified, the order is unknown
        pagesQB.orderBy( "position" , true );

        return pagesQB.query();
    }

    public static Page getPage( long pageId ) throws PageNotFoundException
    {
        // Long id narrowed to int; a missing row throws PageNotFoundException.
        Page page = DatabaseAdapter.getInstance().getPagesDao().queryForId( ( int )pageId );

        if( page == null )
        {
            throw new PageNotFoundException( pageId );
        }

        return page;
    }

    // ------------------------------- WidgetControl DB access

    // --- Get ---

    public static List< WidgetControl > getWidgetControlsOfWidget( long widgetId )
    {
        // All controls of the widget, unordered.
        return DatabaseAdapter.getInstance().getWidgetControlsDao().queryForEq( "widget_id" , widgetId );
    }

    // ------------------------------- Edition DB access

    // --- Set ---

    public static void createOrUpdateEditionWithCurrentPage( Edition edition )
    {
        // Inserts a new edition, or updates an existing one while keeping the current page already
        // stored for it.
        RuntimeExceptionDao< Edition , Integer > editionDao = DatabaseAdapter.getInstance().getEditionsDao();
        Edition editionInDatabase = editionDao.queryForId( ( int )edition.mId );

        if( editionInDatabase == null )
        {
            editionDao.create( edition );
        }
        else
        {
            // The incoming edition would otherwise overwrite the reader's stored current page with
            // whatever it carries.
            trySetCurrentPageToEdition( edition , editionInDatabase );
            editionDao.update( edition );
        }
    }

    private static void trySetCurrentPageToEdition( Edition edition , Edition editionInDatabase )
    {
        try
        {
            // If the stored current page cannot be resolved, the failure is logged and the
            // incoming edition keeps its own current page.
            edition.setCurrentPage( editionInDatabase.getCurrentPage() );
        }
        catch( PageNotFoundException e )
        {
            Log.e( LOG_TAG , ":: trySetCurrentPageToEdition ::" + e.getMessage() );
        }
    }

    // --- Get ---

    public static Edition getEdition( long editionId ) throws EditionNotFoundException
    {
        // Long id narrowed to int; a missing row throws EditionNotFoundException.
        Edition edition = DatabaseAdapter.getInstance().getEditionsDao().queryForId( ( int )editionId );

        if( edition == null )
        {
            throw new EditionNotFoundException( editionId );
        }

        return edition;
    }

    public static int getLastSelectedPageIndex( long editionId , int defaultPage )
    {
        // No stored edition gives defaultPage; an edition whose current page is a payment page
        // gives Integer.MAX_VALUE; otherwise the edition's getCurrentPageIndex decides, with
        // defaultPage as its fallback.
        Edition edition =
                DatabaseAdapter.getInstance().getEditionsDao().queryForId( ( int )editionId );

        if( edition != null )
        {
            if( edition.isCurPagePayment() )
            {
                // Returned in place of a real index, so callers receive a value larger than any
                // page index.
                return Integer.MAX_VALUE;
            }

            return edition.getCurrentPageIndex( defaultPage );
        }

        return defaultPage;
    }

    public static void setLastSelectedPageIndex( long editionId, int pageIndex )
    {
        RuntimeExceptionDao< Edition , Integer > editionDao = DatabaseAdapter.getInstance().getEditionsDao();
        Edition edition = editionDao.queryForId( ( int )editionId );

        // An edition that is not stored is silently left alone; nothing is created.
        if( edition != null )
        {
            edition.setCurrentPage( pageIndex );
            editionDao.update( edition );
        }
    }

    public static boolean areCoversInDatabase()
    {
        // True once the covers table holds at least one row.
        return DatabaseAdapter.getInstance().getCoversDao().countOf() > 0;
    }

    public static boolean isEditionInDatabase( long editionId )
    {
        // Existence check by id; the long is narrowed to int like the other lookups.
        return DatabaseAdapter.getInstance().getEditionsDao().queryForId( ( int )editionId ) != null;
    }

    public static void updateCoverNotNew( Cover cover )
    {
        // The row is written only when the flag actually changes, so repeated calls on an already
        // seen cover cost no update.
        if( cover.mIsNew )
        {
            cover.mIsNew = false;

            DatabaseAdapter.getInstance().getCoversDao().update( cover );
        }
    }

    public static void createOrUpdateCategory( Category category )
    {
        // Inserts a new category or updates the stored one while keeping its mAreCoversInitialized
        // flag.
        RuntimeExceptionDao< Category , Integer > categoryDao = DatabaseAdapter.getInstance().getCategoriesDao();
        Category categoryInDatabase = categoryDao.queryForId( ( int )category.mId );

        if( categoryInDatabase == null )
        {
            categoryDao.create( category );
        }
        else
        {
            // The incoming category does not carry this flag reliably, so it is copied from the
            // stored row; without this an update would reset it.
            category.mAreCoversInitialized = categoryInDatabase.mAreCoversInitialized;

            categoryDao.update( category );
        }
    }

    public static void updateCategory( Category category )
    {
        // Writes every field of the category as given, including mAreCoversInitialized, unlike
        // createOrUpdateCategory.
        DatabaseAdapter.getInstance().getCategoriesDao().update( category );
    }

    public static SubscriptionType getSubscriptionType( long subscriptionTypeId ) throws SubscriptionTypeNotFoundException
    {
        // Long id narrowed to int; a missing row throws SubscriptionTypeNotFoundException.
        SubscriptionType subscriptionType =
                DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForId( ( int )subscriptionTypeId );

        if( subscriptionType == null )
        {
            throw new SubscriptionTypeNotFoundException( subscriptionTypeId );
        }

        return subscriptionType;
    }

    public static long getEditionIdOfPage( long pageId ) throws EditionNotFoundException
    {
        long editionId;

        try
        {
            // Reads the single edition_id value from the page row; any failure, including no such
            // page, becomes EditionNotFoundException without the cause.
            editionId = DatabaseAdapter.getInstance().getPagesDao().queryRawValue(
                    "SELECT edition_id FROM pages WHERE id = " + pageId
            );
        }
        catch( Exception e )
        {
            throw new EditionNotFoundException();
        }

        return editionId;
    }

    public static long getPageIdOfBookmark( long bookmarkId ) throws BookmarkNotFoundException
    {
        long pageId;

        try
        {
            // Same pattern as getEditionIdOfPage: any failure, including an unknown bookmark id,
            // becomes BookmarkNotFoundException.
            pageId = DatabaseAdapter.getInstance().getBookmarksDao().queryRawValue(
                    "SELECT page_id FROM bookmarks WHERE id = " + bookmarkId
            );
        }
        catch( Exception e )
        {
            throw new BookmarkNotFoundException();
        }

        return pageId;
    }

    public static long getPagesCountOfEdition( long editionId )
    {
        long pagesCount = 0;

        try
        {
            // A SQLException is swallowed and 0 returned, the same value as for an edition with no
            // pages.
            pagesCount = queryPagesCountOfEdition( editionId );
        }
        catch( SQLException e )
        {}

        return pagesCount;
    }

    private static long queryPagesCountOfEdition( long editionId ) throws SQLException
    {
        QueryBuilder< Page , Integer > countQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
        countQB.where().eq( "edition_id" , editionId );

        // countOf on the builder counts the rows matching its where clause instead of loading
        // them.
        return countQB.countOf();
    }

    public static boolean isCategoryInDatabase( long categoryId )
    {
        // Existence check by id, narrowed to int.
        return DatabaseAdapter.getInstance().getCategoriesDao().queryForId( ( int )categoryId ) != null;
    }

    public static void deleteBookmarks( long editionId )
    {
        RuntimeExceptionDao< Bookmark , Integer > bookmarkDao = DatabaseAdapter.getInstance().getBookmarksDao();

        List< Bookmark > bookmarksOfEdition = bookmarkDao.queryForEq( "edition_id" , editionId );

        // Only database rows are removed; unlike deleteBookmark(Bookmark), deleteResource is not
        // called for these bookmarks.
        bookmarkDao.delete( bookmarksOfEdition );
    }

    public static void deleteAllBookmarks() throws SQLException
    {
        // clearTable empties the whole bookmark table in one statement; no per-bookmark
        // deleteResource runs, and SQLException reaches the caller.
        TableUtils.clearTable( DatabaseAdapter.getInstance().getBookmarksDao().getConnectionSource() , Bookmark.class );
    }

    public static void updateCoverWithEditionJsonUrl( long coverId, String editionJsonUrl )
            throws CoverNotFoundException
    {
        // getCover throws CoverNotFoundException before anything is changed when the cover is not
        // stored.
        Cover cover = getCover( coverId );
        cover.mEditionJsonUrl = editionJsonUrl;

        updateCover( cover );
    }

    public static void removeEditionJsonUrlFromCover( long coverId ) throws CoverNotFoundException
    {
        // Passing null stores a null edition JSON URL for the cover.
        updateCoverWithEditionJsonUrl( coverId, null );
    }

    public static void updateCover( Cover cover )
    {
        // Writes every field of the cover as it is in memory.
        DatabaseAdapter.getInstance().getCoversDao().update( cover );
    }

    public static List< Subscription > getUserSubscriptionsOfStoreType( int storeType )
    {
        // Subscriptions whose store_type column equals the given value.
        return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForEq( "store_type" , storeType );
    }

    public static void deleteLastPages()
    {
        RuntimeExceptionDao< Edition , Integer > editionDao =
                DatabaseAdapter.getInstance().getEditionsDao();
        // Resets every stored edition's current page to 0, one update per edition.
        List< Edition > editions = editionDao.queryForAll();

        for( Edition edition : editions )
        {
            edition.setCurrentPage( 0 );
            editionDao.update( edition );
        }
    }

    public static List< PromotionElement > getPromotionElements()
    {
        // Only SQLException is caught; on failure an empty list is returned.
        List < PromotionElement > promotionElements;

        try
        {
            promotionElements = queryPromotionElements();
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG , ":: getPromotionElements ::" , e );
            promotionElements = new ArrayList<>();
        }

        return promotionElements;
    }

    private static List< PromotionElement > queryPromotionElements() throws SQLException
    {
        QueryBuilder< PromotionElement , Integer > promotionElementQB =
                DatabaseAdapter.getInstance().getPromotionElementsDao().queryBuilder();
        // Each clause built through this Where is pushed onto it; where.and and where.or below
        // combine the pushed clauses into one expression.
        Where< PromotionElement, Integer > where = promotionElementQB.where();
        List< PromotionElement > promotionElements;

        // Each target gets a clause that lets its elements through only when its branding flag is
        // on.
        Where< PromotionElement, Integer > whereForSharing = getWhereForPromotionElementTarget( where , "sharing", "sharing_enabled" );
        Where< PromotionElement, Integer > whereForVoucher = getWhereForPromotionElementTarget( where , "vouchers", "voucher_enabled" );
        Where< PromotionElement, Integer > whereForSigning = getWhereForPromotionElementTarget( where , "login", "sign_in_enabled" );

        // Subscription elements pass if either subscription flag is on; with both off, both parts
        // exclude target "subscriptions" and so does the OR.
        Where< PromotionElement, Integer > whereSubOr = where.or(
                getWhereForPromotionElementTarget( where , "subscriptions", "iap_subscription_purchase_enabled" ),
                getWhereForPromotionElementTarget( where , "subscriptions", "active_subscription_view_enabled" )
        );

        where.and(
            whereForSharing,
            whereForVoucher,
            whereForSigning,
            whereSubOr
        ).or().isNull( "target" );

        // Ascending position defines display order; filtering afterwards keeps this order.
        promotionElementQB.orderBy( "position" , true );
        promotionElements = promotionElementQB.query();
        // App-store elements without a target are dropped after the query.
        promotionElements = removePromotionElementWithNoValidAppStoreUrl( promotionElements );

        return promotionElements;
    }

    private static Where< PromotionElement, Integer > getWhereForPromotionElementTarget(
            Where< PromotionElement, Integer > where, String target , String key ) throws SQLException
    {
        // When the flag is on, the returned clause only requires id to differ from -1, so it does
        // not restrict target.
        if( Branding.getBoolean( key ) )
        {
            return where.not().eq( "id" , -1 );
        }

        // When the flag is off, elements with this target are excluded; e.g. sign_in_enabled false
        // removes rows with target "login".
        return where.not().eq( "target" , target );
    }

    private static List< PromotionElement > removePromotionElementWithNoValidAppStoreUrl(
            List< PromotionElement > promotionElements )
    {
        List< PromotionElement > validPromotionElements = new ArrayList<>();

        for( PromotionElement promotionElement : promotionElements )
        {
            // Only elements whose action is GOTO_APPSTORE are checked; a null or empty app-store
            // target drops them, and all other elements are kept unchanged.
            if( promotionElement.getAction() == PromotionAction.GOTO_APPSTORE &&
                    TextUtils.isEmpty( promotionElement.getGoToAppStoreTarget() ) )
            {
                continue;
            }

            validPromotionElements.add( promotionElement );
        }

        return validPromotionElements;
    }

    public static void createOrUpdateCover( Cover cover )
    {
        RuntimeExceptionDao< Cover , Integer > coverDao = DatabaseAdapter.getInstance().getCoversDao();

        // Inserts the cover when its id is new and updates it otherwise.
        coverDao.createOrUpdate( cover );
    }

    public static Cover getLeastRecentlyOpenedCover() throws CoverNotFoundException
    {
        // Covers come in ascending last_opened_date, so the first downloaded one found is the
        // oldest opened.
        List< Cover> covers = getCoversOrderedByLastOpenedDate();

        for( Cover cover : covers )
        {
            // The download status is refreshed before isDownloaded is read, so the answer reflects
            // the current state rather than a stale field.
            cover.updateDownloadStatus();

            if( cover.isDownloaded() )
            {
                return cover;
            }
        }

        // Reached when no cover is downloaded, including when the query failed and the list is
        // empty.
        throw new CoverNotFoundException();
    }

    private static List<Cover> getCoversOrderedByLastOpenedDate()
    {
        List< Cover > covers;

        try
        {
            covers = queryCoversOrderedByLastOpenedDate();
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG , ":: getCoversOrderedByLastOpenedDate ::" , e );
            covers = new ArrayList<>();
        }

        return covers;
    }

    private static List< Cover > queryCoversOrderedByLastOpenedDate() throws SQLException
    {
        QueryBuilder< Cover , Integer > coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();

        // true means ascending, so the covers opened longest ago come first.
        coversQB.orderBy( "last_opened_date" , true );

        return coversQB.query();
    }

    public static void updateCoverLastOpened( Cover cover )
    {
        // Stamps the cover with the current time, which later moves it to the end of the
        // last-opened ordering.
        cover.mLastOpenedDate = new Date( System.currentTimeMillis() );

        updateCover( cover );
    }

    public static List< Cover > getAllLeastRecentlyOpenedCoversOverLimit()
    {
        List< Cover > leastRecentlyOpenedCovers = new ArrayList<>();
        List< Cover > downloadedCovers = new ArrayList<>();
        // Oldest-opened covers first; a failed query gives an empty list and so an empty result.
        List< Cover > allOpenedCovers = getCoversOrderedByLastOpenedDate();

        for( Cover cover : allOpenedCovers )
        {
            cover.updateDownloadStatus();

            if( cover.isDownloaded() )
            {
                downloadedCovers.add( cover );
            }
        }

        // Number of downloaded covers beyond the count the preferences allow to keep; e.g. 7
        // downloaded and a limit of 5 gives 2.
        int amountOfCoversOverLimit =
                downloadedCovers.size() - PreferencesHelper.getAmountOfEditionsToKeep();

        // Takes the first, oldest-opened, covers up to that count, so with 7 and 5 the two oldest
        // are returned; a limit at or above the downloaded count gives a zero or negative value
        // and an empty list.
        for( int i = 0; i < amountOfCoversOverLimit; i++ )
        {
            leastRecentlyOpenedCovers.add( downloadedCovers.get( i ) );
        }

        return leastRecentlyOpenedCovers;
    }

    // ------------------------------ Filters DB access

    // ---- Get ----

    public static List< Cover > getFilteredCovers( RequestFilter requestFilter )
    {
        // Only SQLException is caught; a failure is logged and an empty list returned.
        List< Cover > filteredCovers;

        try
        {
            filteredCovers = queryFilteredCovers( requestFilter );
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG , ":: getFilteredCovers ::" , e );
            filteredCovers = new ArrayList<>();
        }

        return filteredCovers;
    }

    private static List< Cover > queryFilteredCovers( RequestFilter requestFilter ) throws SQLException
    {
        QueryBuilder< Cover , Integer > coverQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
        List< Cover > filteredCovers;

        // The where clause must be set before the query runs; ordering is applied afterwards,
        // newest published first.
        initWhereOfQueryBuilderForFilteredCovers( requestFilter , coverQB );
        coverQB.orderBy( "published_at" , false );
        filteredCovers = coverQB.query();

        return filteredCovers;
    }

    public static void initWhereOfQueryBuilderForFilteredCovers( RequestFilter requestFilter, QueryBuilder< Cover, Integer > coverQB ) throws SQLException
    {
        // The filter's category id always restricts the covers, with or without dates.
        QueryBuilder< CategoryCoverRelation , Integer > categoryCoverRelationQB =
                getCategoryCoverRelationQueryBuilderForCategory( requestFilter.mCategoryId );
        final Where< Cover, Integer > where = coverQB.where();

        // With dates, covers must also fall between the two dates inclusively: strictly between,
        // or equal to either end; e.g. from the 1st to the 10th keeps covers published on the 1st,
        // 5th and 10th.
        if( requestFilter.hasDates() )
        {
            where.and(
                    where.in( "edition_id" , categoryCoverRelationQB ),
                    where.or(
                            where.and(
                                where.gt( "published_at" , requestFilter.getDateFrom() ),
                                where.lt( "published_at" , requestFilter.getDateTo() )
                            ),
                            where.eq( "published_at" , requestFilter.getDateFrom() ),
                            where.eq( "published_at" , requestFilter.getDateTo() )
                    )
            );
        }
        else
        {
            where.in( "edition_id" , categoryCoverRelationQB );
        }
    }


    public static List< Category > getCategoriesOfCover( long coverId )
    {
        // Only SQLException is caught; a failure is logged and an empty list returned.
        List< Category > coverCategories;

        try
        {
            coverCategories = queryCategoriesOfCover( coverId );
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG , ":: getCategoriesOfCover ::" , e );
            coverCategories = new ArrayList<>();
        }

        return coverCategories;
    }

    private static List< Category > queryCategoriesOfCover( long coverId ) throws SQLException
    {
        QueryBuilder< CategoryCoverRelation , Integer > categoryCoverRelationQB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().queryBuilder();
        QueryBuilder< Category , Integer > categoryQB =
                DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();
        List< Category > categories;

        // The relation subquery yields the category ids linked to this cover; cover_id holds the
        // cover's edition id.
        categoryCoverRelationQB.selectColumns( "category_id" );
        categoryCoverRelationQB.where().eq( "cover_id" , coverId );

        // Categories whose id is in that set; a cover with no relations gives an empty list.
        categoryQB.where().in( "id" , categoryCoverRelationQB );
        categories = categoryQB.query();

        return categories;
    }

    // --- Add ---

    public static void createOrUpdateCategoryCoverRelation( CategoryCoverRelation categoryCoverRelation )
    {
        // Inserts the relation or updates it when its id already exists.
        DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().createOrUpdate( categoryCoverRelation );
    }

    // ---- Delete ----

    public static void updateCoverNotFiltered( Cover cover )
    {
        try
        {
            // Removes only the link between this cover and the filtered category; other category
            // links stay, and a SQLException is logged.
            deleteCategoryCoverRelation( Category.CATEGORY_ID_FILTERED , cover.mEditionId );
        }
        catch( SQLException e )
        {
            Log.e( LOG_TAG , ":: updateCoverNotFiltered ::" , e );
        }
    }

    private static void deleteCategoryCoverRelation( long categoryId , long coverId )
            throws SQLException
    {
        DeleteBuilder< CategoryCoverRelation , Integer > categoryCoverRelationDB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();

        // Both conditions must hold, so only the one category-cover pair is deleted.
        final Where< CategoryCoverRelation, Integer > where = categoryCoverRelationDB.where();
        where.and(
                where.eq( "category_id" , categoryId ),
                where.eq( "cover_id" , coverId )
        );

        categoryCoverRelationDB.delete();
    }

    public static void deleteFilteredCategoryCoverRelations()
            throws SQLException
    {
        DeleteBuilder< CategoryCoverRelation , Integer > categoryCoverRelationDB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();

        // Deletes every relation of the filtered category at once; SQLException reaches the
        // caller.
        categoryCoverRelationDB.where().eq( "category_id" , Category.CATEGORY_ID_FILTERED );

        categoryCoverRelationDB.delete();
    }

    public static Date getEarliestPublishDate() throws SQLException
    {
        QueryBuilder< Profile , Integer > profileQB = DatabaseAdapter.getInstance().getProfileDao().queryBuilder();
        Profile profile;

        // Only this column is selected, so the returned Profile has its other fields unset.
        profileQB.selectColumns( "earliest_publish_date" );
        PreparedQuery< Profile > query =  profileQB.prepare();
        // queryForFirst returns the first row only, or null when the profile table is empty.
        profile = DatabaseAdapter.getInstance().getProfileDao().queryForFirst( query );

        // An empty profile table (before the first sync) gives null and the SQLException below.
        if( profile != null && profile.mEarliestPublishDate != null )
        {
            return profile.mEarliestPublishDate;
        }
        else
        {
            throw new SQLException( "earliest_publish_date is null" );
        }
    }

    public static void deleteCategoryCoverRelation( Category category )
            throws SQLException
    {
        DeleteBuilder< CategoryCoverRelation , Integer > categoryCoverRelationDB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();

        // Deletes every relation row that matches the given category on category_id; SQLException
        // reaches the caller.
        categoryCoverRelationDB.where().eq( "category_id" , category );

        categoryCoverRelationDB.delete();
    }

    public static void deleteCategoryCoverRelation( Cover cover )
            throws SQLException
    {
        DeleteBuilder< CategoryCoverRelation , Integer > categoryCoverRelationDB =
                DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().deleteBuilder();

        // The cover is matched through its edition id, as cover_id stores it.
        categoryCoverRelationDB.where().eq( "cover_id" , cover.mEditionId );

        categoryCoverRelationDB.delete();
    }

    // ----------------------- SharedWidgetData DB access

    // --- Create Or Update ---

    public static void createOrUpdateSharedWidgetData( SharedWidgetData sharedWidgetData )
    {
        // Inserts or updates by id.
        DatabaseAdapter.getInstance().getSharedWidgetDatasDao().createOrUpdate( sharedWidgetData );
    }

    // ----------------------- SpecificWidgetData DB access

    // --- Create Or Update ---

    public static void createOrUpdateSpecificWidgetData( SpecificWidgetData specificWidgetData )
    {
        // Inserts or updates by id.
        DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().createOrUpdate( specificWidgetData );
    }

    // ----------------------- WidgetDataHolder DB access

    // --- Create Or Update ---

    public static void createOrUpdateWidgetDataHolder( WidgetDataHolder widgetDataHolder )
    {
        // Inserts or updates by id.
        DatabaseAdapter.getInstance().getWidgetDataHoldersDao().createOrUpdate( widgetDataHolder );
    }

    // --- Delete ---

    public static void deleteSharedWidgetData( long sharedWidgetDataId )
    {
        // Deletes by id narrowed to int; the same pattern follows for specific data and data
        // holders.
        DatabaseAdapter.getInstance().getSharedWidgetDatasDao().deleteById( (int)sharedWidgetDataId );
    }

    public static void deleteSpecificWidgetData( long specificWidgetDataId )
    {
        DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().deleteById( (int)specificWidgetDataId );
    }

    public static void deleteWidgetDataHolder( long widgetDataHolderId )
    {
        DatabaseAdapter.getInstance().getWidgetDataHoldersDao().deleteById( (int)widgetDataHolderId );
    }
}
