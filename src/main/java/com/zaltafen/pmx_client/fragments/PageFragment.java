/*
 * A single reader page fragment that shows one page image, or two side by side in landscape, with
 * hotzone, widget-icon and video overlays. It also shows placeholder views (download button,
 * progress, no-network text) while the page file is missing. onCreate reads paths and page ids
 * from the arguments, and onViewCreated wires the image view, placeholders and a background task
 * that builds widget icons. onActivityCreated and setUserVisibleHint ask the hosting
 * ReaderActivity to load the bitmap once the files exist. Video and audio widgets download their
 * media through DownloadManager if needed, and image matrix changes reposition the icons in
 * mWidgetIcons.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetIconNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.DownloadListener;
import com.zaltafen.pmx_client.listener.OnImageChangeListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.CreateWidgetIconTask;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PMXMediaController;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.ImageZoomView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIcon;

import java.util.ArrayList;
import java.util.List;

public class PageFragment extends BaseFragment implements OnImageChangeListener {

    private static final String LOG_TAG = PageFragment.class.getSimpleName();
    public static final String BUNDLE_KEY_PRIME_PATH = "prime_path";
    public static final String BUNDLE_KEY_SECOND_PATH = "second_path";
    public static final String BUNDLE_KEY_PRIME_PAGE_ID = "prime_page_id";
    public static final String BUNDLE_KEY_SECOND_PAGE_ID = "second_page_id";
    public static final String BUNDLE_KEY_IS_TEXT_MODE_ENABLED = "is_text_mode_enabled";

    /**
     * Overwritten in onCreate by Bundle.getString, which yields null for an absent key. The disk
     * checks treat a null path as present.
     */
    public String mPrimeImagePath = "";
    public String mSecondImagePath = "";
    /**
     * Bundle.getLong returns 0 when the key is missing, so both ids stay 0 without arguments.
     */
    public long mPrimePageId = 0;
    public long mSecondPageId = 0;
    public boolean mIsTextModeEnabled;
    public ImageZoomView mImageView;


    /**
     * Read only when initPageImageView runs, so the setter must be called before the view is
     * created for the image view to receive it.
     */
    private OnInteractionChangedListener mOnInteractionChangedListener;

    private HotzoneContainerView mHotzoneContainerView;
    /**
     * Stays null until the background icon task calls back. isVideoViewVisible and
     * removeAllVideoViews check for null; showVideoView does not.
     */
    private RelativeLayout mWidgetContainer;
    /**
     * Starts empty and is replaced by the task's list. Until then getWidgetIcon finds nothing and
     * throws, so the try-wrappers fall back to the progress dialog or a log entry.
     */
    private List<WidgetIcon> mWidgetIcons = new ArrayList<WidgetIcon>();

    private RelativeLayout mProgressContainer;
    private Button mDownloadButton;
    private TextView mNoNetworkText;
    private TextView mDownloadHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        // Without arguments the fields keep their defaults and only a toast reports the failure.
        if (args == null) {
            Toaster.toastLong(R.string.toast_error_page_not_loaded);
            return;
        }

        mPrimeImagePath = args.getString(BUNDLE_KEY_PRIME_PATH);
        mSecondImagePath = args.getString(BUNDLE_KEY_SECOND_PATH);
        mPrimePageId = args.getLong(BUNDLE_KEY_PRIME_PAGE_ID);
        mSecondPageId = args.getLong(BUNDLE_KEY_SECOND_PAGE_ID);
        mIsTextModeEnabled = args.getBoolean(BUNDLE_KEY_IS_TEXT_MODE_ENABLED);
    }

    /**
     * Acts only after onViewCreated has found the placeholder views. If a placeholder still shows
     * but the page has since reached disk, it hides the button and requests the bitmap. Otherwise
     * it re-evaluates which placeholder to show.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && mProgressContainer != null && mDownloadButton != null) {
            boolean isPlaceholderVisible = isViewVisible(mDownloadButton) || isViewVisible(mProgressContainer);
            if (isPlaceholderVisible && isPageOnDisk()) {
                hideDownloadButton();
                handleLoadBitmap();
            } else {
                handleDownloadPageButtonVisibility();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void hideDownloadButton() {
        mDownloadButton.setVisibility(View.GONE);
        mDownloadHint.setVisibility(View.GONE);
    }

    private boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void setOnInteractionChangedListener(OnInteractionChangedListener listener) {
        mOnInteractionChangedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_page_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initPageImageView(view);
        initDownloadViews(view);
        initWidgetIcons(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private void initPageImageView(View view) {
        mImageView = (ImageZoomView) view.findViewById(R.id.pager_image);
        // Passes the listener's current value, so a later call to setOnInteractionChangedListener
        // does not reach this image view.
        mImageView.setOnInteractionChangeListener(mOnInteractionChangedListener);
        mImageView.setOnImageChangeListener(this);

        // Must run after mImageView is assigned, because initHotzoneContainerView hands the
        // hotzone container to the image view.
        initHotzoneContainerView(view);
    }

    private void initDownloadViews(View view) {
        mDownloadButton = view.findViewById(R.id.reader_download_page_button);
        mProgressContainer = view.findViewById(R.id.reader_page_progress_container);

        initDownloadHintTexts(view);

        // Runs first to set progress or no-network state. The next call may then swap in the
        // download button, and its fallback re-evaluates the same state.
        handleEmptyPageViewsVisibility();
        handleDownloadPageButtonVisibility();
    }

    private void initDownloadHintTexts(View view) {
        // Keeps the hint readable: a black reader background gives white text, and any other
        // background gives black text.
        int hintColor = PreferencesHelper.getReaderBackgroundColor() == Color.BLACK ? Color.WHITE : Color.BLACK;

        mDownloadHint = view.findViewById(R.id.reader_download_page_hint);
        mNoNetworkText = view.findViewById(R.id.reader_page_no_network_text);

        mDownloadHint.setTextColor(hintColor);
        mNoNetworkText.setTextColor(hintColor);
    }

    /**
     * A page on disk needs no placeholder. A missing page goes to handleShowProgressContainer,
     * which picks progress or no-network text from network availability.
     */
    public void handleEmptyPageViewsVisibility() {
        if (isPageOnDisk()) {
            hideProgressContainer();
            hideNoNetworkText();
        } else {
            handleShowProgressContainer();
        }
    }

    private void hideProgressContainer() {
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the download button first, so only one of progress or no-network text is visible
     * afterwards.
     */
    public void handleShowProgressContainer() {
        hideDownloadButton();

        if (NetworkHelper.isNetworkAvailable()) {
            showProgressContainer();
            hideNoNetworkText();
        } else {
            showNoNetworkText();
            hideProgressContainer();
        }
    }

    private void showProgressContainer() {
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    public void hideNoNetworkText() {
        mNoNetworkText.setVisibility(View.GONE);
    }

    private void showNoNetworkText() {
        mNoNetworkText.setVisibility(View.VISIBLE);
    }

    /**
     * The button appears only when all four hold: Wi-Fi-only download is set, Wi-Fi is off, the
     * page is missing and some network is up. Example: Wi-Fi-only on, on mobile data, page missing
     * → button shown, progress hidden. With Wi-Fi-only off, the else branch shows progress
     * instead.
     */
    public void handleDownloadPageButtonVisibility() {
        if (isDownloadOnlyViaWifiActive() && !NetworkHelper.isConnectedToWifi() && !isPageOnDisk() && NetworkHelper.isNetworkAvailable()) {
            showDownloadButton();
            hideProgressContainer();
        } else {
            hideDownloadButton();
            handleEmptyPageViewsVisibility();
        }
    }

    private void showDownloadButton() {
        mDownloadButton.setVisibility(View.VISIBLE);
        mDownloadHint.setVisibility(View.VISIBLE);
    }

    private boolean isDownloadOnlyViaWifiActive() {
        return PreferencesHelper.isDownloadOnlyViaWifi();
    }

    /**
     * Landscape needs both files and portrait only the prime one; a null path counts as present.
     * Example: landscape, prime file present, second path null → true. Portrait with prime missing
     * → false.
     */
    private boolean isPageOnDisk() {
        boolean isPageOnDisk;

        // getResources requires the fragment to be attached, so a detached fragment reports the
        // page as missing instead of throwing.
        if (!isAdded()) {
            isPageOnDisk = false;
        } else {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            boolean isFirstPageOnDisk = mPrimeImagePath == null || FileHelper.isFile(mPrimeImagePath);
            boolean isSecondPageOnDisk = mSecondImagePath == null || FileHelper.isFile(mSecondImagePath);

            isPageOnDisk = isPortrait ? isFirstPageOnDisk : isFirstPageOnDisk && isSecondPageOnDisk;
        }

        return isPageOnDisk;
    }

    private void initHotzoneContainerView(View view) {
        mHotzoneContainerView = (HotzoneContainerView) view.findViewById(R.id.overlay);
        // Hotzones load asynchronously for both page ids; text mode is set right after the load
        // starts.
        mHotzoneContainerView.initHotzonesAsync(mPrimePageId, mSecondPageId);
        mHotzoneContainerView.setTextModeEnabled(mIsTextModeEnabled);
        mImageView.setHotzoneContainer(mHotzoneContainerView);
    }

    /**
     * Icons are built off the UI thread, and the callback adds them to the layout when ready.
     * Until then mWidgetIcons is empty.
     */
    private void initWidgetIcons(final View view) {
        CreateWidgetIconTask iconTask = new CreateWidgetIconTask(mContext, new CreateWidgetIconTask.Callback() {
            @Override
            public void onWidgetIconsCreated(List<WidgetIcon> widgetIcons) {
                addWidgetIconsToLayout(widgetIcons, view);
            }
        });
        iconTask.setTextModeEnabled(mIsTextModeEnabled);
        Utils.executeBackgroundTask(iconTask, mPrimePageId, mSecondPageId);
    }

    /**
     * Replaces mWidgetIcons with the task's list, so getWidgetIcon and onMatrixChanged then see
     * these icons. Each sonar is added before its icon, so the icon is drawn above its sonar.
     */
    private void addWidgetIconsToLayout(List<WidgetIcon> widgetIcons, View view) {
        mWidgetIcons = widgetIcons;
        mWidgetContainer = (RelativeLayout) view.findViewById(R.id.reader_page_item);
        for (WidgetIcon widgetIcon : widgetIcons) {
            mWidgetContainer.addView(widgetIcon.getSonar());
            mWidgetContainer.addView(widgetIcon);
        }
    }

    /**
     * A missing media file starts a download, and the video appears when it completes. A file on
     * disk toggles the video on or off.
     */
    public void handleVideoView(Widget widget) {
        if (!widget.hasResourceOnDisk()) {
            handleDownloadMediaWidgetAsync(widget);
        } else {
            toggleVideoView(widget);
        }
    }

    private void handleDownloadMediaWidgetAsync(Widget widget) {
        trySetWidgetIconToProgress(widget);
        downloadMediaWidgetAsync(widget, createVideoDownloadListener());
    }

    /**
     * If no icon matches the widget, a cancelable progress dialog stands in for the spinning icon.
     * trySetWidgetToStopProgress dismisses it in the same fallback case.
     */
    private void trySetWidgetIconToProgress(Widget widget) {
        try {
            setWidgetIconToProgress(widget);
        } catch (Exception exception) {
            showCancelableProgressDialog();
        }
    }

    private void setWidgetIconToProgress(Widget widget) throws WidgetIconNotFoundException, WidgetNotFoundException {
        WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
        widgetIcon.setIcon(R.string.icon_spinner);
        widgetIcon.startRotateAnimation();
    }

    /**
     * Linear search by widget id through the icons from the background task. Throws
     * WidgetIconNotFoundException when none match, which includes the case before the task has
     * called back.
     */
    private WidgetIcon getWidgetIcon(long widgetId) throws WidgetIconNotFoundException, WidgetNotFoundException {
        for (WidgetIcon widgetIcon : mWidgetIcons) {
            if (widgetIcon.getWidgetControl().getWidgetId() == widgetId) {
                return widgetIcon;
            }
        }
        throw new WidgetIconNotFoundException(widgetId);
    }

    private void downloadMediaWidgetAsync(Widget widget, DownloadListener downloadListener) {
        DownloadManager.getInstance().downloadSeparateWidgetAsync(widget, downloadListener);
    }

    private DownloadListener createVideoDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onWidgetDownloaded(Widget widget) {
                handleVideoWidgetDownloaded(widget);
            }
        };
    }

    /**
     * Progress always stops, but the video only appears if the fragment is still visible to the
     * user. A download that finishes on an off-screen page leaves just the play icon.
     */
    private void handleVideoWidgetDownloaded(Widget widget) {
        trySetWidgetToStopProgress(widget);

        if (getUserVisibleHint()) {
            tryShowVideoView(widget);
        }
    }

    private void trySetWidgetToStopProgress(Widget widget) {
        try {
            setWidgetToStopProgress(widget);
        } catch (Exception exception) {
            dismissProgressDialog();
        }
    }

    /**
     * The icon matches what handleVideoWidgetDownloaded does next: pause when the video is about
     * to show, play when the page is off-screen.
     */
    private void setWidgetToStopProgress(Widget widget) throws WidgetIconNotFoundException, WidgetNotFoundException {
        WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
        widgetIcon.stopRotateAnimation();
        if (getUserVisibleHint()) {
            widgetIcon.setIcon(R.string.icon_widget_pause);
        } else {
            widgetIcon.setIcon(R.string.icon_widget_play);
        }
    }

    private void tryShowVideoView(Widget widget) {
        try {
            showVideoView(widget);
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryShowVideoView :: ", e);
            // No video shows, so the icon offers play again.
            trySetWidgetIcon(widget.mId, R.string.icon_widget_play);
        }
    }

    /**
     * The video is added after the widget icons, so it draws above them, and it starts playing at
     * once.
     */
    private void showVideoView(Widget widget) throws WidgetNotFoundException, HotzoneViewNotFoundException, EditionNotFoundException, PageNotFoundException {
        AspectRatioVideoView video = createVideoView(widget);
        mWidgetContainer.addView(video);
        video.start();
    }

    /**
     * Throws if the hotzone for the widget id is not found. tryShowVideoView then logs the error
     * and resets the icon to play.
     */
    private AspectRatioVideoView createVideoView(final Widget videoWidget) throws WidgetNotFoundException, HotzoneViewNotFoundException, EditionNotFoundException, PageNotFoundException {
        HotzoneView hotzoneView = mHotzoneContainerView.getHotzoneView(videoWidget.mId);
        final AspectRatioVideoView videoView = new AspectRatioVideoView(mContext);
        PMXMediaController mediaController = new PMXMediaController(mContext);
        mediaController.setOnFullScreenClickListener(createOnFullScreenButtonClickListener(videoWidget));
        videoView.setMediaController(mediaController);

        // The video takes the hotzone's current bounds. Example: a hotzone at left 120, top 300,
        // sized 400x225 → a 400x225 video with left margin 120 and top margin 300.
        videoView.setLayoutParams(getVideoLayoutParams(hotzoneView));
        videoView.setVideoPath(videoWidget.getLocalFilePath());

        setVideoOnCompletionListener(videoView, videoWidget);
        return videoView;
    }

    private View.OnClickListener createOnFullScreenButtonClickListener(final Widget videoWidget) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFullScreenButton(videoWidget);
            }
        };
    }

    private void onClickFullScreenButton(Widget videoWidget) {
        tryOpenMediaWidgetIfAllowed(videoWidget);
    }

    private void tryOpenMediaWidgetIfAllowed(Widget widget) {
        try {
            openMediaWidgetIfAllowed(widget);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryOpenMediaWidgetIfAllowed ::", exception);
        }
    }

    /**
     * Opens the media player only while the page is visible to the user. Otherwise the request is
     * ignored without notice.
     */
    private void openMediaWidgetIfAllowed(Widget widget) throws EditionNotFoundException, PageNotFoundException {
        if (getUserVisibleHint()) {
            ActivityLauncher.launchMediaPlayer(mContext, widget);
        }
    }

    private LayoutParams getVideoLayoutParams(HotzoneView hotzoneView) {
        LayoutParams layoutParams = new LayoutParams(hotzoneView.getWidth(), hotzoneView.getHeight());
        layoutParams.leftMargin = hotzoneView.getLeft();
        layoutParams.topMargin = hotzoneView.getTop();
        return layoutParams;
    }

    private void setVideoOnCompletionListener(final AspectRatioVideoView videoView, final Widget videoWidget) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The finished video is only hidden, not removed, so it still counts as shown in
                // isVideoViewVisible until the next toggle or resume removes it.
                videoView.setVisibility(View.GONE);
                trySetWidgetIcon(videoWidget.mId, R.string.icon_widget_play);
            }
        });
    }

    /**
     * Any video view in the container counts as showing. All videos are removed, and every pause
     * icon plus this widget's icon become play. Otherwise this widget's icon turns to pause and
     * its video is added.
     */
    private void toggleVideoView(Widget widget) {
        if (isVideoViewVisible()) {
            removeAllVideoViewsAndSetIcons();
            trySetWidgetIcon(widget.mId, R.string.icon_widget_play);
        } else {
            trySetWidgetIcon(widget.mId, R.string.icon_widget_pause);
            tryShowVideoView(widget);
        }
    }

    /**
     * Checks the child's type, not its visibility, so a finished video hidden with GONE still
     * counts as showing.
     */
    private boolean isVideoViewVisible() {
        boolean isVideoViewVisible = false;
        for (int i = 0; mWidgetContainer != null && i < mWidgetContainer.getChildCount(); i++) {
            if (mWidgetContainer.getChildAt(i) instanceof AspectRatioVideoView) {
                isVideoViewVisible = true;
                break;
            }
        }
        return isVideoViewVisible;
    }

    private void removeAllVideoViewsAndSetIcons() {
        removeAllVideoViews();
        setVideoIconsToPlay();
    }

    /**
     * Does nothing when the icons, and so the container, do not exist yet.
     */
    private void removeAllVideoViews() {
        for (int i = 0; mWidgetContainer != null && i < mWidgetContainer.getChildCount(); i++) {
            if (mWidgetContainer.getChildAt(i) instanceof AspectRatioVideoView) {
                mWidgetContainer.removeViewAt(i);
                // the next child has moved to index i
                i--;
            }
        }
    }

    /**
     * Compares each icon's text with the pause glyph, so only icons currently showing pause switch
     * to play. Audio or spinner icons stay as they are.
     */
    private void setVideoIconsToPlay() {
        for (WidgetIcon widgetIcon : mWidgetIcons) {
            if (widgetIcon.getText().equals(getString(R.string.icon_widget_pause))) {
                widgetIcon.setIcon(R.string.icon_widget_play);
            }
        }
    }

    private void trySetWidgetIcon(long widgetId, int iconResourceId) {
        try {
            getWidgetIcon(widgetId).setIcon(iconResourceId);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetWidgetIcon ::", e);
        }
    }

    /**
     * Unlike video, no spinner is started before an audio download. Once the file is downloaded or
     * already on disk, the media player opens if the page is visible.
     */
    public void handleAudioView(Widget widget) throws WidgetNotFoundException {
        if (!widget.hasResourceOnDisk()) {
            downloadMediaWidgetAsync(widget, createAudioDownloadListener());
        } else {
            tryOpenMediaWidgetIfAllowed(widget);
        }
    }

    private DownloadListener createAudioDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onWidgetDownloaded(Widget widget) {
                tryHandleAudioWidgetDownloaded(widget);
            }
        };
    }

    private void tryHandleAudioWidgetDownloaded(Widget widget) {
        try {
            handleAudioWidgetDownloaded(widget);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandleAudioWidgetDownloaded ::", e);
        }
    }

    /**
     * Sets the audio glyph and stops any rotation before opening the player. A missing icon aborts
     * the call, and the exception is logged by tryHandleAudioWidgetDownloaded.
     */
    private void handleAudioWidgetDownloaded(Widget widget) throws WidgetIconNotFoundException, WidgetNotFoundException {
        WidgetIcon widgetIcon = getWidgetIcon(widget.mId);
        widgetIcon.setIcon(R.string.icon_widget_audio);
        widgetIcon.stopRotateAnimation();
        tryOpenMediaWidgetIfAllowed(widget);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // handleLoadBitmap casts the host to ReaderActivity, so loading is requested only from
        // that activity here.
        if (getActivity() instanceof ReaderActivity) {
            handleLoadBitmap();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Requires the page files and an attached fragment. The activity receives this fragment and
     * loads the bitmap for it.
     */
    private void handleLoadBitmap() {
        if (arePagesExisting() && isAdded()) {
            ReaderActivity readerActivity = (ReaderActivity) getActivity();
            readerActivity.loadBitmap(PageFragment.this);
        }
    }

    private boolean arePagesExisting() {
        boolean arePagesExisting;

        // Same portrait/landscape rule as isPageOnDisk: a null path counts as present.
        if (Utils.isDeviceInPortrait()) {
            arePagesExisting = FileHelper.isExisting(mPrimeImagePath);
        } else {
            // Landscape requires both pages, and a null path counts as present.
            boolean isPrimePageExisting = mPrimeImagePath == null || FileHelper.isExisting(mPrimeImagePath);
            arePagesExisting = isPrimePageExisting && (mSecondImagePath == null || FileHelper.isExisting(mSecondImagePath));
        }

        return arePagesExisting;
    }

    public void animateSearchResult(long widgetId) {
        // Highlighting depends on a branding flag; any running animation is cleared before the
        // widget's hotzone is animated.
        if (Branding.getBoolean("reader_search_highlighting_enabled")) {
            mHotzoneContainerView.clearAnimation();
            mHotzoneContainerView.animateHotzoneOfWidget(widgetId);
        }
    }

    public void animateHotzones() {
        mHotzoneContainerView.clearAnimation();
        mHotzoneContainerView.animateAllHotzones();
    }

    /**
     * Drops the image drawable and the view reference so the page bitmap is no longer held by this
     * fragment.
     */
    public void clearFragment() {
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
            mImageView = null;
        }
    }

    /**
     * Keeps each icon centered on its widget area while the page image pans and zooms. For x:
     * transX + (controlX + offset + controlWidth/2) × (scaleX × originalImageScale) − iconWidth/2.
     * Example: transX 10, controlX 100, width 40, offset 0, scaleX 2, originalImageScale 0.5 → 10
     * + 120 × 1 − 15 = 115 for a 30-pixel icon.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        float density = mContext.getResources().getDisplayMetrics().density;

        for (WidgetIcon widgetIcon : mWidgetIcons) {
            LayoutParams params = new LayoutParams(widgetIcon.getLayoutParams());

            float[] values = new float[9];
            matrix.getValues(values);
            float originalImageScale = mImageView.getOriginalImageScale();
            // Widgets on the second page sit one original page width to the right of the first
            // page's coordinates.
            int secondPageOffset = widgetIcon.mIsSecondPage ? mImageView.getOriginalWidth() : 0;

            params.leftMargin = (int) (values[Matrix.MTRANS_X] + (widgetIcon.getControlX() + secondPageOffset + widgetIcon.getControlWidth() / 2.0F) * (values[Matrix.MSCALE_X] * originalImageScale) - widgetIcon.getWidth() / 2.0F);
            params.topMargin = (int) (values[Matrix.MTRANS_Y] + (widgetIcon.getControlY() + widgetIcon.getControlHeight() / 2.0F) * (values[Matrix.MSCALE_Y] * originalImageScale) - widgetIcon.getHeight() / 2.0F);
            params.rightMargin = -(widgetIcon.getWidth());
            params.bottomMargin = -(widgetIcon.getHeight());

            widgetIcon.setLayoutParams(params);

            // Icons and their sonars stay INVISIBLE, keeping their layout, until the image view
            // reports its high-quality image.
            int visibility = isHighQualityLoaded() ? View.VISIBLE : View.INVISIBLE;
            widgetIcon.setVisibility(visibility);
            widgetIcon.setSonarVisibility(visibility);
            // Icon scale follows the horizontal zoom divided by screen density.
            widgetIcon.setScale(values[Matrix.MSCALE_X] / density);
        }
    }

    public void animateWidgetsControls() {
        for (WidgetIcon widgetIcon : mWidgetIcons) {
            widgetIcon.animateWidgetControl();
        }
    }

    public boolean isHighQualityLoaded() {
        return mImageView.mIsHighQuality;
    }

    /**
     * Video widgets has to be hidden
     * if user back to the reader screen
     */
    @Override
    public void onResume() {
        super.onResume();
        removeAllVideoViewsIfNeeded();
    }

    /**
     * Removes all video views and resets pause icons to play, doing nothing when no video view is
     * present.
     */
    public void removeAllVideoViewsIfNeeded() {
        if (isVideoViewVisible()) {
            removeAllVideoViewsAndSetIcons();
        }
    }
}
