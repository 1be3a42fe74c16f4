/*
 * Maps a promotion entry between its JSON form (via Gson) and the "promotion_elements" database
 * table (via ORMLite). Type, action and display mode are stored as raw strings. The getters turn
 * those strings into enums and fall back to NOT_AVAILABLE for any value that matches no key. The
 * setters turn enums back into strings. The source and destination covers are foreign rows that
 * are loaded with the element. Their getters throw CoverNotFoundException when a cover is absent,
 * so callers should check hasSourceCover or hasDestinationCover first.
 */
package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.enums.promotion.PromotionDisplayMode;
import com.zaltafen.pmx_client.enums.promotion.PromotionGoToViewTarget;
import com.zaltafen.pmx_client.enums.promotion.PromotionType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.models.AbstractDataObject;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = PromotionElement.DB_TABLE_NAME)
public class PromotionElement extends AbstractDataObject {

	/**
	 * Raw strings as they appear in the JSON and in the database; getType, getAction and
	 * getDisplayMode compare mType, mAction and mDisplayMode against these values.
	 */
	public static final String KEY_TYPE_EDITION   = "edition";
	public static final String KEY_TYPE_CATEGORY  = "category";
	public static final String KEY_TYPE_BANNER    = "banner";
	public static final String KEY_ACTION_GOTO_EDITION  = "goto_edition";
	public static final String KEY_ACTION_GOTO_CATEGORY = "goto_category";
	public static final String KEY_ACTION_GOTO_APPSTORE = "goto_appstore";
	public static final String KEY_ACTION_GOTO_WEBSITE  = "goto_website";
	public static final String KEY_ACTION_GOTO_VIEW     = "goto_view";
	public static final String KEY_DISPLAY_MODE_FIT 	  = "fit";
	public static final String KEY_DISPLAY_MODE_CROP 	  = "crop";

	/**
	 * Values that getGoToViewTarget matches against a target string.
	 */
	public static final String KEY_TARGET_SUBSCRIPTIONS = "subscriptions"; 	
	public static final String KEY_TARGET_SHARING 		 = "sharing"; 			
	public static final String KEY_TARGET_VOUCHERS 	 = "vouchers"; 			
	public static final String KEY_TARGET_LOGIN 		 = "login"; 			
	public static final String KEY_TARGET_RATING        = "rating";          

	public static final String DB_TABLE_NAME = "promotion_elements";

	public static final String DB_COLUMN_ID             = "id";
	public static final String DB_COLUMN_TYPE           = "type";
	public static final String DB_COLUMN_ACTION         = "action";
	public static final String DB_COLUMN_SOURCE_COVER_ID        = "source_cover_id";
	public static final String DB_COLUMN_DESTINATION_COVER_ID  = "destination_cover_id";
	public static final String DB_COLUMN_DISPLAY_MODE   = "display_mode";
	public static final String DB_COLUMN_BANNER_PHONE_URL = "banner_phone_url";
	public static final String DB_COLUMN_BANNER_PORTRAIT_URL  = "banner_portrait_url";
	public static final String DB_COLUMN_BANNER_LANDSCAPE_URL = "banner_landscape_url";
	public static final String DB_COLUMN_BACKGROUND_COLOR = "background_color";
	public static final String DB_COLUMN_IS_EXTERNAL = "is_external";
	public static final String DB_COLUMN_TARGET = "target";
	public static final String DB_COLUMN_TRACKING_URL = "tracking_url";
	public static final String DB_COLUMN_POSITION = "position";

	/**
	 * Primary key (id = true), taken unchanged from the JSON "id", so saving an element with an
	 * existing id updates that row instead of adding a new one.
	 */
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	@SerializedName("id")
	public long mId;

	@DatabaseField(columnName = DB_COLUMN_TYPE)
	@SerializedName("promotion_type")
	private String mType;

	@DatabaseField(columnName = DB_COLUMN_ACTION)
	@SerializedName("action")
	private String mAction;

	/**
	 * Only the Cover's id is stored in source_cover_id; foreignAutoRefresh makes ORMLite load the
	 * full Cover whenever this element is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_SOURCE_COVER_ID)
	@SerializedName("source")
	private Cover mSourceCover;

	/**
	 * Filled from the JSON key "open" and stored as a foreign id, like mSourceCover.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_DESTINATION_COVER_ID)
	@SerializedName("open")
	private Cover mDestinationCover;

	@DatabaseField(columnName = DB_COLUMN_DISPLAY_MODE)
	@SerializedName("display_mode")
	private String mDisplayMode;

	@DatabaseField(columnName = DB_COLUMN_BANNER_PHONE_URL)
	@SerializedName("banner_phone")
	public String mBannerPhoneUrl;

	@DatabaseField(columnName = DB_COLUMN_BANNER_PORTRAIT_URL)
	@SerializedName("banner_portrait")
	public String mBannerPortraitUrl;

	@DatabaseField(columnName = DB_COLUMN_BANNER_LANDSCAPE_URL)
	@SerializedName("banner_landscape")
	public String mBannerLandscapeUrl;

	@DatabaseField(columnName = DB_COLUMN_BACKGROUND_COLOR)
	@SerializedName("background_color")
	public String mBackgroundColor;

	/**
	 * A primitive, so it stays false when the JSON has no "external" key.
	 */
	@DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL)
	@SerializedName("external")
	public boolean mIsExternal;

	/**
	 * Raw target string; for GOTO_VIEW it is resolved by getGoToViewTarget, and for GOTO_APPSTORE
	 * it is split by getGoToAppstoreTarget.
	 */
	@DatabaseField(columnName = DB_COLUMN_TARGET)
	@SerializedName("target")
	public String mTarget;

	@DatabaseField(columnName = DB_COLUMN_TRACKING_URL)
	@SerializedName("tracking_url")
	public String mTrackingUrl;

	/**
	 * A primitive int, so a missing "position" key leaves it at 0.
	 */
	@DatabaseField(columnName = DB_COLUMN_POSITION)
	@SerializedName("position")
	public int mPosition;

	/**
	 * ORMLite needs a no-argument constructor to build rows, and Gson uses it here as well.
	 */
	public PromotionElement() {
	}

	@Override
	public long getId() {
		return mId;
	}

	public PromotionType getType() {
		// Checks the three type keys in order; null or any other string gives NOT_AVAILABLE, so
		// callers never receive null.
		return Utils.equals(mType, KEY_TYPE_EDITION)
				? PromotionType.EDITION
						: Utils.equals(mType, KEY_TYPE_CATEGORY)
						? PromotionType.CATEGORY
								: Utils.equals(mType, KEY_TYPE_BANNER)
								? PromotionType.BANNER
										: PromotionType.NOT_AVAILABLE;
	}

	public void setType(PromotionType type) {
		// NOT_AVAILABLE leaves mType unchanged rather than clearing it, so once a type is set it
		// cannot be reset through this method; a null argument makes the switch throw
		// NullPointerException.
		switch (type) {
		case EDITION:
			mType = KEY_TYPE_EDITION;
			break;
		case CATEGORY:
			mType = KEY_TYPE_CATEGORY;
			break;
		case BANNER:
			mType = KEY_TYPE_BANNER;
			break;
		case NOT_AVAILABLE:
			break;
		}
	}

	public PromotionAction getAction() {
		// Same pattern as getType, checked across the five action keys; a value matching none of
		// them gives NOT_AVAILABLE.
		return Utils.equals(mAction, KEY_ACTION_GOTO_EDITION)
				? PromotionAction.GOTO_EDITION
						: Utils.equals(mAction, KEY_ACTION_GOTO_CATEGORY)
						? PromotionAction.GOTO_CATEGORY
								: Utils.equals(mAction, KEY_ACTION_GOTO_APPSTORE)
								? PromotionAction.GOTO_APPSTORE
										: Utils.equals(mAction, KEY_ACTION_GOTO_WEBSITE)
										? PromotionAction.GOTO_WEBSITE
												: Utils.equals(mAction, KEY_ACTION_GOTO_VIEW)
												? PromotionAction.GOTO_VIEW
														: PromotionAction.NOT_AVAILABLE;
	}

	public void setAction(PromotionAction action) {
		// As with setType, NOT_AVAILABLE keeps the current mAction unchanged.
		switch (action) {
		case GOTO_EDITION:
			mAction = KEY_ACTION_GOTO_EDITION;        
			break;
		case GOTO_CATEGORY:
			mAction = KEY_ACTION_GOTO_CATEGORY;        
			break;
		case GOTO_APPSTORE:
			mAction = KEY_ACTION_GOTO_APPSTORE;            
			break;
		case GOTO_WEBSITE:
			mAction = KEY_ACTION_GOTO_WEBSITE;            
			break;
		case GOTO_VIEW:
			mAction = KEY_ACTION_GOTO_VIEW;
			break;
		case NOT_AVAILABLE:
			break;
		}
	}

	/**
	 * Static and takes the string as a parameter, so a target can be resolved without an element
	 * instance; an unmatched or null target gives NOT_AVAILABLE.
	 */
	public static PromotionGoToViewTarget getGoToViewTarget(String target) {		
		return Utils.equals(target, KEY_TARGET_SUBSCRIPTIONS)
				? PromotionGoToViewTarget.SUBSCRIPTIONS
						: Utils.equals(target, KEY_TARGET_SHARING)
						? PromotionGoToViewTarget.SHARING
								: Utils.equals(target, KEY_TARGET_VOUCHERS)
								? PromotionGoToViewTarget.VOUCHERS
										: Utils.equals(target, KEY_TARGET_LOGIN)
										? PromotionGoToViewTarget.LOGIN
												: Utils.equals(target, KEY_TARGET_RATING) 
												? PromotionGoToViewTarget.RATING                 
														: PromotionGoToViewTarget.NOT_AVAILABLE;
	}

	/**
	 * Splits the target on "|" and picks slot 1 for the Google store or slot 2 for the Amazon
	 * store; slot 0 is never returned here. The -1 limit keeps trailing empty parts. Example:
	 * "x|g|a" gives "g" on Google and "a" on Amazon, while "x|g" gives "" on Amazon because it has
	 * only 2 parts. Any other store also gives "". A null target throws on split.
	 */
	public static String getGoToAppstoreTarget(String target) {
		String[] urls = target.split("\\|", -1); 
		return Branding.isGoogleAppStore() && urls.length > 1
				? urls[1]
						: Branding.isAmazonAppStore() && urls.length > 2
						? urls[2]    
								: "";                
	}

	/**
	 * Applies the static split to this element's mTarget, so a null mTarget throws
	 * NullPointerException.
	 */
	public String getGoToAppStoreTarget() {
		return getGoToAppstoreTarget(mTarget);
	}

	/**
	 * Throws instead of returning null, so every caller must either handle CoverNotFoundException
	 * or call hasSourceCover first.
	 */
	public Cover getSourceCover() throws CoverNotFoundException {
		if (mSourceCover == null) {
			throw new CoverNotFoundException();
		}
		return mSourceCover;
	}
	public Cover getDestinationCover() throws CoverNotFoundException {
		if (mDestinationCover == null) {
			throw new CoverNotFoundException();
		}
		return mDestinationCover;
	}

	public boolean hasSourceCover() {
		return mSourceCover != null;
	}

	public boolean hasDestinationCover() {
		return mDestinationCover != null;
	}

	public void setSourceCover(Cover sourceCover) {
		mSourceCover = sourceCover;
	}

	public void setDestinationCover(Cover destinationCover) {
		mDestinationCover = destinationCover;
	}

	/**
	 * Has no matching setter, so the display mode only ever comes from JSON or the database.
	 */
	public PromotionDisplayMode getDisplayMode() {
		return Utils.equals(mDisplayMode, KEY_DISPLAY_MODE_FIT)
				? PromotionDisplayMode.FIT
						: Utils.equals(mDisplayMode, KEY_DISPLAY_MODE_CROP)
						? PromotionDisplayMode.CROP
								: PromotionDisplayMode.NOT_AVAILABLE;
	}
}
