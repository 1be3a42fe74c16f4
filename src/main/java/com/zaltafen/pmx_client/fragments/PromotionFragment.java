/*
 * Shows one promotion element as a full-page image and runs its action on a tap.
 * instantiateWithElement keeps the element and stores its id in the arguments. For a recreated
 * page, onCreate looks the id up in the database again. onCreateView sets up the image and the
 * click handler only when an element was found. getImageUrl picks the banner that fits the screen
 * and falls back to the source edition's cover. A tap dispatches on the element's action, either
 * posting an event, launching an activity or opening a browser; any exception is logged.
 */
package com.zaltafen.pmx_client.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.promotion.PromotionDisplayMode;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;

/**
 * One page of the promotion header: the element's banner (or its edition's cover), and on a tap
 * the element's action: open an edition or a category, show a kiosk dialog, a website or a store
 * page.
 */
public class PromotionFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = PromotionFragment.class.getSimpleName();

    /**
     * Argument key for the element id; the element itself never goes into the bundle.
     */
    private static final String BUNDLE_KEY_PROMOTION_ELEMENT_ID = "bundle_key_promotion_element_id";

    /**
     * Set by instantiateWithElement or looked up in onCreate; it stays null when no stored element
     * has the id.
     */
    private PromotionElement mPromotionElement;

    /**
     * Only the id goes into the arguments; the element is read back from the database, so a
     * recreated page finds it again.
     */
    public static PromotionFragment instantiateWithElement(PromotionElement promotionElement) {
        PromotionFragment fragment = new PromotionFragment();
        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_PROMOTION_ELEMENT_ID, promotionElement.mId);
        fragment.setArguments(args);
        // Kept on the instance, so a newly built page skips the database lookup in onCreate.
        fragment.mPromotionElement = promotionElement;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a page that was recreated without its field, for example after a configuration
        // change, reaches the lookup.
        if (mPromotionElement == null) {
            mPromotionElement = findPromotionElement(getArguments().getLong(BUNDLE_KEY_PROMOTION_ELEMENT_ID));
        }
    }

    private PromotionElement findPromotionElement(long id) {
        // Linear scan of all stored elements; the first with a matching id is returned, and null
        // when there is none.
        for (PromotionElement element : DatabaseHelper.getPromotionElements()) {
            if (element.mId == id) {
                return element;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.promotion_fragment, container, false);
        // Without an element the page is only the bare layout, with no image and no click handler,
        // so the action code never sees a null element.
        if (mPromotionElement != null) {
            initImage((NetworkImageView) view.findViewById(R.id.promotion_fragment_image));
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * FIT shows the whole banner on the element's background colour; any other mode crops it to
     * fill the page.
     */
    private void initImage(NetworkImageView imageView) {
        // Shown while the image loads, and also when the URL is empty.
        imageView.setDefaultImageResId(R.drawable.cover_default);
        // Example: a FIT element with a 4:1 banner on a portrait tablet keeps the whole banner,
        // with its colour above and below; other modes fill the page and cut the sides off.
        imageView.setScaleType(mPromotionElement.getDisplayMode() == PromotionDisplayMode.FIT
                ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        trySetBackgroundColor(imageView);
        imageView.setImageUrl(getImageUrl(), BaseDeletableImageAdapter.getImageLoader(mContext));
    }

    private void trySetBackgroundColor(View view) {
        try {
            // Color.parseColor throws for a null, unknown or malformed string; these are all
            // RuntimeExceptions, caught below, which leave the default background.
            view.setBackgroundColor(Color.parseColor(mPromotionElement.mBackgroundColor));
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, ":: trySetBackgroundColor ::" + e.getMessage());
        }
    }

    /**
     * The banner for the screen: phone, or tablet in landscape or portrait. Without one, the
     * source edition's cover is shown.
     */
    private String getImageUrl() {
        // Example: a tablet in landscape takes mBannerLandscapeUrl, while a phone takes
        // mBannerPhoneUrl whatever its orientation.
        String url = Utils.isPhoneScreen()
                ? mPromotionElement.mBannerPhoneUrl
                : Utils.isDeviceInLandscape() ? mPromotionElement.mBannerLandscapeUrl : mPromotionElement.mBannerPortraitUrl;
        // A null or empty banner falls back to the source cover only if the element has one;
        // otherwise the empty URL makes NetworkImageView show the default image.
        if (TextUtils.isEmpty(url) && mPromotionElement.hasSourceCover()) {
            url = tryGetSourceCoverImageUrl();
        }
        return url;
    }

    private String tryGetSourceCoverImageUrl() {
        try {
            return mPromotionElement.getSourceCover().mImageUrl;
        } catch (CoverNotFoundException e) {
            // A missing cover yields null, so the default image is shown.
            return null;
        }
    }

    /* ===== Click ===== */

    @Override
    public void onClick(View view) {
        tryHandlePromotionAction();
    }

    private void tryHandlePromotionAction() {
        try {
            // Any failure, such as a non-numeric category target or a missing cover, is only
            // logged and the tap then does nothing.
            handlePromotionAction();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryHandlePromotionAction ::", e);
        }
    }

    private void handlePromotionAction() throws CoverNotFoundException, CategoryNotFoundException {
        // NOT_AVAILABLE reaches the default branch and does nothing.
        switch (mPromotionElement.getAction()) {
            case GOTO_EDITION:
                openEdition();
                break;
            case GOTO_CATEGORY:
                // For a category, the target holds the id as a decimal string: "42" gives 42. Any
                // other text throws NumberFormatException.
                long categoryId = Long.parseLong(mPromotionElement.mTarget);
                // getCategory throws CategoryNotFoundException for an unknown id before anything
                // is posted.
                EventBusProvider.getInstance().post(new OpenCategoryEvent(DatabaseHelper.getCategory(categoryId)));
                break;
            case GOTO_WEBSITE:
                openWebsite();
                break;
            case GOTO_APPSTORE:
                ActivityLauncher.launchMarketApp(mContext, mPromotionElement.getGoToAppStoreTarget());
                break;
            case GOTO_VIEW:
                openView();
                break;
            default:
                break;
        }
    }

    /**
     * The destination edition, or else the promoted edition itself.
     */
    private void openEdition() throws CoverNotFoundException {
        // Example: with a destination cover for edition 12, edition 12 is opened even though the
        // banner advertises the source edition.
        long editionId = mPromotionElement.hasDestinationCover()
                ? mPromotionElement.getDestinationCover().mEditionId
                : mPromotionElement.getSourceCover().mEditionId;
        // The edition is opened by whatever listens for OpenCoverEvent on the bus, not by this
        // fragment.
        EventBusProvider.getInstance().post(new OpenCoverEvent(editionId));
    }

    private void openWebsite() {
        // mIsExternal chooses between the device's external browser and the app's internal browser
        // for the same target URL.
        if (mPromotionElement.mIsExternal) {
            Utils.openExternalBrowser(mContext, mPromotionElement.mTarget);
        } else {
            Utils.openInternalBrowser(mContext, mPromotionElement.mTarget);
        }
    }

    private void openView() {
        // The target string is mapped to a view target; NOT_AVAILABLE and any unlisted value fall
        // to default and open nothing.
        switch (PromotionElement.getGoToViewTarget(mPromotionElement.mTarget)) {
            case SUBSCRIPTIONS:
                ActivityLauncher.launchKioskSubscriptionsDialog(mContext);
                break;
            case SHARING:
                ActivityLauncher.launchKioskSharingDialog(mContext);
                break;
            case VOUCHERS:
                ActivityLauncher.launchVoucherDialog(mContext);
                break;
            case LOGIN:
                // The signing dialog is given the plain login button text.
                ActivityLauncher.launchSigningDialog(mContext, R.string.button_text_login);
                break;
            case RATING:
                ActivityLauncher.launchReviewDialog(mContext);
                break;
            default:
                break;
        }
    }
}
