/*
 * Lists the user's subscriptions stored in the local database as table rows, after a background
 * task loads the billing subscription infos that are valid for the stored subscription types. Each
 * row shows a title, an expiry date and either a status text or a cancel button. The cancel button
 * is offered only outside the Amazon store, when the subscription has a cancellation URL and its
 * Google product id matches one of the valid billing infos. Cancelling asks for confirmation,
 * marks the button as pending and posts to the cancellation URL. The button then shows cancelled,
 * or turns cancelable again with a toast if the request failed.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment {

    private static final String LOG_TAG = UserSubscriptionsFragment.class.getSimpleName();

    /**
     * The margin is in dp and is scaled by the display density, so 20 at density 2.0 becomes 40
     * px.
     */
    public static final int ROW_BOTTOM_MARGIN = 20;

    private LayoutInflater mInflater;
    /**
     * This is set by the task listener before any row is added, and isValidGoogleSubscription
     * iterates it for every row.
     */
    private List<SubscriptionInfo> mSubscriptionInfos;

    public static UserSubscriptionsFragment instantiateDefault(Context context) {
        return (UserSubscriptionsFragment) instantiate(context, UserSubscriptionsFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_subscriptions_fragment_layout, container, false);
        // The inflater is kept because rows are inflated later, in the task listener, not during
        // onCreateView.
        mInflater = inflater;
        initSubscriptionInfosAsync(view);
        return view;
    }

    private void initSubscriptionInfosAsync(final View view) {
        // The billing lookup runs in the task's doInBackground through
        // Utils.executeBackgroundTask; the result goes to the listener from
        // createInitSubscriptionInfoListener.
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(createInitSubscriptionInfoListener(view)) {

            @Override
            protected List<SubscriptionInfo> doInBackground() throws Exception {
                return InAppBillingHelper.getInstance().getValidSubscriptionInfos(DatabaseHelper.getSubscriptionTypes());
            }
        });
    }

    private AutomatikInvokerTaskListener<List<SubscriptionInfo>> createInitSubscriptionInfoListener(final View view) {
        return new AutomatikInvokerTaskListener<List<SubscriptionInfo>>() {

            @Override
            public void onTaskFinished(List<SubscriptionInfo> subscriptionInfos) {
                // The list must be stored before the rows are added, because building each row
                // checks it to decide on a cancel button.
                mSubscriptionInfos = subscriptionInfos;
                addUserSubscriptionRows(view);
            }
        };
    }

    private void addUserSubscriptionRows(View view) {
        ViewGroup subscriptionTable = (ViewGroup) view.findViewById(R.id.user_subscriptions_container);
        // Rows come from the database subscriptions; the billing list only decides whether a row
        // gets a cancel button.
        List<Subscription> subscriptions = DatabaseHelper.getUserSubscriptions();
        handleNoSubscriptionsViewVisibility(view, subscriptions.size());
        for (Subscription subscription : subscriptions) {
            tryAddSubscriptionRowToTable(subscriptionTable, subscription);
        }
    }

    private void handleNoSubscriptionsViewVisibility(View view, int subscriptionsSize) {
        // With 0 subscriptions the "no subscriptions" view is VISIBLE; with 3 it is GONE.
        view.findViewById(R.id.user_subscription_no_subscriptions_view).
                setVisibility((subscriptionsSize > 0) ? View.GONE : View.VISIBLE);
    }

    private void tryAddSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) {
        // Any exception for one row, such as SubscriptionTypeNotFoundException from the type
        // lookup, is logged and that row is skipped; the other rows are still added.
        try {
            addSubscriptionRowToTable(subscriptionTable, subscription);
        } catch (Exception e) {
            Log.w(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + e.getMessage());
        }
    }

    private void addSubscriptionRowToTable(ViewGroup subscriptionTable, Subscription subscription) throws SubscriptionTypeNotFoundException {
        SubscriptionType subscriptionType = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);
        // The row is inflated without a parent, so setMarginToRow supplies its TableLayout params
        // explicitly.
        View subscriptionRow = mInflater.inflate(R.layout.user_subscription_row, null);
        TextView title = (TextView) subscriptionRow.findViewById(
                R.id.user_subscription_row_title);
        TextView expirationDate = (TextView) subscriptionRow.findViewById(
                R.id.user_subscription_row_expiration_date);
        title.setText(subscriptionType.mTitle);
        setMarginToRow(subscriptionRow);
        // The date shows "n.a." when formatting fails, as handled in getFormattedDate.
        expirationDate.setText(getString(R.string.expires_to, getFormattedDate(subscription.mTo)));
        handleDisplayCancelButton(subscription, subscriptionRow, subscriptionType.mGoogleProductId);
        subscriptionTable.addView(subscriptionRow);
    }

    private void setMarginToRow(View row) {
        int bottomMargin = (int) (ROW_BOTTOM_MARGIN * PMXApplication.getDisplayMetrics().density);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, bottomMargin);
        row.setLayoutParams(params);
    }

    private void handleDisplayCancelButton(Subscription subscription, View subscriptionRow, String googleProductId) {
        // Any one of these conditions is enough to show only a status text: the Amazon store, an
        // empty or null cancellation URL, or a product id missing from the valid billing infos.
        // All three must pass for a cancel button.
        if (Branding.isAmazonAppStore() || TextUtils.isEmpty(subscription.mCancellationUrl)
                || !isValidGoogleSubscription(googleProductId)) {
            initStateTextView(subscription, subscriptionRow);
        } else {
            initCancelButton(subscription, subscriptionRow);
        }
    }

    private boolean isValidGoogleSubscription(String googleProductId) {
        boolean isValid = false;
        // This is a linear scan that stops at the first info whose product id equals the given id
        // under Utils.equals.
        for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
            if (Utils.equals(subscriptionInfo.mProductId, googleProductId)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    private void initStateTextView(Subscription subscription, View subscriptionLine) {
        TextView textView = (TextView) subscriptionLine.findViewById(
                R.id.activity_settings_subscription_state_text_view);
        textView.setVisibility(View.VISIBLE);
        // A cancelled subscription reads as "expires", any other as "valid".
        if (subscription.mIsCancelled) {
            textView.setText(getString(R.string.subscription_expires));
        } else {
            textView.setText(getString(R.string.subscription_valid));
        }
    }

    private void initCancelButton(final Subscription subscription, View subscriptionLine) {
        final Button cancelButton = (Button) subscriptionLine.findViewById(
                R.id.user_subscription_row_cancel_button);
        cancelButton.setVisibility(View.VISIBLE);
        // An already cancelled subscription gets a disabled "cancelled" button and no click
        // listener.
        if (subscription.mIsCancelled) {
            setCancelButtonToCanceled(cancelButton);
        } else {
            setSubscriptionCancelListener(subscription, cancelButton);
        }
    }

    private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton) {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancellationDialog(subscription, cancelButton);
            }
        });
    }

    private void showCancellationDialog(final Subscription subscription, final Button cancelButton) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; any other choice just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The button is disabled before the request is sent, so it cannot be tapped
                    // again while the request is running.
                    setCancelButtonToPending(cancelButton);
                    sendCancellationRequest(subscription, cancelButton);
                }
            }
        };
        DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title, R.string.alert_dialog_cancel_subscription_message, R.string.ok, R.string.cancel, listener);
    }


    private void sendCancellationRequest(Subscription subscription, Button cancelButton) {
        // The POST goes to the subscription's own cancellation URL, which
        // handleDisplayCancelButton has already checked is not empty.
        ServerHelper.sendSimplePostRequest(subscription.mCancellationUrl, createCancelRequestListener(cancelButton));
    }

    private void setCancelButtonToPending(final Button cancelButton) {
        cancelButton.setText(getString(R.string.please_wait));
        cancelButton.setEnabled(false);
    }

    private RequestListener<Reader> createCancelRequestListener(final Button cancelButton) {
        return new RequestListener<Reader>() {

            @Override
            public void onResponse(Reader responseReader, int statusCode) {
                // Any delivered response marks the button cancelled; the status code is not
                // inspected.
                setCancelButtonToCanceled(cancelButton);
            }

            @Override
            public void onResponseFailed(Exception e) {
                // After a failure the button is restored to its clickable label and colour, so the
                // user can try again.
                setCancelButtonToCancelable(cancelButton);
                toastLong(R.string.toast_subscription_cancel_failed);
            }
        };
    }

    private void setCancelButtonToCanceled(Button cancelButton) {
        cancelButton.setText(getString(R.string.subscription_canceled));
        cancelButton.setTextColor(getResources().getColor(R.color.grey));
        cancelButton.setEnabled(false);
    }

    private void setCancelButtonToCancelable(Button cancelButton) {
        cancelButton.setText(getString(R.string.cancel_subscription_button));
        cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
        cancelButton.setEnabled(true);
    }

    private String getFormattedDate(Date date) {
        // This placeholder is returned when Utils.formatDate throws InvalidObjectException; the
        // error is logged.
        String formattedDate = "n.a.";
        try {
            formattedDate = Utils.formatDate(date);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: getFormattedDate ::" + e.getMessage());
        }
        return formattedDate;
    }
}
