/*
 * Builds a reader payment page of up to four collapsible panels (purchase, voucher, login, login
 * via web view), each hosting its own child fragment. Which panels are shown and which open by
 * themselves depends on Branding flags, the login state and the cover values passed as arguments.
 * Arguments are read in onCreate, and the panels are then built in a fixed order in onCreateView.
 * While the fragment is resumed it listens on the event bus: a successful login swaps the login
 * panel for the purchase panel, and title events relabel the page.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.VoucherFragment;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.zaltafen.pmx_client.utils.ottoevents.UserRequestSuccessEvent;
import com.zaltafen.pmx_client.views.CollapseView;
import com.squareup.otto.Subscribe;

public class ReaderPaymentFragment extends BaseFragment {

    public static final String LOG_TAG = ReaderPaymentFragment.class.getSimpleName();

    /**
     * These keys are written by createArgsForCover and read back by initArguments; both sides must
     * use the same key and type.
     */
    public static final String BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String BUNDLE_KEY_CATEGORY_ID_OF_COVER = "category_id_of_cover";
    public static final String BUNDLE_KEY_EDITION_PRODUCT_ID = "edition_product_id";


    private FragmentManager mFragmentManager;
    private CollapseView mPurchaseCollapseView;
    private CollapseView mLoginUserViaWebViewCollapseView;
    private CollapseView mLoginUserCollapseView;
    private TextView mPageTitle;
    /**
     * Copied from the arguments; without arguments they keep their defaults of false, 0 and null.
     */
    private boolean mIsSinglePurchaseRequired;
    private long mCategoryIdOfCover;
    private String mEditionProductId;

    public static ReaderPaymentFragment instantiateWithCover(Context context, Cover cover) {
        // The fragment is created by class name, and the cover's arguments are attached before it
        // is returned and added anywhere.
        ReaderPaymentFragment fragment = (ReaderPaymentFragment) instantiate(context, ReaderPaymentFragment.class.getName());
        Bundle args = createArgsForCover(cover);
        fragment.setArguments(args);
        return fragment;
    }

    public static Bundle createArgsForCover(Cover cover) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED, cover.mIsSinglePurchaseRequired);
        args.putLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER, cover.mCategoryIdFromJson);
        // Only one store-specific product id is stored: the Google id when Branding reports the
        // Google store, otherwise the Amazon id.
        args.putString(BUNDLE_KEY_EDITION_PRODUCT_ID, (Branding.isGoogleAppStore()) ? cover.mGoogleProductId : cover.mAmazonProductId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be read here, before onCreateView, because createPurchaseFragment
        // uses these fields while the views are built.
        initArguments();
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mIsSinglePurchaseRequired = args.getBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED);
            mCategoryIdOfCover = args.getLong(BUNDLE_KEY_CATEGORY_ID_OF_COVER);
            mEditionProductId = args.getString(BUNDLE_KEY_EDITION_PRODUCT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_payment_fragment_layout, container, false);
        // This must be set before initViews, because every panel's setFragment call receives this
        // manager.
        mFragmentManager = getFragmentManager();
        initViews(view);
        UiUtils.dismissKeyboard(getActivity());
        return view;
    }

    private void initViews(View view) {
        initPageTitle(view);
        // The purchase panel is always looked up, even when it is hidden, so onUserRequestSuccess
        // and refreshCollapseViews can reach it.
        handleInitPurchaseCollapseView(view);
        handleInitVoucherCollapseView(view);
        handleInitLoginCollapseView(view);
        handleInitLoginViaWebViewCollapseView(view);
    }

    private void initPageTitle(View view) {
        mPageTitle = (TextView) view.findViewById(R.id.reader_payment_page_title);
    }

    private void handleInitPurchaseCollapseView(View view) {
        mPurchaseCollapseView = (CollapseView) view.findViewById(
                R.id.reader_payment_fragment_collapse_view_purchase);
        if (Branding.isInAppPurchaseEnabled()) {
            mPurchaseCollapseView.setFragment(createPurchaseFragment(), mFragmentManager);
            startDelayedExpandAnimation(mPurchaseCollapseView);
            initPurchaseHeaderTitle();
        } else {
            mPurchaseCollapseView.hide();
        }
    }

    private void startDelayedExpandAnimation(final CollapseView collapseView) {
        // The expansion is posted to the view's queue with a 100 ms delay, so it runs after view
        // creation has returned rather than during inflation.
        collapseView.postDelayed(new Runnable() {

            @Override
            public void run() {
                collapseView.animateExpanding();
            }
        }, 100);
    }

    private PurchaseFragment createPurchaseFragment() {
        // The purchase fragment is chosen in this order. A required single purchase goes to
        // createSinglePurchaseRequiredFragment. If subscriptions are off, only the edition button
        // is shown; at this point mIsSinglePurchaseRequired is false, so that flag alone decides.
        // If single purchase is off, only subscription buttons are shown. Otherwise both appear,
        // using the category id. Example: both flags off and no requirement gives the edition-only
        // fragment.
        return (mIsSinglePurchaseRequired) ?
                createSinglePurchaseRequiredFragment()
                :
                (isSinglePurchaseOnly()) ?
                        PurchaseFragment.instantiateForReaderWithOnlyPurchaseEditionButton(mContext, mEditionProductId)
                        :
                        (isSubscriptionOnly()) ?
                                PurchaseFragment.instantiateForReaderWithOnlySubscriptionButtons(mContext)
                                :
                                PurchaseFragment.instantiateForReaderWithPurchaseEditionButton(mContext, mCategoryIdOfCover, mEditionProductId);
    }

    private PurchaseFragment createSinglePurchaseRequiredFragment() {
        // A cover that requires a single purchase, on a brand where single purchase is disabled,
        // gets the invalid-purchase fragment.
        return isSubscriptionOnly() ?
                PurchaseFragment.instantiateForInvalidPurchase(mContext)
                :
                PurchaseFragment.instantiateForReaderWithOnlyPurchaseEditionButton(mContext, mEditionProductId);
    }

    private void initPurchaseHeaderTitle() {
        // The header uses the same checks as createPurchaseFragment. Because isSinglePurchaseOnly
        // includes mIsSinglePurchaseRequired, a required cover always gets the single purchase
        // title.
        if (isSinglePurchaseOnly()) {
            mPurchaseCollapseView.setHeaderTitle(R.string.single_purchase);
        } else if (isSubscriptionOnly()) {
            mPurchaseCollapseView.setHeaderTitle(R.string.subscription_purchase);
        } else {
            mPurchaseCollapseView.setHeaderTitle(getConcatenatedSubscriptionTitle());
        }
    }

    private String getConcatenatedSubscriptionTitle() {
        // This yields the three strings joined by single spaces, as in "<single purchase> <and>
        // <subscription>".
        return getString(R.string.single_purchase) + " " +
                getString(R.string.payment_page_iap_concatenating_and) + " " +
                getString(R.string.subscription_purchase);
    }

    private boolean isSinglePurchaseOnly() {
        return !Branding.getBoolean("iap_subscription_purchase_enabled") || mIsSinglePurchaseRequired;
    }

    private boolean isSubscriptionOnly() {
        return !Branding.getBoolean("iap_single_purchase_enabled");
    }

    private void handleInitVoucherCollapseView(View view) {
        CollapseView voucherCodeCollapseView = (CollapseView) view.findViewById(
                R.id.reader_payment_fragment_collapse_view_voucher_code);
        // When the voucher flag is off, the panel is hidden and no VoucherFragment is created.
        if (Branding.getBoolean("voucher_enabled")) {
            voucherCodeCollapseView.setFragment(VoucherFragment.instantiateForReader(), mFragmentManager);
            expandVoucherViewIfNeeded(voucherCodeCollapseView);
        } else {
            voucherCodeCollapseView.hide();
        }
    }

    private void expandVoucherViewIfNeeded(CollapseView voucherCodeCollapseView) {
        // The voucher panel opens by itself only when there is no purchase panel to open first.
        if (!Branding.isInAppPurchaseEnabled()) {
            startDelayedExpandAnimation(voucherCodeCollapseView);
        }
    }

    private void handleInitLoginCollapseView(View view) {
        // The login panel is looked up only for a logged-out user; otherwise
        // mLoginUserCollapseView stays null.
        if (!PreferencesHelper.isUserLoggedIn()) {
            mLoginUserCollapseView = (CollapseView) view.findViewById(R.id.reader_payment_fragment_collapse_view_login_user);
            mLoginUserCollapseView.setFragment(LoginFragment.instantiateWithoutRegisterButton(), mFragmentManager);
            // The panel gets its fragment even when the sign_in_enabled flag hides it.
            mLoginUserCollapseView.setVisibility(Branding.getVisibilityForBoolean("sign_in_enabled"));
            expandLoginUserViewIfNeeded(mLoginUserCollapseView);
        }
    }

    private void expandLoginUserViewIfNeeded(CollapseView loginCollapseView) {
        // A login panel opens only when neither purchase nor voucher panels are offered.
        if (!Branding.isInAppPurchaseEnabled() && !Branding.getBoolean("voucher_enabled")) {
            startDelayedExpandAnimation(loginCollapseView);
        }
    }

    private void handleInitLoginViaWebViewCollapseView(View view) {
        // The web-view login needs both the external registration flag and a logged-out user. It
        // is then always made visible and shares the login panel's expansion rule.
        if (Branding.getBoolean("external_registration_enabled") && !PreferencesHelper.isUserLoggedIn()) {
            mLoginUserViaWebViewCollapseView = (CollapseView) view.findViewById(R.id.reader_payment_fragment_collapse_view_login_user_via_web_view);
            mLoginUserViaWebViewCollapseView.setFragment(LoginViaWebViewFragment.instantiateDefault(mContext), mFragmentManager);
            mLoginUserViaWebViewCollapseView.setVisibility(View.VISIBLE);
            expandLoginUserViewIfNeeded(mLoginUserViaWebViewCollapseView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause limits the @Subscribe methods to
        // events that arrive while the fragment is in the foreground.
        tryRegisterEventBus();
    }

    @Subscribe
    public void onUserRequestSuccess(UserRequestSuccessEvent userSuccessLoggedInEvent) {
        // The login panel only exists if the user was logged out when the views were built.
        mLoginUserCollapseView.hide();
        mPurchaseCollapseView.animateExpanding();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }

    @Subscribe
    public void onChangePaymentPageTitle(ChangePaymentPageTitleEvent event) {
        // The event carries a string resource id, not text.
        mPageTitle.setText(event.mPageTitleId);
    }

    public void refreshCollapseViews() {
        // This can only be called after onCreateView has set mPurchaseCollapseView.
        mPurchaseCollapseView.animateExpanding();
    }
}
