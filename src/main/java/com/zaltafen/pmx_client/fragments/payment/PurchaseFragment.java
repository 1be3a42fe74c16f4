/*
 * Shows a purchase screen with an optional single-edition button and a list of subscription
 * buttons, chosen by the purchase type stored in the fragment arguments by the static factory
 * methods. onCreate reads those arguments, and onCreateView builds the layout in a fixed order:
 * progress circle, edition button, subscription buttons, then the invalid-purchase text. Edition
 * price and subscription offers are loaded on background tasks whose listeners fill in the views.
 * Subscription lists are cached in InstanceStateHelper on pause and reused on the next view build,
 * so the store lookup runs again only when either cached list is empty.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the purchase offers
 */
public class PurchaseFragment extends BaseFragment {

    private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();

    /**
     * Selects which controls are shown; a null value (no type argument) shows no subscription
     * buttons and shows the edition button only when an edition product id was passed.
     */
    private enum Type {
        SINGLE_PURCHASE,
        SUBSCRIPTION_PURCHASE,
        BOTH,
        INVALID
    }

    private static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "bundle_key_category_id_of_cover";
    private static final String BUNDLE_KEY_EDITION_PRODUCT_ID = "bundle_key_edition_product_id";
    private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "bundle_key_flurry_from_where";
    private static final String BUNDLE_KEY_TYPE_NAME= "bundle_key_type_name";

    /**
     * The two key strings differ, so the info list and the type list are cached under separate
     * entries even though the string values do not match the constant names.
     */
    private static final String BUNDLE_KEY_SUBSCRIPTION_INFOS = "bundle_key_subscription_types";
    private static final String BUNDLE_KEY_SUBSCRIPTION_TYPES = "bundle_key_subscription_infos";

    /**
     * Stays -1 when no cover category was passed, which makes isSubscriptionOfSelectedCategory
     * fall back to the stored selected category.
     */
    private long mCategoryIdOfCover;
    private String mFlurryFromWhere;
    private String mEditionProductId;
    private Type mType;

    private List<SubscriptionInfo> mSubscriptionInfos;
    private CircularProgressView mProgressCircle;
    /**
     * Volatile because initSubscriptionButtonsAsync replaces this list from its background task;
     * the list must also accept removeAll in removeInvalidSubscriptionTypes.
     */
    private volatile List<SubscriptionType> mSubscriptionTypes = new ArrayList<SubscriptionType>();

    /**
     * Kept from onCreateView so subscription buttons can be inflated later, when the asynchronous
     * offer lookup finishes.
     */
    private LayoutInflater mInflater;
    /**
     * Read again in onCreate, so the preference value in effect when the fragment is created is
     * the one used.
     */
    private boolean mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();

    public static PurchaseFragment instantiateDefault(Context context) {
        return (PurchaseFragment) PurchaseFragment.instantiate(context, PurchaseFragment.class.getName());
    }

    /**
     * Kiosk source with subscription buttons only; no edition product id is set, so the edition
     * button stays hidden.
     */
    public static PurchaseFragment instantiateForKiosk(Context context) {
        PurchaseFragment purchaseFragment = instantiateDefault(context);

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "kiosk");
        bundle.putString(BUNDLE_KEY_TYPE_NAME, Type.SUBSCRIPTION_PURCHASE.name());
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    /**
     * Sets only the analytics source, leaving the type null unless a caller adds one to these same
     * arguments.
     */
    public static PurchaseFragment instantiateForReader(Context context) {
        PurchaseFragment purchaseFragment = instantiateDefault(context);

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, "reader");
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    /**
     * Reuses the Bundle from instantiateForReader, so the "reader" source is kept alongside the
     * cover category, edition id and BOTH type.
     */
    public static PurchaseFragment instantiateForReaderWithPurchaseEditionButton(Context context, long categoryIdOfCover, String editionProductId) {
        PurchaseFragment purchaseFragment = instantiateForReader(context);
        Bundle bundle = purchaseFragment.getArguments();
        bundle.putLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, categoryIdOfCover);
        bundle.putString(BUNDLE_KEY_EDITION_PRODUCT_ID, editionProductId);
        bundle.putString(BUNDLE_KEY_TYPE_NAME, Type.BOTH.name());
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    public static PurchaseFragment instantiateForReaderWithOnlyPurchaseEditionButton(Context context, String editionProductId) {
        PurchaseFragment purchaseFragment = instantiateForReader(context);
        Bundle bundle = purchaseFragment.getArguments();
        bundle.putString(BUNDLE_KEY_EDITION_PRODUCT_ID, editionProductId);
        bundle.putString(BUNDLE_KEY_TYPE_NAME, Type.SINGLE_PURCHASE.name());
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    public static PurchaseFragment instantiateForReaderWithOnlySubscriptionButtons(Context context) {
        PurchaseFragment purchaseFragment = instantiateForReader(context);
        Bundle bundle = purchaseFragment.getArguments();
        bundle.putString(BUNDLE_KEY_TYPE_NAME, Type.SUBSCRIPTION_PURCHASE.name());
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    /**
     * Replaces the reader arguments with a new Bundle, so the source key is missing and
     * initArguments falls back to "unknown".
     */
    public static PurchaseFragment instantiateForInvalidPurchase(Context context) {
        PurchaseFragment purchaseFragment = instantiateForReader(context);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TYPE_NAME, Type.INVALID.name());
        purchaseFragment.setArguments(bundle);
        return purchaseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
        initArguments();
    }

    /**
     * Without arguments every field keeps its default: source null, category 0, type null.
     */
    private void initArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFlurryFromWhere = bundle.getString(BUNDLE_KEY_FLURRY_FROM_WHERE, "unknown");
            mCategoryIdOfCover = bundle.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, -1l);
            mEditionProductId = bundle.getString(BUNDLE_KEY_EDITION_PRODUCT_ID);
            initPurchaseType(bundle);
        }
    }

    /**
     * Type.valueOf throws IllegalArgumentException for a name that is not an enum constant; an
     * empty or missing name leaves mType null.
     */
    private void initPurchaseType(Bundle bundle) {
        String typeName = bundle.getString(BUNDLE_KEY_TYPE_NAME);
        if (!TextUtils.isEmpty(typeName)) {
            mType = Type.valueOf(typeName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mInflater = inflater;
        View v = inflater.inflate(R.layout.purchase_fragment_layout, container, false);
        initViews(v);

        return v;
    }

    /**
     * The progress circle must be found first, since handleInitSubscriptionButtonsIfNeeded shows
     * or dismisses it right away.
     */
    private void initViews(View v) {
        initProgressCircle(v);
        initPurchaseEditionButton(v);
        handleInitSubscriptionButtonsIfNeeded(v);
        handleSetInvalidPurchaseText(v);
    }

    private void initProgressCircle(View v) {
        mProgressCircle = (CircularProgressView) v.findViewById(R.id.purchase_fragment_progress_circle);
    }

    private void initPurchaseEditionButton(View v) {
        if (shouldShowPurchaseEditionButton()) {
            setPurchaseEditionButtonTextAsync(v);
        } else {
            hidePurchaseButton(v);
        }
    }

    /**
     * A non-empty edition product id shows the button even when the type is SUBSCRIPTION_PURCHASE
     * or null.
     */
    private boolean shouldShowPurchaseEditionButton() {
        return mType == Type.SINGLE_PURCHASE || mType == Type.BOTH || !TextUtils.isEmpty(mEditionProductId);
    }

    /**
     * Resource strings are read here, before the task starts, so the background step only replaces
     * "%s" in the captured text with the store price or the fallback. The button stays in its
     * layout state until the listener sets the text and makes it visible.
     */
    public void setPurchaseEditionButtonTextAsync(View v) {
        final String purchaseButtonText = getString(R.string.purchase_edition);
        final String defaultPrice = getString(R.string.price_not_available);

        AutomaticInvokerTask<String> playTask =  new AutomaticInvokerTask<String>(createPurchaseEditionButtonTextSetListener(v)) {
            @Override
            protected String doInBackground() throws Exception {
                return purchaseButtonText.replace("%s", getPurchaseEditionPrice(defaultPrice));
            }
        };

        Utils.executeBackgroundTask(playTask);
    }

    private AutomatikInvokerTaskListener<String> createPurchaseEditionButtonTextSetListener(final View v) {
        return new AutomatikInvokerTaskListener<String>() {
            @Override
            public void onTaskFinished(String result) {
                Button purchaseEditionButton = (Button) v.findViewById(R.id.purchase_fragment_purchase_button);
                purchaseEditionButton.setText(result);
                purchaseEditionButton.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Any exception from the billing helper yields the not-available text instead of failing the
     * task.
     */
    private String getPurchaseEditionPrice(String defaultPrice) {
        String price;
        try {
            price = InAppBillingHelper.getInstance().getEditionPrice(mEditionProductId);
        } catch (Exception e) {
            price = defaultPrice;
        }
        return price;
    }

    private void hidePurchaseButton(View v) {
        Button editionButton = (Button) v.findViewById(R.id.purchase_fragment_purchase_button);
        editionButton.setVisibility(View.GONE);
    }

    /**
     * The circle is shown before the check and dismissed at once when no subscription buttons are
     * wanted; otherwise initSubscriptionButtons dismisses it once offers are ready.
     */
    private void handleInitSubscriptionButtonsIfNeeded(View v) {
        mProgressCircle.show();
        if (shouldShowSubscriptionButtons()) {
            handleInitSubscriptionButtons(v);
        } else {
            mProgressCircle.dismiss();
        }
    }

    private boolean shouldShowSubscriptionButtons() {
        return mType == Type.SUBSCRIPTION_PURCHASE || mType == Type.BOTH;
    }

    /**
     * Uses the lists cached by onPause when both are non-empty; if either is empty, both are
     * fetched again from the database and the store.
     */
    @SuppressWarnings("unchecked")
    private void handleInitSubscriptionButtons(View v) {
        mSubscriptionInfos = (List<SubscriptionInfo>) InstanceStateHelper.getInstance().getList(BUNDLE_KEY_SUBSCRIPTION_INFOS);
        mSubscriptionTypes = (List<SubscriptionType>) InstanceStateHelper.getInstance().getList(BUNDLE_KEY_SUBSCRIPTION_TYPES);

        if (Utils.isCollectionEmpty(mSubscriptionInfos) || Utils.isCollectionEmpty(mSubscriptionTypes)) {
            initSubscriptionButtonsAsync(v);
        } else {
            initSubscriptionButtons(v);
        }
    }

    /**
     * The background step replaces mSubscriptionTypes with the database list, then asks the store
     * which of those types are valid; the listener stores that result and builds the buttons.
     */
    private void initSubscriptionButtonsAsync(final View v) {
        AutomaticInvokerTask<List<SubscriptionInfo>> playTask = new AutomaticInvokerTask<List<SubscriptionInfo>>(createGetValidSubscriptionsListener(v)) {
            @Override
            protected List<SubscriptionInfo> doInBackground() throws Exception {
                mSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();
                return InAppBillingHelper.getInstance().getValidSubscriptionInfos(mSubscriptionTypes);
            }
        };
        Utils.executeBackgroundTask(playTask);
    }

    private AutomatikInvokerTaskListener<List<SubscriptionInfo>> createGetValidSubscriptionsListener(final View v) {
        return new AutomatikInvokerTaskListener<List<SubscriptionInfo>>() {
            @Override
            public void onTaskFinished(List<SubscriptionInfo> result) {
                mSubscriptionInfos = result;
                initSubscriptionButtons(v);
            }
        };
    }

    /**
     * Order matters: types are filtered against the store offers before buttons are added, and the
     * edition button alignment and description both depend on mSubscriptionInfos.
     */
    private void initSubscriptionButtons(View v) {
        mProgressCircle.dismiss();
        handleRemoveInvalidSubscriptionTypes();
        addButtonsForPurchasableSubscriptions(v);
        alignEditionButtonWidthIfNeeded(v);
        initDescriptionText(v);
    }

    /**
     * With PayPal as payment method no type is dropped, so types without a store offer still get
     * buttons showing the not-available price.
     */
    private void handleRemoveInvalidSubscriptionTypes() {
        if (!PreferencesHelper.isPaymentMethodPaypal()) {
            removeInvalidSubscriptionTypes();
        }
    }

    /**
     * Keeps only types whose store product id matches an offer. Example: types A, B, C with offers
     * for A and C removes B. Removal is collected first and applied after the loop so the list is
     * not changed while it is iterated.
     */
    private void removeInvalidSubscriptionTypes() {
        List<SubscriptionType> typesToRemove = new ArrayList<SubscriptionType>();

        for (SubscriptionType subscriptionType : mSubscriptionTypes) {
            boolean isToDelete = true;
            for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
                if (Utils.equals(subscriptionInfo.mProductId, getProductId(subscriptionType))) {
                    isToDelete = false;
                }
            }

            if (isToDelete) {
                typesToRemove.add(subscriptionType);
            }
        }

        mSubscriptionTypes.removeAll(typesToRemove);
    }

    /**
     * Picks the Amazon or Google product id depending on the store build, for matching against
     * offer ids.
     */
    private String getProductId(SubscriptionType subscriptionType) {
        return Branding.isAmazonAppStore() ? subscriptionType.mAmazonProductId : subscriptionType.mGoogleProductId;
    }

    /**
     * The database price is used only when a matching store offer has an empty price text; without
     * any matching offer the lookup returns the not-available text, which is shown instead.
     */
    private void addButtonsForPurchasableSubscriptions(View v) {
        LinearLayout subscriptionsContainer = (LinearLayout) v.findViewById(R.id.purchase_fragment_subscription_container);

        for (final SubscriptionType subscriptionType : mSubscriptionTypes) {
            String productId = getProductId(subscriptionType);
            String priceTextFromStore = getSubscriptionPriceText(productId);
            String buttonText = TextUtils.isEmpty(priceTextFromStore) ? getSubscriptionPriceText(subscriptionType) : priceTextFromStore;

            // Inflated with a null parent, so XML layout parameters are dropped;
            // setSubscriptionButtonLayoutParams supplies them explicitly.
            Button button = (Button) mInflater.inflate(R.layout.subscription_button, null);
            setSubscriptionButtonLayoutParams(button);
            setSubscriptionButtonOnClickListener(button, subscriptionType);
            button.setText(Utils.formatSubscriptionPurchaseButtonText(subscriptionType, buttonText));
            handleSubscriptionButtonBackground(button, subscriptionType);
            subscriptionsContainer.addView(button);
        }
    }

    /**
     * Returns the price text of the first offer with this product id, or the not-available string
     * when none matches.
     */
    private String getSubscriptionPriceText(String productId) {
        String priceText;

        for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
            if (Utils.equals(productId, subscriptionInfo.mProductId)) {
                priceText = subscriptionInfo.mPriceText;
                return priceText;
            }
        }

        priceText = getString(R.string.price_not_available);
        return priceText;
    }

    /**
     * Formats the database price and currency; an InvalidObjectException from the formatter gives
     * the not-available text.
     */
    private String getSubscriptionPriceText(SubscriptionType subscriptionType) {
        String priceText;

        try {
            priceText = Utils.formatPrice(subscriptionType.mPrice, subscriptionType.mCurrency);
        } catch (InvalidObjectException e) {
            priceText = getString(R.string.price_not_available);
        }

        return priceText;
    }

    private void setSubscriptionButtonLayoutParams(Button button) {
        // Converts a 3 dp margin to pixels, e.g. density 2.0 gives 6 px on each side.
        int margin = (int) (3.0f * PMXApplication.getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
    }

    /**
     * Each click starts the store purchase for its captured type and logs the event with the
     * source screen.
     */
    private void setSubscriptionButtonOnClickListener(Button button, final SubscriptionType subscriptionType) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppBillingHelper.getInstance().purchaseSubscriptionIfNetwork(subscriptionType, getActivity());
                FlurryHelper.logPurchaseSubscriptionEvent(subscriptionType, mFlurryFromWhere);
            }
        });
    }

    /**
     * Only with categorized subscriptions enabled, buttons for types outside the selected category
     * get the rounded background; others keep the layout's background.
     */
    private void handleSubscriptionButtonBackground(Button button, SubscriptionType subscriptionType) {
        if (mShouldUseCategorizedSubscriptions && !isSubscriptionOfSelectedCategory(subscriptionType)) {
            button.setBackgroundResource(R.drawable.button_rounded_selector);
        }
    }

    /**
     * A type matches when the selected id is 0, the type lists no categories, or its ids contain
     * the selected id. Example: cover category 5 with type ids [3, 5] matches; with [3] it does
     * not.
     */
    private boolean isSubscriptionOfSelectedCategory(SubscriptionType subscriptionType) {
        long currentSelectedCategoryId;
        if (mCategoryIdOfCover == -1l) {
            currentSelectedCategoryId = PreferencesHelper.getSelectedCategoryId();
        } else {
            currentSelectedCategoryId = mCategoryIdOfCover;
        }

        List<Long> subscriptionCategoryIds = subscriptionType.getCategoryIds();
        return currentSelectedCategoryId == 0l || subscriptionCategoryIds.isEmpty() || subscriptionCategoryIds.contains(new Long(currentSelectedCategoryId));
    }

    /**
     * When at least one store offer exists and the button has RelativeLayout parameters, the
     * edition button's left and right edges are tied to the subscription container so both share
     * one width.
     */
    private void alignEditionButtonWidthIfNeeded(View v) {
        Button purchaseEditionButton = (Button)v.findViewById(R.id.purchase_fragment_purchase_button);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) purchaseEditionButton.getLayoutParams();

        if (!mSubscriptionInfos.isEmpty() && params != null) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.purchase_fragment_subscription_container);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.purchase_fragment_subscription_container);
        }
    }

    private void initDescriptionText(View v) {
        TextView descriptionText = (TextView) v.findViewById(R.id.purchase_fragment_subscription_description);
        descriptionText.setVisibility(View.VISIBLE);
        // No store offers gives the "none purchasable" text. Otherwise the kiosk source selects the
        // kiosk wording and any other source selects the reader wording.
        descriptionText.setText(mSubscriptionInfos.isEmpty() ? R.string.no_purchasable_subscriptions :
                "kiosk".equals(mFlurryFromWhere) ? R.string.kiosk_subscriptions_description : R.string.reader_subscriptions_description);
    }

    /**
     * Runs for the INVALID type, which shows no subscription buttons, so this is the only text the
     * description view receives.
     */
    private void handleSetInvalidPurchaseText(View v) {
        if (mType == Type.INVALID) {
            TextView descriptionText = (TextView) v.findViewById(R.id.purchase_fragment_subscription_description);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(R.string.invalid_purchase);
        }
    }

    /**
     * Caches the current lists so a recreated view can build buttons without another database and
     * store lookup.
     */
    @Override
    public void onPause() {
        super.onPause();
        InstanceStateHelper.getInstance().putList(BUNDLE_KEY_SUBSCRIPTION_INFOS, mSubscriptionInfos);
        InstanceStateHelper.getInstance().putList(BUNDLE_KEY_SUBSCRIPTION_TYPES, mSubscriptionTypes);
    }
}
