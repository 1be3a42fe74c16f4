/*
 * Shows a full-screen filter panel over a blurred capture of the current screen. The user picks a
 * category and a month range, and the panel then posts the chosen filter on the event bus and pops
 * itself from the back stack. The month range lives in one RangeSeekBar whose values count months
 * from January of the earliest publish year. The from/to buttons and two date pickers (dialogs on
 * phone screens, anchored popups otherwise) are kept in step with that bar in both directions.
 * Apply compares the selection with the values stored in the shared InstanceStateHelper and the
 * category preference, picks a search, cover-filter or category-change event, and only then
 * overwrites the stored values. onCreate must compute the year bounds before onCreateView, because
 * the bar range and the button texts derive from them.
 */
package com.zaltafen.pmx_client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.CategorySpinnerAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.ScreenViewIsNullException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.interfaces.DatePickerOverlay;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.BaseAnimationEndListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.MovementGestureHandler;
import com.zaltafen.pmx_client.listener.MovementGestureListener;
import com.zaltafen.pmx_client.listener.OnSizeChangedListener;
import com.zaltafen.pmx_client.models.RequestFilter;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.RangeSeekBar;
import com.zaltafen.pmx_client.models.search.FilteredSearchPhrase;
import com.zaltafen.pmx_client.utils.Blur;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.ChangeCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.CloseFilterOverlayEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DeactivateFilterIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DoFilteredSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterClosedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.FilterCoversEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ResetFilterEvent;
import com.zaltafen.pmx_client.views.DatePickerPopup;
import com.zaltafen.pmx_client.views.FilterDatePickerDialog;
import com.zaltafen.pmx_client.views.ObservableSpinner;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own click listener for the five buttons, its own seek bar listener and the gesture
 * target of MovementGestureHandler, so each callback below dispatches by view id, tag or gesture.
 */
public class FilterOverlayFragment extends BaseFragment implements View.OnClickListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer>, MovementGestureListener {

    /**
     * Milliseconds, used both for the arrow icon rotations and for sliding the buttons container
     * below an open picker popup.
     */
    public static final int ANIMATION_DURATION = 300;

    /**
     * Set as the date seek bar's tag and compared by reference in onRangeSeekBarValuesChanged, so
     * the tag must stay this same constant instance.
     */
    public static final String DATE_RANGE_SEEKBAR_TAG = "date_range_seekbar";

    /**
     * Read in initArguments; only instantiateWithSearchPhrase sets them, so a fragment made for
     * categories keeps mIsSearchFilter false and mSearchPhrase null.
     */
    public static final String BUNDLE_KEY_IS_SEARCH_FILTER = "bundle_key_is_search_filter";
    public static final String BUNDLE_KEY_SEARCH_PHRASE = "bundle_key_search_phrase";

    private static final String LOG_TAG = FilterOverlayFragment.class.getSimpleName();

    /**
     * Keys in the process-wide InstanceStateHelper rather than in the fragment's saved Bundle; the
     * static methods near the end read and clear them without needing an instance.
     */
    private static final String STATE_KEY_DATE_SEEK_BAR_MIN_VALUE = "state_key_years_min_value";
    private static final String STATE_KEY_DATE_SEEK_BAR_MAX_VALUE = "state_key_years_max_value";
    private static final String STATE_KEY_DATE_FROM_IN_MILLIS = "state_key_date_from_in_millis";
    private static final String STATE_KEY_DATE_TO_IN_MILLIS = "state_key_date_to_in_millis";
    private static final String STATE_KEY_IS_FILTER_APPLIED = "state_key_date_is_filter_applied";
    private static final String STATE_KEY_CATEGORY_INDEX = "state_key_category_index";

    private ImageView mBackgroundImage;
    private View mBackgroundOverlay;
    private ObservableSpinner mCategorySpinner;
    private View mCategorySpinnerIcon;
    private View mDateToButtonIcon;
    private View mDateFromButtonIcon;
    private RangeSeekBar<Integer> mDateRangeSeekBar;
    private Button mDateFromButton;
    private Button mDateToButton;
    private View mResetButton;
    private View mApplyButton;
    private View mViewsContainer;


    /**
     * Calendar month (0 to 11) and year of the earliest publish date and of the current date, set
     * once in onCreate; together they fix the seek bar's absolute range and the pickers' outer
     * limits.
     */
    private int mMonthFrom;
    private int mMonthTo;
    private int mYearFrom;
    private int mYearTo;

    /**
     * FilterDatePickerDialog on phone screens, DatePickerPopup otherwise; created in
     * handleInitDatePickerOverlays during onCreateView, and every later dismiss, toggle and sync
     * call relies on both being non-null.
     */
    private DatePickerOverlay mDateFromPickerOverlay;
    private DatePickerOverlay mDateToPickerOverlay;

    /**
     * Decides in handleInvokeFilteredRequest whether Apply posts DoFilteredSearchEvent or a cover
     * or category event.
     */
    private boolean mIsSearchFilter;
    private String mSearchPhrase;
    /**
     * Month names for the default locale, indexed by Calendar month 0 to 11 when building the
     * button texts.
     */
    private String[] mMonths;

    private InstanceStateHelper mInstanceStateHelper;

    /**
     * Creates the fragment without arguments, so Apply filters covers instead of running a search.
     */
    public static FilterOverlayFragment instantiateForCategories(Context context) {
        FilterOverlayFragment fragment = (FilterOverlayFragment) instantiate(context, FilterOverlayFragment.class.getName());

        return fragment;
    }

    /**
     * The phrase travels in the arguments Bundle and is read back in onCreate, then passed into
     * FilteredSearchPhrase when Apply posts the search.
     */
    public static FilterOverlayFragment instantiateWithSearchPhrase(Context context, String searchPhrase) {
        FilterOverlayFragment fragment = (FilterOverlayFragment) instantiate(context, FilterOverlayFragment.class.getName());

        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_SEARCH_FILTER, true);
        args.putString(BUNDLE_KEY_SEARCH_PHRASE, searchPhrase);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date bounds computed here are read by onCreateView for the seek bar and button
        // texts, so they must exist before the views are built.
        initArguments();
        initInstanceStateHelper();
        initFilterDates();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if(arguments != null) {
            mIsSearchFilter = arguments.getBoolean(BUNDLE_KEY_IS_SEARCH_FILTER);
            mSearchPhrase = arguments.getString(BUNDLE_KEY_SEARCH_PHRASE);
        }
    }

    private void initInstanceStateHelper() {
        mInstanceStateHelper = InstanceStateHelper.getInstance();
    }

    private void initFilterDates() {
        initYearTo();
        initYearFrom();
    }

    /**
     * Only month and year are read from this calendar; the time fields cleared here do not change
     * them.
     */
    private void initYearTo() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        mMonthTo = calendar.get(Calendar.MONTH);
        mYearTo = calendar.get(Calendar.YEAR);
    }

    private void initYearFrom() {
        Calendar calendar = Calendar.getInstance();
        Date date = getEarliestPublishDate();

        // clear() drops all fields before setTime, so month and year come only from the stored
        // earliest date.
        calendar.clear();
        calendar.setTime(date);

        mMonthFrom = calendar.get(Calendar.MONTH);
        mYearFrom = calendar.get(Calendar.YEAR);
    }

    private Date getEarliestPublishDate() {
        Date earliestPublishDate;

        try {
            earliestPublishDate = DatabaseHelper.getEarliestPublishDate();
        } catch (SQLException e) {
            // When the query throws, a fixed fallback date is used so the seek bar still has a
            // lower bound.
            earliestPublishDate = Utils.createDate(2000, 0, 1);
        }

        return earliestPublishDate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_overlay_fragment, container, false);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        // Steps are ordered by dependency: mMonths is needed for the button texts, the buttons for
        // the popups anchored to them, and the seek bar for the pickers' initial dates; the
        // animation and sliding-menu steps need only the inflated view.
        initMonths();
        handleInitBackgroundBitmapAsync(view);
        initScrollViewTouchListener(view);
        initCategorySpinnerAsync(view);
        initRotatingIcons(view);
        initDateRangeButtons(view);
        initOtherButtons(view);
        initRangeSeekBars(view);
        handleInitDatePickerOverlays(view);
        handleAnimateViewsInAfterLayoutIsPrepared(view);
        setViewsToSlidingMenuAsIgnored(view);
    }

    private void initMonths() {
        mMonths = new DateFormatSymbols().getMonths();
    }

    private void handleInitBackgroundBitmapAsync(View view) {
        // The screenshot is captured right away, but cropping needs mBackgroundImage's laid-out
        // width and height, so the blur is deferred until that view has been laid out.
        final Bitmap screenshot = getScreenshotBitmap();
        mBackgroundImage = (ImageView) view.findViewById(R.id.filter_overlay_fragment_background_image);

        UiUtils.waitForLayoutPrepared(mBackgroundImage, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                initBackgroundBitmapAsync(screenshot);
            }
        });
    }

    private Bitmap getScreenshotBitmap() {
        Bitmap screenshotBitmap;

        try {
            screenshotBitmap = ImageUtils.getScreenshotBitmap(getActivity());
        } catch (ScreenViewIsNullException e) {
            // When ImageUtils reports no screen view, a plain colored bitmap of display size is
            // used instead of a capture.
            screenshotBitmap = createPlainBackgroundBitmap(getResources());
        }

        return screenshotBitmap;
    }


    private void initBackgroundBitmapAsync(final Bitmap screenshot) {
        // Resources are fetched on the UI thread and handed to the task, which needs them for the
        // plain fallback bitmap.
        final Resources resources = getResources();

        Utils.executeBackgroundTask(new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // Runs on a background thread; the result is set on the image in onPostExecute,
                // which runs on the UI thread.
                return createBackgroundBitmap(resources, screenshot);
            }

            @Override
            protected void onPostExecute(Bitmap backgroundBitmap) {
                setBackgroundImageWithFadeAnimation(backgroundBitmap);
            }
        }, new Void[0]);
    }

    private Bitmap createBackgroundBitmap(Resources resources, final Bitmap screenshot) {
        Bitmap bitmap;
        try {
            // Any exception from cropping, scaling or blurring falls back to the plain bitmap, so
            // the image always receives some background.
            bitmap = createBlurredBackgroundBitmap(screenshot);
        } catch (Exception e) {
            bitmap = createPlainBackgroundBitmap(resources);
        }

        return bitmap;
    }

    private Bitmap createBlurredBackgroundBitmap(Bitmap screenshot) throws Exception {
        Bitmap croppedScreenshot = getCroppedBackgroundBitmap(screenshot);

        // The crop is shrunk to a quarter of each side before blurring, one sixteenth of the
        // pixels; a 1080 x 1700 crop becomes 270 x 425, with integer division dropping remainders.
        return Blur.getBitmapBlurredWithMath(Bitmap.createScaledBitmap(croppedScreenshot, 
                croppedScreenshot.getWidth() / 4, croppedScreenshot.getHeight() / 4, false), 5);
    }

    private Bitmap getCroppedBackgroundBitmap(Bitmap screenshot) {
        // Keeps the bottom strip of the screenshot as tall as the image view, starting at decor
        // height minus image height: with a 1920 px decor view and a 1700 px image, rows 220 to
        // 1919 are kept, from x = 0 across the image view's width.
        int displayHeight = getActivity().getWindow().getDecorView().getHeight();
        int backgroundImageHeight = mBackgroundImage.getHeight();

        return Bitmap.createBitmap(screenshot, 0, displayHeight - backgroundImageHeight, mBackgroundImage.getWidth(), backgroundImageHeight);
    }

    private Bitmap createPlainBackgroundBitmap(Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // RGB_565 at full display size, then filled with the toolbar background color by
        // ImageUtils.
        Bitmap bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.RGB_565);
        bitmap = ImageUtils.createColoredBitmap(bitmap, resources.getColor(R.color.kiosk_toolbar_background));

        return bitmap;
    }
    private void setBackgroundImageWithFadeAnimation(Bitmap bitmap) {
        mBackgroundImage.setImageBitmap(bitmap);

        // Only the image fades in here; the dark overlay has its own fade in animateBackgroundIn.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mBackgroundImage.startAnimation(animation);
    }

    private void initScrollViewTouchListener(View view) {
        View layout = view.findViewById(R.id.filter_overlay_fragment_scroll_view);

        // MovementGestureHandler reports swipes back through onSwipedUp and onSwipedDown on this
        // fragment.
        MovementGestureHandler movementGestureHandler = new MovementGestureHandler(this);
        final GestureDetector gestureDetector = new GestureDetector(mContext, movementGestureHandler);

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch down anywhere on the scroll view closes open pickers before gesture
                // detection; returning the detector's result decides whether the scroll view
                // consumes the event.
                handleDismissDatePickerOverlays(event);

                return gestureDetector.onTouchEvent(event);
            }
        };

        layout.setOnTouchListener(gestureListener);
    }

    private void handleDismissDatePickerOverlays(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            dismissDatePickerOverlays();
        }
    }

    private void dismissDatePickerOverlays() {
        dismissDatePickerOverlayIfNeeded(mDateFromPickerOverlay, mDateFromButtonIcon);
        dismissDatePickerOverlayIfNeeded(mDateToPickerOverlay, mDateToButtonIcon);
    }

    private void dismissDatePickerOverlayIfNeeded(DatePickerOverlay pickerOverlay, View buttonIcon) {
        // The arrow turns back to 0 only together with an actual dismissal, so icon rotation and
        // picker visibility stay matched.
        if(pickerOverlay.isShowing()) {
            rotateIcon(buttonIcon, 0);
            pickerOverlay.dismiss();
        }
    }

    private void initCategorySpinnerAsync(final View view) {
        mCategorySpinner = (ObservableSpinner) view.findViewById(R.id.filter_overlay_fragment_category_spinner);

        // Categories arrive asynchronously, so the spinner may still be empty when Apply is
        // pressed; getSelectedCategory covers that case.
        AsyncDatabaseHelper.getCategoriesWithoutCategoryFiltered(new AutomatikInvokerTaskListener<List<Category>>() {
            @Override
            public void onTaskFinished(List<Category> categories) {
                initCategorySpinnerIfNeeded(categories, view);
            }
        });
    }

    private void initCategorySpinnerIfNeeded(List<Category> categories, View view) {
        // The query can finish after the fragment has been detached; the spinner is then left
        // untouched.
        if(isAdded()) {
            initCategorySpinner(view, categories);
        }
    }

    private void initCategorySpinner(View view, List<Category> categories) {
        CategorySpinnerAdapter spinnerAdapter = new CategorySpinnerAdapter(mContext, categories);
        View spinnerContainer = view.findViewById(R.id.filter_overlay_fragment_category_spinner_container);
        // The whole category row is hidden when Utils.isVirtualCategoriesOnly is true for the
        // loaded list.
        spinnerContainer.setVisibility(Utils.isVirtualCategoriesOnly(categories) ? View.GONE : View.VISIBLE);

        mCategorySpinner.setAdapter(spinnerAdapter);
        spinnerAdapter.setDropDownViewResource(R.layout.category_spinner_header_item);
        // Preselects the stored category; an id not in the list selects position 0.
        mCategorySpinner.setSelection(getCategoryIndexFromPreferences(categories));
        // The category arrow points up (180) while the spinner's drop-down is open and back to 0
        // when it closes.
        mCategorySpinner.setListener(new ObservableSpinner.Listener() {
            @Override
            public void onOpened() {
                rotateIcon(mCategorySpinnerIcon, 180);
            }

            @Override
            public void onClosed() {
                rotateIcon(mCategorySpinnerIcon, 0);
            }
        });
    }

    /**
     * Linear search for the first category whose mId equals the stored id; returns 0 both when
     * nothing matches and when the list is empty.
     */
    private int getCategoryIndexFromPreferences(List<Category> categories) {
        long categoryId = PreferencesHelper.getSelectedCategoryId();
        int i = 0;

        for (; i < categories.size(); i++) {
            if(categories.get(i).mId == categoryId) {
                return i;
            }
        }

        return 0;
    }

    private void rotateIcon(View iconToRotate, int angle) {
        // Animates to an absolute angle, so calling it with the angle the icon already has changes
        // nothing; the ViewPropertyAnimator starts by itself without start().
        iconToRotate.animate().rotation(angle).setDuration(ANIMATION_DURATION).setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.overshoot));
    }

    private void initRotatingIcons(View view) {
        boolean isPhoneScreen = Utils.isPhoneScreen();

        mCategorySpinnerIcon = view.findViewById(R.id.filter_overlay_fragment_category_spinner_icon);
        mDateFromButtonIcon = view.findViewById(R.id.filter_overlay_fragment_date_from_button_icon);
        mDateToButtonIcon = view.findViewById(R.id.filter_overlay_fragment_date_to_button_icon);
        // On phone screens the pickers open as dialogs and the date-button arrows are hidden; the
        // category arrow is always shown.
        mDateFromButtonIcon.setVisibility(isPhoneScreen ? View.GONE : View.VISIBLE);
        mDateToButtonIcon.setVisibility(isPhoneScreen ? View.GONE : View.VISIBLE);
    }

    private void initDateRangeButtons(View view) {
        // Seek bar values stored by the last Apply take precedence over the full range, so the
        // texts match the selection restored in initDateRangeSeekBar.
        int minValue = mInstanceStateHelper.getInt(STATE_KEY_DATE_SEEK_BAR_MIN_VALUE, getDateRangeSeekBarMinValue());
        int maxValue = mInstanceStateHelper.getInt(STATE_KEY_DATE_SEEK_BAR_MAX_VALUE, getDateRangeSeekBarMaxValue());
        mDateFromButton = (Button) view.findViewById(R.id.filter_overlay_fragment_date_from_button);
        mDateToButton = (Button) view.findViewById(R.id.filter_overlay_fragment_date_to_button);

        setDateRangeTexts(minValue, maxValue);

        mDateFromButton.setOnClickListener(this);
        mDateToButton.setOnClickListener(this);
    }

    private int getDateRangeSeekBarMinValue() {
        // January of mYearFrom is value 0, so the earliest month's value equals its month index.
        return mMonthFrom;
    }

    // Seek bar values count months since January of mYearFrom
    private int getDateRangeSeekBarMaxValue() {
        // Example: earliest month index 2 of year Y and current month index 7 of year Y + 2 give a
        // range of 2 to 2 * 12 + 7 = 31.
        return (mYearTo - mYearFrom) * 12 + mMonthTo;
    }

    private void setDateRangeTexts(int seekBarMinValue, int seekBarMaxValue) {
        // Value 31 decodes to year mYearFrom + 31 / 12 = mYearFrom + 2 and month 31 % 12 = 7; both
        // ends of the range decode relative to mYearFrom.
        int fromYear = getYearFromAsInt(seekBarMinValue);
        int toYear = getYearToAsInt(seekBarMaxValue);
        int fromMonth = getMonthFromAsInt(seekBarMinValue);
        int toMonth = getMonthToAsInt(seekBarMaxValue);

        mDateFromButton.setText(mMonths[fromMonth] + " " + fromYear);
        mDateToButton.setText(mMonths[toMonth] + " " + toYear);
    }

    private int getYearFromAsInt(int seekBarMinValue) {
        return mYearFrom + seekBarMinValue / 12;
    }

    private int getYearToAsInt(int seekBarMaxValue) {
        // Adds to mYearFrom, not mYearTo, because every seek bar value counts from January of
        // mYearFrom.
        return mYearFrom + seekBarMaxValue / 12;
    }

    private int getMonthFromAsInt(int seekBarMinValue) {
        return seekBarMinValue % 12;
    }

    private int getMonthToAsInt(int seekBarMaxValue) {
        return seekBarMaxValue % 12;
    }

    private void initOtherButtons(View view) {
        // The close button needs no field, as it is only wired to onClick.
        View closeButton = view.findViewById(R.id.filter_overlay_fragment_close_button);
        mResetButton = view.findViewById(R.id.filter_overlay_fragment_reset_button);
        mApplyButton = view.findViewById(R.id.filter_overlay_fragment_apply_button);

        closeButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mApplyButton.setOnClickListener(this);
    }

    private void initRangeSeekBars(View view) {
        initDateRangeSeekBar(view, R.id.filter_overlay_fragment_date_seekbar_container);
    }

    private void initDateRangeSeekBar(View view, int layoutId) {
        // The bar's range is absolute, earliest to current month; the selection is set separately
        // once the bar is in the layout.
        mDateRangeSeekBar = createRangeSeekBar(DATE_RANGE_SEEKBAR_TAG, getDateRangeSeekBarMinValue(), getDateRangeSeekBarMaxValue());
        mDateRangeSeekBar.setId(R.id.filter_overlay_date_range_seekbar);

        addRangeSeekBarToLayout(view, layoutId, mDateRangeSeekBar);
        // Without stored values both thumbs start at the ends of the full range.
        mDateRangeSeekBar.setSelectedMinValue(mInstanceStateHelper.getInt(STATE_KEY_DATE_SEEK_BAR_MIN_VALUE, getDateRangeSeekBarMinValue()));
        mDateRangeSeekBar.setSelectedMaxValue(mInstanceStateHelper.getInt(STATE_KEY_DATE_SEEK_BAR_MAX_VALUE, getDateRangeSeekBarMaxValue()));
    }

    private RangeSeekBar<Integer> createRangeSeekBar(String tag, int minValue, int maxValue) {
        RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(minValue, maxValue, getActivity());
        rangeSeekBar.setTag(tag);
        rangeSeekBar.setRangeColor(getResources().getColor(R.color.active));
        rangeSeekBar.setNoRangeColor(getResources().getColor(R.color.white));
        // Notifies during dragging, so button texts and picker dates follow the thumbs live.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);

        return rangeSeekBar;
    }

    private void addRangeSeekBarToLayout(View view, int layoutId, RangeSeekBar<?> rangeSeekBar) {
        ViewGroup layout = (ViewGroup) view.findViewById(layoutId);

        // 20 dp in pixels; at density 2.0 that is 40 px, applied left, top and right with no
        // bottom margin.
        int margin = (int) (20 * PMXApplication.getDisplayMetrics().density);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, 0);

        layout.addView(rangeSeekBar, layoutParams);
    }

    private void handleInitDatePickerOverlays(View view) {
        initDatePickerOverlays(view);
        // The 'from' picker uses day 1 and the 'to' picker day 28, a day every month has, matching
        // the days the listeners use when building dates.
        mDateFromPickerOverlay.setSelectedDate(getSelectedYearFromAsInt(), getSelectedMonthFromAsInt(), 1);
        mDateToPickerOverlay.setSelectedDate(getSelectedYearToAsInt(), getSelectedMonthToAsInt(), 28);
    }

    private void initDatePickerOverlays(View view) {
        // Phones get standalone dialogs; larger screens get popups anchored to the from and to
        // buttons.
        if(Utils.isPhoneScreen()) {
            mDateFromPickerOverlay = new FilterDatePickerDialog(mContext, createDateFromChangedListener());
            mDateToPickerOverlay = new FilterDatePickerDialog(mContext, createDateToChangedListener());
        } else {
            mDateFromPickerOverlay = new DatePickerPopup(mDateFromButton, createDateFromChangedListener());
            mDateToPickerOverlay = new DatePickerPopup(mDateToButton, createDateToChangedListener());

            // Only popups reshape the panel, so the size listener is attached only in this branch.
            initOnSizeChangedListener(view);
        }
    }

    private void initOnSizeChangedListener(final View view) {
        final View container = view.findViewById(R.id.filter_overlay_fragment_views_container);

        UiUtils.waitForLayoutPrepared(container, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                // Measured once after layout, before any popup opens, and used as the base height
                // for every later resize.
                final int containerHeight = preparedView.getHeight();
                final OnSizeChangedListener listener = createOnSizeChangedListener(container, containerHeight);
                ((DatePickerPopup) mDateFromPickerOverlay).setOnSizeChangedListener(listener);
                ((DatePickerPopup) mDateToPickerOverlay).setOnSizeChangedListener(listener);
            }
        });
    }

    private OnSizeChangedListener createOnSizeChangedListener(final View container, final int containerHeight) {
        return new OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                View buttonsContainer = container.findViewById(R.id.filter_overlay_fragment_buttons_container);
                int buttonsContainerHeight = buttonsContainer.getHeight();

                // An opening popup grows the container to its first height plus popup and buttons
                // heights, e.g. 900 + 400 + 120 = 1420 px; a height of 0 re-applies the
                // container's current height, leaving it unchanged.
                int newContainerHeight = height > 0 ? containerHeight + height + buttonsContainerHeight : container.getHeight();

                UiUtils.setViewHeight(container, newContainerHeight);
                // The buttons slide down by the popup height so they sit below the popup inside
                // the grown container.
                handleAnimateButtonsBelowPickerPopup(buttonsContainer, height);
            }
        };
    }

    private void handleAnimateButtonsBelowPickerPopup(View buttonsContainer, int height) {
        if(shouldAnimateButtonsBelowPickerPopup(height)) {
            buttonsContainer.animate().translationY(height).setDuration(ANIMATION_DURATION).setInterpolator(AnimationUtils.loadInterpolator(mContext,  android.R.interpolator.accelerate_decelerate));
        }
    }

    private boolean shouldAnimateButtonsBelowPickerPopup(int height) {
        // Buttons move for any nonzero popup height, but go back to 0 only when neither picker is
        // still showing, so one popup closing while the other is open leaves them in place.
        return height != 0 || (!mDateFromPickerOverlay.isShowing() && !mDateToPickerOverlay.isShowing());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /*
 * LISTENER
 */

    private DatePicker.OnDateChangedListener createDateFromChangedListener() {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker picker, int year, int month, int day) {
                // Accepts the month only if its first day lies before the last day of the selected
                // 'to' month, so equal months pass and later ones are ignored, leaving the seek
                // bar as it was; e.g. year mYearFrom + 1 with month 3 sets the minimum to 15.
                if(isDateBeforeDateTo(getDate(year, month, 1))) {
                    mDateRangeSeekBar.setSelectedMinValue((year - mYearFrom) * 12 + month);
                    mDateFromButton.setText(mMonths[month] + " " + year);
                }
            }
        };
    }

    private boolean isDateBeforeDateTo(Date date) {
        long dateMillis = date.getTime();
        long dateToMillis = getSelectedDateTo().getTime();

        return dateMillis < dateToMillis;
    }

    private DatePicker.OnDateChangedListener createDateToChangedListener() {
        return new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker picker, int year, int month, int day) {
                // Day 28 of the chosen month must fall after day 1 of the selected 'from' month,
                // so the same month is accepted and earlier months are ignored.
                if(isDateAfterDateFrom(getDate(year, month, 28))) {
                    mDateRangeSeekBar.setSelectedMaxValue((year - mYearFrom) * 12 + month);
                    mDateToButton.setText(mMonths[month] + " " + year);
                }
            }
        };
    }

    private boolean isDateAfterDateFrom(Date date) {
        long dateMillis = date.getTime();
        long dateFromMillis = getSelectedDateFrom().getTime();

        return dateFromMillis < dateMillis;
    }

    /*
     * ANIMATIONS
     */

    private void handleAnimateViewsInAfterLayoutIsPrepared(final View view) {
        // The container and overlay are looked up and animated only after layout, so the slide-in
        // starts from the laid-out size.
        UiUtils.waitForLayoutPrepared(view, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                initViewsToAnimate(view);
                animateViewsIn();
            }
        });
    }

    private void initViewsToAnimate(View view) {
        initViewsContainer(view);
        initBackgroundOverlay(view);
    }

    private void initViewsContainer(View view) {
        mViewsContainer = view.findViewById(R.id.filter_overlay_fragment_views_container);
    }

    private void initBackgroundOverlay(View view) {
        mBackgroundOverlay = view.findViewById(R.id.filter_overlay_fragment_background_overlay);
        // The overlay stays partly transparent at 0.8 so the blurred image beneath shows through.
        mBackgroundOverlay.setAlpha(0.8f);
    }

    private void animateViewsIn() {
        animateBackgroundIn();
        animateViewsContainerIn();
    }

    /**
     * Fades in only the dark overlay; the image fades in separately once its bitmap is ready.
     */
    public void animateBackgroundIn() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        mBackgroundOverlay.startAnimation(animation);
    }

    private void animateViewsContainerIn() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        mViewsContainer.startAnimation(animation);
    }

    private void setViewsToSlidingMenuAsIgnored(View view) {
        Activity activity = getActivity();

        // Only MainActivity has a SlidingMenu; registering the container as ignored keeps swipes
        // inside the panel from moving the menu.
        if(activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            SlidingMenu slidingMenu = mainActivity.getSlidingMenu();
            slidingMenu.addIgnoredView(view.findViewById(R.id.filter_overlay_fragment_views_container));
        }
    }

    @Override
    public void onDestroyView() {
        Activity activity = getActivity();

        // The closed overlay's container leaves the SlidingMenu's ignored views again.
        if(activity instanceof MainActivity) {
            ((MainActivity) activity).getSlidingMenu().removeIgnoredView(getView().findViewById(R.id.filter_overlay_fragment_views_container));
        }
        super.onDestroyView();
    }

    /*
     * CLICK HANDLING
     */

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any other id falls to the default and does nothing.
        switch (view.getId()) {
            case R.id.filter_overlay_fragment_close_button:
                onClickCloseFilter();
                break;

            case R.id.filter_overlay_fragment_date_from_button:
                onClickChooseDateFrom();
                break;

            case R.id.filter_overlay_fragment_date_to_button:
                onClickChooseDateTo();
                break;

            case R.id.filter_overlay_fragment_apply_button:
                onClickApplyFilter();
                break;

            case R.id.filter_overlay_fragment_reset_button:
                onClickResetFilter();
                break;

            default:
                break;
        }
    }

    private void onClickCloseFilter() {
        closeWithAnimation();
    }

    private void closeWithAnimation() {
        // Pickers are dismissed first so no dialog or popup stays up after the panel is gone.
        dismissDatePickerOverlays();
        animateViewsOut();
    }

    private void animateViewsOut() {
        animateBackgroundOut();
        animateViewsContainerOut();
    }

    private void animateBackgroundOut() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        // The background fade starts 50 ms after the container's slide-out.
        animation.setStartOffset(50);

        // The fragment is popped only when the fade ends, so the exit animations stay visible.
        animation.setAnimationListener(new BaseAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                close();
            }
        });

        // One Animation instance is started on both background views.
        mBackgroundImage.startAnimation(animation);
        mBackgroundOverlay.startAnimation(animation);
    }

    private void close() {
        // Hidden because a fade_out without fill-after would show the views at full alpha again
        // once it ends.
        mBackgroundImage.setVisibility(View.GONE);
        mBackgroundOverlay.setVisibility(View.GONE);
        getFragmentManager().popBackStack();
        // Other parts learn through FilterClosedEvent that the overlay has closed.
        EventBusProvider.getInstance().post(new FilterClosedEvent());
    }

    private void animateViewsContainerOut() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_bottom);
        // Fill-after keeps the container at its slid-out position after the animation instead of
        // snapping back.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);

        mViewsContainer.startAnimation(animation);
    }

    private void onClickResetFilter() {
        // Stored values go first, so a later reopen starts with the full range; category id 0 is
        // the same id getSelectedCategory uses when nothing is selected.
        clearInstanceState();

        setSelectedCategoryIdToPreferences(0L);
        resetFilter();
        closeWithAnimation();

        EventBusProvider.getInstance().post(new ResetFilterEvent());
    }

    private void setSelectedCategoryIdToPreferences(long id) {
        PreferencesHelper.setSelectedCategoryId(id);
    }

    private void resetFilter() {
        // Spinner back to position 0 and both thumbs to the ends of the full range.
        mCategorySpinner.setSelection(0);
        mDateRangeSeekBar.setSelectedMinValue(getDateRangeSeekBarMinValue());
        mDateRangeSeekBar.setSelectedMaxValue(getDateRangeSeekBarMaxValue());
    }

    private void onClickApplyFilter() {
        // Order matters: the request and icon decisions compare against the stored category
        // preference and stored dates, which handleSetSelectedCategoryIdToPreferences and
        // persistFilterValues overwrite only afterwards; persisting first would make every Apply
        // look unchanged.
        Category category = getSelectedCategory();

        handleInvokeFilteredRequest(category);
        deactivateFilterIconIfNeeded();
        handleSetSelectedCategoryIdToPreferences(category);
        closeWithAnimation();
        persistFilterValues();
    }

    private Category getSelectedCategory() {
        Category selectedItem = (Category) mCategorySpinner.getSelectedItem();

        // The spinner yields null before categories load or when the list is empty; a Category
        // with id 0 is used then.
        return selectedItem == null ? new Category(0L) : selectedItem;
    }

    private void handleInvokeFilteredRequest(Category category) {
        if(mIsSearchFilter) {
            handleInvokeDoFilteredSearch(category);
        } else {
            handleInvokeFilterCovers(category);
        }
    }

    private void handleInvokeDoFilteredSearch(Category category) {
        // Nothing is posted and no relations are deleted when neither the range nor the category
        // differs from what was last applied.
        if(isFilterChanged(category)) {
            invokeDoFilteredSearch(category);
            deleteFilteredCategoryCoverRelationsAsync();
        }
    }

    private boolean isFilterChanged(Category category) {
        return isTimeChanged() || isCategoryChanged(category);
    }

    private boolean isCategoryChanged(Category category) {
        return PreferencesHelper.getSelectedCategoryId() != category.mId;
    }

    private void invokeDoFilteredSearch(Category category) {
        FilteredSearchPhrase filteredSearchPhrase = new FilteredSearchPhrase(mSearchPhrase, category.mId);
        filteredSearchPhrase.mCategoryId = category.mId;

        filteredSearchPhrase.setDateFrom(getSelectedDateFrom());
        filteredSearchPhrase.setDateTo(getSelectedDateTo());

        EventBusProvider.getInstance().post(new DoFilteredSearchEvent(category, filteredSearchPhrase));
    }

    private Date getSelectedDateFrom() {
        // The 'from' date is the first day of the selected minimum month, built by
        // Utils.createDate.
        return getDate(getSelectedYearFromAsInt(), getSelectedMonthFromAsInt(), 1);
    }

    private int getSelectedYearFromAsInt() {
        return getYearFromAsInt(mDateRangeSeekBar.getSelectedMinValue());
    }

    private int getSelectedMonthFromAsInt() {
        return getMonthFromAsInt(mDateRangeSeekBar.getSelectedMinValue());
    }

    private Date getDate(int year, int month, int day) {
        return Utils.createDate(year, month, day);
    }

    private Date getSelectedDateTo() {
        final Calendar calendar = Calendar.getInstance();

        // Day 1 first, so that today's day cannot roll a shorter selected month into the next one.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, getSelectedYearToAsInt());
        calendar.set(Calendar.MONTH, getSelectedMonthToAsInt());
        // Last day of the selected month: a leap-year February gives 29, an April 30.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        // Midnight via HOUR_OF_DAY, so equal selections always produce equal millis when
        // isTimeChanged compares them with stored values.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private int getSelectedYearToAsInt() {
        return getYearToAsInt(mDateRangeSeekBar.getSelectedMaxValue());
    }

    private int getSelectedMonthToAsInt() {
        return getMonthToAsInt(mDateRangeSeekBar.getSelectedMaxValue());
    }

    private void deleteFilteredCategoryCoverRelationsAsync() {
        AsyncDatabaseHelper.deleteFilteredCategoryCoverRelations();
    }

    private void handleInvokeFilterCovers(Category category) {
        boolean isFilterChanged = isFilterChanged(category);

        // Changed with the full range selected posts only a category change; changed with a
        // narrowed range posts FilterCoversEvent with both dates. When nothing changed,
        // isFilterChanged and isCategoryChanged are both false and nothing is posted.
        if(isFilterChanged && isMinAndMaxDateSelected()) {
            invokeChangeCategory(category);
        } else if(isFilterChanged) {
            invokeFilterCovers(category);
        } else if(isCategoryChanged(category)) {
            invokeChangeCategory(category);
        }
    }

    private boolean isMinAndMaxDateSelected() {
        // The boxed Integer values are compared with equals against the auto-boxed bounds.
        return mDateRangeSeekBar.getSelectedMinValue().equals(getDateRangeSeekBarMinValue()) && mDateRangeSeekBar.getSelectedMaxValue().equals(getDateRangeSeekBarMaxValue());
    }

    private boolean isTimeChanged() {
        boolean isChanged = true;

        // These millis are the ones persistFilterValues wrote on the last Apply.
        long persistedDateFromMillis = getDateFromFromInstanceState().getTime();
        long persistedDateToMillis = getDateToFromInstanceState().getTime();

        // With both stored, the range counts as changed unless both selected dates match them
        // exactly; without them, it counts as changed only when it is narrower than the full
        // range.
        if(persistedDateFromMillis > 0 && persistedDateToMillis > 0) {
            if (getSelectedDateFrom().getTime() == persistedDateFromMillis && getSelectedDateTo().getTime() == persistedDateToMillis) {
                isChanged = false;
            }
        } else {
            isChanged = !isMinAndMaxDateSelected();
        }

        return isChanged;
    }

    private void invokeFilterCovers(Category category) {
        final RequestFilter requestFilter = new RequestFilter();
        requestFilter.mCategoryId = category.mId;

        requestFilter.setDateFrom(getSelectedDateFrom());
        requestFilter.setDateTo(getSelectedDateTo());

        // The event carries a copy of the category made by Category.simpleCopy, together with the
        // filter.
        EventBusProvider.getInstance().post(new FilterCoversEvent(Category.simpleCopy(category), requestFilter));
    }

    private void invokeChangeCategory(Category category) {
        ChangeCategoryEvent changeCategoryEvent = new ChangeCategoryEvent(category);
        EventBusProvider.getInstance().post(changeCategoryEvent);
    }

    private void deactivateFilterIconIfNeeded() {
        // The filter icon is switched off whenever the full range is selected, regardless of
        // category.
        if(isMinAndMaxDateSelected()) {
            EventBusProvider.getInstance().post(new DeactivateFilterIconEvent());
        }
    }

    private void handleSetSelectedCategoryIdToPreferences(Category category) {
        if(isCategoryChanged(category)) {
            setSelectedCategoryIdToPreferences(category.mId);
        }
    }

    private void persistFilterValues() {
        // The applied flag is true only for a narrowed range. Seek bar values are read back by
        // initDateRangeButtons and initDateRangeSeekBar, the millis by isTimeChanged and the
        // static accessors.
        mInstanceStateHelper.putBoolean(STATE_KEY_IS_FILTER_APPLIED, !isMinAndMaxDateSelected());
        mInstanceStateHelper.putInt(STATE_KEY_DATE_SEEK_BAR_MIN_VALUE, mDateRangeSeekBar.getSelectedMinValue());
        mInstanceStateHelper.putInt(STATE_KEY_DATE_SEEK_BAR_MAX_VALUE, mDateRangeSeekBar.getSelectedMaxValue());
        mInstanceStateHelper.putInt(STATE_KEY_CATEGORY_INDEX, mCategorySpinner.getSelectedItemPosition());

        mInstanceStateHelper.putLong(STATE_KEY_DATE_FROM_IN_MILLIS, getSelectedDateFrom().getTime());
        mInstanceStateHelper.putLong(STATE_KEY_DATE_TO_IN_MILLIS, getSelectedDateTo().getTime());
    }

    private void onClickChooseDateFrom() {
        toggleDateFromPickerOverlay();
    }

    private void toggleDateFromPickerOverlay() {
        // Each press toggles the picker. Before showing, the limits run from the earliest month
        // (mMonthFrom of mYearFrom) to the end of the selected "to" year.
        if(mDateFromPickerOverlay.isShowing()) {
            mDateFromPickerOverlay.dismiss();
            rotateIcon(mDateFromButtonIcon, 0);
        } else {
            mDateFromPickerOverlay.setMinDate(getDate(mYearFrom, mMonthFrom, 1).getTime());
            // The maximum is December 31 of the selected 'to' year, so a month later than the 'to'
            // month can be picked; the listener then rejects it.
            mDateFromPickerOverlay.setMaxDate(getDate(getSelectedYearToAsInt(), 11, 31).getTime());

            mDateFromPickerOverlay.show();
            rotateIcon(mDateFromButtonIcon, 180);
        }
    }

    private void onClickChooseDateTo() {
        toggleDateToPickerOverlay();
    }

    private void toggleDateToPickerOverlay() {
        if(mDateToPickerOverlay.isShowing()) {
            mDateToPickerOverlay.dismiss();
            rotateIcon(mDateToButtonIcon, 0);
        } else {
            // The "to" picker cannot go earlier than January of the selected "from" year, or later
            // than the current month (day 28, as the "to" picker's selected day).
            mDateToPickerOverlay.setMinDate(getDate(getSelectedYearFromAsInt(), 0, 1).getTime());
            mDateToPickerOverlay.setMaxDate(getDate(mYearTo, mMonthTo, 28).getTime());

            mDateToPickerOverlay.show();
            rotateIcon(mDateToButtonIcon, 180);
        }
    }

    /*
     * SEEKBARS
     */

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // Reference comparison with the same constant set in createRangeSeekBar.
        if(bar.getTag() == DATE_RANGE_SEEKBAR_TAG) {
            onDateRangeSeekBarChanged(minValue, maxValue);
        }
    }

    private void onDateRangeSeekBarChanged(Integer seekBarMinValue, Integer seekBarMaxValue) {
        // Keeps both button texts and both pickers on the new values, with days 1 and 28 as in
        // handleInitDatePickerOverlays.
        setDateRangeTexts(seekBarMinValue, seekBarMaxValue);

        mDateFromPickerOverlay.setSelectedDate(getYearFromAsInt(seekBarMinValue), getMonthFromAsInt(seekBarMinValue), 1);
        mDateToPickerOverlay.setSelectedDate(getYearToAsInt(seekBarMaxValue), getMonthToAsInt(seekBarMaxValue), 28);
    }

    /*
     * MOVEMENT GESTURES
     */

    @Override
    public void onSwipedUp() {
    }

    @Override
    public void onSwipedDown() {
        // A downward swipe closes the panel the same way as the close button.
        closeWithAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * PERSIST
     */

    public static void clearInstanceState() {
        // Static so callers can reset the stored filter without an instance; removes all six keys
        // persistFilterValues writes.
        InstanceStateHelper instanceStateHelper = InstanceStateHelper.getInstance();

        instanceStateHelper.removeValue(STATE_KEY_IS_FILTER_APPLIED);
        instanceStateHelper.removeValue(STATE_KEY_DATE_SEEK_BAR_MIN_VALUE);
        instanceStateHelper.removeValue(STATE_KEY_DATE_SEEK_BAR_MAX_VALUE);
        instanceStateHelper.removeValue(STATE_KEY_DATE_FROM_IN_MILLIS);
        instanceStateHelper.removeValue(STATE_KEY_DATE_TO_IN_MILLIS);
        instanceStateHelper.removeValue(STATE_KEY_CATEGORY_INDEX);
    }

    public static boolean isFilterApplied() {
        // True only after an Apply with a narrowed range and before the next clearInstanceState.
        return InstanceStateHelper.getInstance().getBoolean(STATE_KEY_IS_FILTER_APPLIED);
    }

    public static Date getDateFromFromInstanceState() {
        return getDateFromInstanceState(STATE_KEY_DATE_FROM_IN_MILLIS);
    }

    private static Date getDateFromInstanceState(String stateKey) {
        // When nothing was stored, the Date comes from whatever getLong yields for a missing key;
        // isTimeChanged treats millis not above 0 as absent.
        long millis = InstanceStateHelper.getInstance().getLong(stateKey);

        return new Date(millis);
    }

    public static Date getDateToFromInstanceState() {
        return getDateFromInstanceState(STATE_KEY_DATE_TO_IN_MILLIS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so onCloseFilterOverlay can run only in that window.
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    /*
     * EVENT BUS
     */
    @Subscribe
    public void onCloseFilterOverlay(CloseFilterOverlayEvent event) {
        // Closes as the close button does: pickers first, then the exit animations.
        closeWithAnimation();
    }
}
