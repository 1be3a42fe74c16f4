/*
 * Wraps the app's default SharedPreferences behind typed static getters and setters, one per
 * string key constant. instantiate() must run first: it binds the preferences, then nudges the
 * edition-count index, fills a branding default and runs numbered one-time migrations, in that
 * order. Every other get or set called before instantiate() throws IllegalStateException. All
 * reads and writes go through the private get and set, which check the key against sPreferencesMap
 * and the exact boxed class registered for it before calling the matching SharedPreferences
 * accessor. A missing key reads as "", 0, 0L or false, and a separate method reads an auth token
 * from a legacy preferences file.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.HashMap;

public class PreferencesHelper {

	/**
	 * Key looked up inside the OLD_SHARED_PREFERENCES file by getOldAuthTokenIfAvailable, not in
	 * the default preferences.
	 */
	public static final String OLD_AUTH_TOKEN_KEY = "hash";

	public static final String OLD_SHARED_PREFERENCES = "com.ticmobile.pressmatrix.android";

	/**
	 * Only serves as the initialized flag tested by checkIfInitialized and instantiate, since
	 * every accessor is static.
	 */
	private static PreferencesHelper mInstance;
	/**
	 * Default preferences of PMXApplication, assigned once in instantiate and shared by every
	 * accessor.
	 */
	private static SharedPreferences mPreferences;

	/**
	 * Registry of allowed keys: a key not put here cannot be read or written, and its class must
	 * match exactly.
	 */
	private static HashMap<String, Class<?>> sPreferencesMap = new HashMap<String, Class<?>>();

	/**
	 * Values stored under PAYMENT_METHOD; an unset method reads as 0, so it counts as store
	 * payment.
	 */
	public static final int PAYMENT_METHOD_STORE = 0;
	public static final int PAYMENT_METHOD_PAYPAL = 1;

	public static final String AUTH_TOKEN = "auth_token";
	public static final String USER_EMAIL = "user_email";
	public static final String IS_USER_LOGGED_IN = "is_user_logged_in";
	public static final String API_URLS = "api_urls";
	public static final String PAYMENT_METHOD = "payment_method";
	public static final String IS_PAYMENT_METHOD_CHOSEN = "is_payment_method_chosen";
	public static final String HOTZONE_HIGHLIGHTING_ENABLED = "hotzone_highlighting_enabled";
	public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";
	public static final String PUBLIC_USER_ID = "public_user_id";
	public static final String INITIAL_APP_OPENED = "initial_app_start";
	public static final String INITIAL_READER_OPENED = "initial_reader_Start";
	public static final String CDN_URL = "cdn_url";
	public static final String IS_APP_REVIEWED = "is_app_reviewed";
	public static final String APP_REVIEWED_VALUE = "app_reviewed_value";
	public static final String LAST_REVIEW_ASK_TIME = "last_review_ask_time";
	public static final String SELECTED_CATEGORY_ID = "selected_category_id";
	public static final String APP_VERSION = "app_version";
	public static final String MIGRATION_NUMBER = "migration_number";
	public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";
	public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
	public static final String PREFERENCES_MIGRATION_NUMBER = "preferences_migration_number";
	public static final String READER_BACKGROUND_COLOR = "reader_background_color";
	public static final String ONLINE_SEARCH_ENABLED = "online_search_enabled";
	public static final String USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";
	public static final String WIDGET_ICON_SHOW_MODE = "widget_icon_show_mode";
	public static final String PROMOTION_OFFSCREEN_PAGE_LIMIT = "promotion_offscreen_page_limit";
	public static final String PROMOTIONS_SWIPE_INTERVAL = "promotions_swipe_interval";
	public static final String EDITIONS_COUNT_SEEKBAR_INDEX = "editions_count_seekbar_index";
	public static final String SHOW_STORAGE_LIMIT_REACHED_DIALOG = "show_storage_limit_reached_dialog";

	static {
		// Every preference key with the type it is stored as.
		sPreferencesMap.put(PREFERENCES_MIGRATION_NUMBER, Integer.class);
		sPreferencesMap.put(AUTH_TOKEN, String.class);
		sPreferencesMap.put(USER_EMAIL, String.class);
		sPreferencesMap.put(IS_USER_LOGGED_IN, Boolean.class);
		sPreferencesMap.put(API_URLS, String.class);
		sPreferencesMap.put(PAYMENT_METHOD, Integer.class);
		sPreferencesMap.put(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
		sPreferencesMap.put(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
		sPreferencesMap.put(PUBLIC_USER_ID, String.class);
		sPreferencesMap.put(INITIAL_APP_OPENED, Boolean.class);
		sPreferencesMap.put(INITIAL_READER_OPENED, Boolean.class);
		sPreferencesMap.put(CDN_URL, String.class);
		sPreferencesMap.put(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
		sPreferencesMap.put(IS_APP_REVIEWED, Boolean.class);
		sPreferencesMap.put(LAST_REVIEW_ASK_TIME, Long.class);
		sPreferencesMap.put(APP_REVIEWED_VALUE, Integer.class);
		sPreferencesMap.put(SELECTED_CATEGORY_ID, Long.class);
		sPreferencesMap.put(MIGRATION_NUMBER, Integer.class);
		sPreferencesMap.put(TEXT_MODE_FONT_SIZE, Integer.class);
		sPreferencesMap.put(APP_VERSION, Integer.class);
		sPreferencesMap.put(GCM_REGISTRATION_ID, String.class);
		sPreferencesMap.put(READER_BACKGROUND_COLOR, Integer.class);
		sPreferencesMap.put(ONLINE_SEARCH_ENABLED, Boolean.class);
		sPreferencesMap.put(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
		sPreferencesMap.put(WIDGET_ICON_SHOW_MODE, String.class);
		sPreferencesMap.put(PROMOTION_OFFSCREEN_PAGE_LIMIT, Integer.class);
		sPreferencesMap.put(PROMOTIONS_SWIPE_INTERVAL, Integer.class);
		sPreferencesMap.put(EDITIONS_COUNT_SEEKBAR_INDEX, Integer.class);
		sPreferencesMap.put(SHOW_STORAGE_LIMIT_REACHED_DIALOG, Boolean.class);
	}

	/**
	 * mInstance is assigned before the three setup steps because each of them goes through get or
	 * set, which throw while mInstance is null. Later calls do nothing, so the setup runs once per
	 * process.
	 */
	public static void instantiate() {
		if (mInstance == null) {
			mInstance = new PreferencesHelper();
			mPreferences = PreferenceManager.getDefaultSharedPreferences(PMXApplication.getInstance());

			initializeEditionsCountSeekBarIndex();
			// Sets the branding default only while the user has made no choice.
			initializeBrandingDefaults();
			handlePreferencesMigration();
		}
	}

	/**
	 * Raises the index by at most one step per start, capped at 3. Example: index 1 keeps 5, and
	 * with 7 editions on disk it becomes 2 (keeps 10). With 12 on disk, index 2 only becomes 3 on
	 * the next start.
	 */
	private static void initializeEditionsCountSeekBarIndex() {
		int editionsCountSeekBarIndex = getEditionsCountSeekbarIndex();

		if (FileHelper.getAmountOfEditionsOnDisk() > getAmountOfEditionsToKeep()) {
			if (editionsCountSeekBarIndex < 3) {
				setEditionsCountSeekbarIndex(editionsCountSeekBarIndex + 1);
			}
		}
	}

	private static void initializeBrandingDefaults() {
		if (!mPreferences.contains(HOTZONE_HIGHLIGHTING_ENABLED)) {
			setHotzonesHighlightingEnabled(Branding.getBoolean("reader_hotzone_highlighting_enabled"));
		}
	}

	/**
	 * Each step runs only while the stored level is below its number, then records that level, so
	 * each step runs once per install and in order. A fresh install reads 0 and runs all four.
	 * Each level is committed on its own, so a run cut short resumes at the first unfinished step.
	 * Step 4 overwrites any index that initializeEditionsCountSeekBarIndex just set.
	 */
	private static void handlePreferencesMigration() {
		if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 1) {
			handleSetInitialReaderBackgroundColor();
			set(PREFERENCES_MIGRATION_NUMBER, 1);
		}

		if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 2) {
			setPromotionOffscreenPageLimit(5);
			set(PREFERENCES_MIGRATION_NUMBER, 2);
		}

		if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 3) {
			setPromotionsSwipeInterval(3000);
			set(PREFERENCES_MIGRATION_NUMBER, 3);
		}

		if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class) < 4) {
			setEditionsCountSeekbarIndex(3);
			setShowStorageLimitReachedDialog(true);
			set(PREFERENCES_MIGRATION_NUMBER, 4);
		}
	}

	/**
	 * 0 is what get returns for a missing int, so only then is the resource color stored. A stored
	 * color whose int value is 0 is replaced as well.
	 */
	private static void handleSetInitialReaderBackgroundColor() {
		if (getReaderBackgroundColor() == 0) {
			setReaderBackgroundColor(
					PMXApplication.getInstance().getResources().getColor(R.color.reader_background));
		}
	}

	public boolean contains(String key) {
		return mPreferences.contains(key);
	}

	/**
	 * A null value writes nothing and leaves any existing entry in place. The type comes from the
	 * runtime class of the value, so an autoboxed int arrives as Integer. The sanity check runs
	 * before the editor is opened, so a bad key or type throws with nothing written. commit writes
	 * synchronously.
	 */
	private static <T> void set(String key, T value) {
		checkIfInitialized();

		if (value != null) {
			Class<?> clazz = value.getClass();
			preferencesSanityCheck(key, clazz);
			SharedPreferences.Editor editor = mPreferences.edit();

			if (clazz.equals(String.class)) {
				editor.putString(key, (String) value);
			} else if (clazz.equals(Long.class) || clazz.equals(long.class)) {
				editor.putLong(key, (Long) value);
			} else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
				editor.putBoolean(key, (Boolean) value);
			} else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
				editor.putInt(key, (Integer) value);
			} else {
				throw new IllegalArgumentException("Unsupported type " + value.getClass().toString());
			}
			editor.commit();
		}
	}

	/**
	 * Guards every typed accessor so that a call before instantiate() fails with a clear message
	 * rather than a NullPointerException on mPreferences.
	 */
	private static void checkIfInitialized() throws IllegalStateException {
		if (mInstance == null) {
			throw new IllegalStateException("You need to instantiate the PreferenceHelper first - call PreferenceHelper.instantiate()");
		}
	}

	/**
	 * Each branch uses the accessor for the requested class with a zero-like default, so the
	 * unchecked cast matches what was read. A never-set String reads as "", not null.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T get(String key, Class<T> clazz) {
		checkIfInitialized();
		preferencesSanityCheck(key, clazz);

		Object value;
		if (clazz.equals(String.class)) {
			value = mPreferences.getString(key, "");
		} else if (clazz.equals(Long.class)) {
			value = mPreferences.getLong(key, 0l);
		} else if (clazz.equals(Boolean.class)) {
			value = mPreferences.getBoolean(key, false);
		} else if (clazz.equals(Integer.class)) {
			value = mPreferences.getInt(key, 0);
		} else {
			throw new IllegalArgumentException("Unsupported type " + clazz);
		}
		return (T) value;
	}

	/**
	 * Matching is by exact class equality. Example: Long.class for a key registered as Integer
	 * throws, even though the number would fit.
	 */
	private static <T> void preferencesSanityCheck(String key, Class<T> clazz) {
		if (!sPreferencesMap.containsKey(key)) {
			throw new IllegalArgumentException("Unknown key " + key);
		}
		Class<?> registeredType = sPreferencesMap.get(key);
		if (!registeredType.equals(clazz)) {
			throw new IllegalArgumentException("Invalid type " + clazz.getName() + " for key " + key);
		}
	}

	public static void setAuthToken(String authToken) {
		set(AUTH_TOKEN, authToken);
	}

	public static String getAuthToken() {
		return get(AUTH_TOKEN, String.class);
	}

	public static void setUserEmail(String email) {
		set(USER_EMAIL, email);
	}

	public static String getUserEmail() {
		return get(USER_EMAIL, String.class);
	}

	public static void setUserIsLoggedIn(boolean isLoggedIn) {
		set(IS_USER_LOGGED_IN, isLoggedIn);
	}

	public static boolean isUserLoggedIn() {
		return get(IS_USER_LOGGED_IN, Boolean.class);
	}

	/**
	 * ApiUrls is stored as a JSON string under API_URLS. Gson turns a null argument into the text
	 * "null", which reads back as null and so as a fresh ApiUrls.
	 */
	public static void setApiUrls(ApiUrls apiUrls) {
		String apiUrlsJson = new Gson().toJson(apiUrls);
		set(API_URLS, apiUrlsJson);
	}

	/**
	 * When the key was never set, get returns "", which Gson parses to null. A default-constructed
	 * ApiUrls is then returned, so callers never receive null.
	 */
	public static ApiUrls getApiUrls() {
		String apiUrlsJson = get(API_URLS, String.class);
		ApiUrls apiUrls = new Gson().fromJson(apiUrlsJson, ApiUrls.class);
		if (apiUrls == null) {
			apiUrls = new ApiUrls();
		}
		return apiUrls;
	}

	public static void setPaymentMethod(int payment) {
		set(PAYMENT_METHOD, payment);
	}

	public static int getPaymentMethod() {
		return get(PAYMENT_METHOD, Integer.class);
	}

	/**
	 * True only for the value 1; an unset method (0) counts as store.
	 */
	public static boolean isPaymentMethodPaypal() {
		return getPaymentMethod() == PAYMENT_METHOD_PAYPAL;
	}

	public static boolean isPaymentMethodChosen() {
		return get(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
	}

	public static void setPaymentMethodChosen(boolean isChosen) {
		set(IS_PAYMENT_METHOD_CHOSEN, isChosen);
	}

	public static void setDownloadOnlyViaWifi(boolean downloadOnlyViaWifi) {
		set(DOWNLOAD_ONLY_VIA_WIFI, downloadOnlyViaWifi);
	}

	public static boolean isDownloadOnlyViaWifi() {
		return get(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
	}

	public static void setHotzonesHighlightingEnabled(boolean isHighlighted) {
		set(HOTZONE_HIGHLIGHTING_ENABLED, isHighlighted);
	}

	public static boolean isHotzonesHighlightedEnabled() {
		return get(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
	}

	/**
	 * Removes every key, including the migration level and branding default. instantiate will not
	 * restore them while mInstance stays set.
	 */
	public static void clearAll() {
		mPreferences.edit().clear().commit();
	}

	public static void setPublicUserId(String publicUserId) {
		set(PUBLIC_USER_ID, publicUserId);
	}

	public static String getPublicUserId() {
		return get(PUBLIC_USER_ID, String.class);
	}

	/**
	 * The flag is only ever set to true; it reads false until this is first called.
	 */
	public static void setAppOpenedInitial() {
		set(INITIAL_APP_OPENED, true);
	}

	public static boolean isAppOpenedInitial() {
		return get(INITIAL_APP_OPENED, Boolean.class);
	}

	public static void setReaderOpenedInitial() {
		set(INITIAL_READER_OPENED, true);
	}

	public static boolean isReaderOpenedInitial() {
		return get(INITIAL_READER_OPENED, Boolean.class);
	}

	public static void setCdnUrl(String cdnUrl) {
		set(CDN_URL, cdnUrl);
	}

	public static String getCdnUrl() {
		return get(CDN_URL, String.class);
	}

	/**
	 * The flag and the button value are written by two separate commits, flag first.
	 */
	public static void setAppReviewed(int actionButtonValue) {
		set(IS_APP_REVIEWED, true);
		set(APP_REVIEWED_VALUE, actionButtonValue);
	}

	public static int getAppReviewValue() {
		return get(APP_REVIEWED_VALUE, Integer.class);
	}

	public static boolean isAppReviewed() {
		return get(IS_APP_REVIEWED, Boolean.class);
	}

	public static void setLastReviewAskTime(long millis) {
		set(LAST_REVIEW_ASK_TIME, millis);
	}

	public static long getLastReviewAskTime() {
		return get(LAST_REVIEW_ASK_TIME, Long.class);
	}

	/**
	 * -1 is ignored, so the previously stored category stays selected. An unset category reads as
	 * 0.
	 */
	public static void setSelectedCategoryId(long selectedCategoryId) {
		if (selectedCategoryId != -1) {
			set(SELECTED_CATEGORY_ID, selectedCategoryId);
		}
	}

	public static long getSelectedCategoryId() {
		return get(SELECTED_CATEGORY_ID, Long.class);
	}

	public static void setMigrationNumber(int migrationNumber) {
		set(MIGRATION_NUMBER, migrationNumber);
	}

	/**
	 * Stored as Integer and widened to long on return, because the registry holds Integer for this
	 * key.
	 */
	public static long getMigrationNumber() {
		return get(MIGRATION_NUMBER, Integer.class);
	}

	public static void setTextModeFontSize(int selectedFontSizeIndex) {
		set(TEXT_MODE_FONT_SIZE, selectedFontSizeIndex);

	}

	public static int getTextModeFontSize() {
		return get(TEXT_MODE_FONT_SIZE, Integer.class);
	}

	public static void setAppVersion(int appVersion) {
		set(APP_VERSION, appVersion);
	}

	public static int getAppVersion() {
		return get(APP_VERSION, Integer.class);
	}

	public static void setGcmRegistrationId(String gcmRegistrationId) {
		set(GCM_REGISTRATION_ID, gcmRegistrationId);
	}

	public static String getGcmRegistrationId() {
		return get(GCM_REGISTRATION_ID, String.class);
	}

	/**
	 * Reads the legacy private preferences file by name, not through mPreferences, so it does not
	 * need instantiate(). Both a null result and a missing or empty token throw
	 * OldAuthTokenNotAvailableException, which callers must handle.
	 */
	public static String getOldAuthTokenIfAvailable(Context context) throws OldAuthTokenNotAvailableException {
		SharedPreferences oldSharedPreferences = context.getSharedPreferences(OLD_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (oldSharedPreferences == null) {
			throw new OldAuthTokenNotAvailableException();
		}

		String token = oldSharedPreferences.getString(OLD_AUTH_TOKEN_KEY, null);
		if (TextUtils.isEmpty(token)) {
			throw new OldAuthTokenNotAvailableException();
		}
		return token;
	}

	public static void setReaderBackgroundColor(int color) {
		set(READER_BACKGROUND_COLOR, color);
	}

	public static int getReaderBackgroundColor() {
		return get(READER_BACKGROUND_COLOR, Integer.class);
	}

	public static void setOnlineSearchEnabled(boolean onlineSearchEnabled) {
		set(ONLINE_SEARCH_ENABLED, onlineSearchEnabled);
	}

	public static boolean isOnlineSearchEnabled() {
		return get(ONLINE_SEARCH_ENABLED, Boolean.class);
	}

	public static void setUseCategorizedSubscriptions(boolean useCategorizedSubscriptions) {
		set(USE_CATEGORIZED_SUBSCRIPTIONS, useCategorizedSubscriptions);
	}

	public static boolean shouldUseCategorizedSubscriptions() {
		return get(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
	}

	public static void setWidgetIconShowMode(String showMode) {
		set(WIDGET_ICON_SHOW_MODE, showMode);
	}

	/**
	 * Only the exact string "all" gives true. An unset mode reads "" and so false.
	 */
	public static boolean shouldShowAllWidgetIcons() {
		String showMode = get(WIDGET_ICON_SHOW_MODE, String.class);
		return TextUtils.equals(showMode, "all");
	}

	public static void setPromotionOffscreenPageLimit(int offscreenPageLimit) {
		set(PROMOTION_OFFSCREEN_PAGE_LIMIT, offscreenPageLimit);
	}

	public static int getPromotionOffscreenPageLimit() {
		return get(PROMOTION_OFFSCREEN_PAGE_LIMIT, Integer.class);
	}

	public static void setPromotionsSwipeInterval(int swipeInterval) {
		set(PROMOTIONS_SWIPE_INTERVAL, swipeInterval);
	}

	public static int getPromotionsSwipeInterval() {
		return get(PROMOTIONS_SWIPE_INTERVAL, Integer.class);
	}

	public static void setEditionsCountSeekbarIndex(int index) {
		set(EDITIONS_COUNT_SEEKBAR_INDEX, index);
	}

	public static int getEditionsCountSeekbarIndex() {
		return get(EDITIONS_COUNT_SEEKBAR_INDEX, Integer.class);
	}

	/**
	 * Resolves the stored seek bar index to a count through the overload below.
	 */
	public static int getAmountOfEditionsToKeep() {
		return getAmountOfEditionsToKeep(PreferencesHelper.getEditionsCountSeekbarIndex());
	}

	/**
	 * Index 0 gives 1, 1 gives 5 and 2 gives 10. Any other index, including 3 set by migration 4,
	 * falls through to Integer.MAX_VALUE, so there is no limit.
	 */
	public static int getAmountOfEditionsToKeep(int index) {
		int amountOfEditionsToKeep = Integer.MAX_VALUE;
		switch (index) {
		case 0:
			amountOfEditionsToKeep = 1;

			break;
		case 1:
			amountOfEditionsToKeep = 5;
			break;
		case 2:
			amountOfEditionsToKeep = 10;
			break;
		}

		return amountOfEditionsToKeep;
	}

	public static void setShowStorageLimitReachedDialog(boolean showDialog) {
		set(SHOW_STORAGE_LIMIT_REACHED_DIALOG, showDialog);
	}

	public static boolean shouldShowStorageLimitReachedDialog() {
		return get(SHOW_STORAGE_LIMIT_REACHED_DIALOG, Boolean.class);
	}
}
