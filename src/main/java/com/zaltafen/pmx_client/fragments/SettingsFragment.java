/*
 * Builds the settings screen and binds each switch, the payment spinner and the editions-count
 * seek bar to values in PreferencesHelper. The fragment is the listener for all four switches, the
 * spinner and the version label, and tells them apart by view id or by callback type. Choosing to
 * keep fewer editions than are on disk opens a confirmation dialog instead of saving the choice,
 * and onStop saves the seek bar position only when that dialog is not open. Four taps on the
 * version label within two seconds turn on debug logging, and a long press shows client
 * identifiers in a toast.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.StorageLimitReachedDialogHandler;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.pmx_client.views.SnappingSeekBar;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;
import com.zaltafen.server.communication.tools.DebugLogger;

public class SettingsFragment extends BaseFragment implements OnCheckedChangeListener, OnItemSelectedListener,
OnLongClickListener, OnClickListener {

    // #################### Static final fields ####################
    public static final int DEBUG_CLICKS_INTERVAL_MILLIS = 2000;

    // #################### Constants ####################
    private final static String LOG_TAG = SettingsFragment.class.getSimpleName();

    // #################### Variables ####################
    private SnappingSeekBar mEditionsCountSeekBar;
    /**
     * Kept as a field so onStop can check whether it is still showing; null until the first time
     * the dialog is needed.
     */
    private CustomAlertDialog mStorageLimitReachedDialog;
    /**
     * Counts taps on the version label within the current time window; wasInTime resets it to
     * zero.
     */
    private int mClickCount;
    /**
     * Time of the first tap in the current window, in milliseconds. It is 0 before any tap.
     */
    private long mStartTime;

    // #################### LifeCycle methods ####################
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View view) {
        initWifiSwitch(view);
        initReaderBackgroundSwitch(view);
        initWidgetControlSwitch(view);
        initPaymentSpinner(view);
        initDiskMemoryViews(view);
        setVersionName(view);
        initBrandingAndi(view);
    }

    private void initWidgetControlSwitch(View view) {
        Switch widgetControlSwitch = (Switch) view.findViewById(R.id.hotzones_highlight_switch);
        widgetControlSwitch.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so restoring the stored value calls
        // onCheckedChanged and writes the same value back.
        widgetControlSwitch.setChecked(PreferencesHelper.isHotzonesHighlightedEnabled());
    }

    private void initWifiSwitch(View view) {
        Switch wifiOnlySwitch = (Switch) view.findViewById(R.id.wifi_download_switch);
        wifiOnlySwitch.setOnCheckedChangeListener(this);
        wifiOnlySwitch.setChecked(PreferencesHelper.isDownloadOnlyViaWifi());
    }

    private void initReaderBackgroundSwitch(View view) {
        Switch readerBackgroundSwitch = (Switch) view.findViewById(R.id.reader_background_color_switch);
        readerBackgroundSwitch.setOnCheckedChangeListener(this);
        // The switch is on only when the stored color is exactly white; onCheckedChanged maps off
        // to black.
        readerBackgroundSwitch.setChecked(PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
    }

    private void initPaymentSpinner(View view) {
        LinearLayout paymentSpinnerContainer = (LinearLayout) view.findViewById(R.id.payment_spinner_container);
        // The spinner row is shown only when in-app purchase is enabled and the "paypal_enabled"
        // branding flag is set; otherwise the whole container is hidden.
        boolean shouldShowPaymentSpinner = Branding.isInAppPurchaseEnabled() && Branding.getBoolean("paypal_enabled");
        if (shouldShowPaymentSpinner) {
            final Spinner paymentMethodSpinner = (Spinner) view.findViewById(R.id.payment_spinner);
            paymentMethodSpinner.setOnItemSelectedListener(this);
            // The stored payment method is used as a spinner position, so the order of spinner
            // entries defines the stored values.
            paymentMethodSpinner.setSelection(PreferencesHelper.getPaymentMethod());
        } else {
            paymentSpinnerContainer.setVisibility(View.GONE);
        }
    }

    // #################### Own methods ####################
    private void initDiskMemoryViews(View view) {
        initDiskMemoryUsageTitleAsync(view);
        initEditionsCountSeekBar(view);
        initShowStorageLimitDialogSwitch(view);
    }

    private void initDiskMemoryUsageTitleAsync(View view) {
        final TextView diskUsageText = (TextView) view.findViewById(R.id.settings_fragment_disk_memory_usage_text);
        final String diskUsageTitle = getString(R.string.disk_memory_usage_title);
        final CircularProgressView loading = (CircularProgressView) view
                .findViewById(R.id.settings_fragment_disk_memory_usage_progress_circle);
        // The progress circle stays visible until the asynchronous folder size arrives in the
        // callback below.
        loading.show();
        FileHelper.getEditionsFolderSizeAsync(new AutomatikInvokerTaskListener<Long>() {
            @Override
            public void onTaskFinished(Long result) {
                // The byte count is divided by 1024 twice in long arithmetic, so 5,767,168 bytes
                // shows as 5 MB and anything under 1,048,576 bytes shows as 0.
                diskUsageText.setText(diskUsageTitle + " " + result / 1024 / 1024 + " MB)");
                loading.dismiss();
            }
        });
    }

    // -------------------- Own methods --------------------
    private void initEditionsCountSeekBar(View view) {
        mEditionsCountSeekBar = (SnappingSeekBar) view.findViewById(R.id.settings_fragment_editions_count_seek_bar);
        mEditionsCountSeekBar.setItems(getItemStrings());
        // The stored index selects among the four item strings from getItemStrings, so it ranges
        // from 0 to 3.
        mEditionsCountSeekBar.setProgressToIndex(PreferencesHelper.getEditionsCountSeekbarIndex());
        mEditionsCountSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {
            @Override
            public void onItemSelected(int itemIndex, String itemString) {
                // The choice is not saved here directly: it is saved only when no editions would
                // need deleting, and otherwise the dialog handler deals with it.
                handleShowStorageLimitReachedDialog(itemIndex);
            }
        });
    }

    private String[] getItemStrings() {
        return new String[] { "1", "5", "10", getString(R.string.editions_count_seek_bar_value_4) };
    }

    private void handleShowStorageLimitReachedDialog(int itemIndex) {
        // For example, with 8 editions on disk and an index that keeps 5, the result is 3 and the
        // dialog asks to delete 3; with 4 on disk the result is -1 and the index is saved at once.
        int amountOfEditionsToDelete = FileHelper.getAmountOfEditionsOnDisk()
                - PreferencesHelper.getAmountOfEditionsToKeep(itemIndex);
        if (amountOfEditionsToDelete > 0) {
            showStorageLimitReachedDialog(amountOfEditionsToDelete);
        } else {
            PreferencesHelper.setEditionsCountSeekbarIndex(itemIndex);
        }
    }

    private void showStorageLimitReachedDialog(int amountOfEditionsToDelete) {
        // One handler serves both buttons and dismissal, and it gets the seek bar so it can act on
        // the selection after the user answers.
        StorageLimitReachedDialogHandler dialogListener = new StorageLimitReachedDialogHandler(mEditionsCountSeekBar);

        mStorageLimitReachedDialog = new CustomAlertDialog(mContext);
        mStorageLimitReachedDialog.setTitle(R.string.alert_dialog_should_delete_edition_title);
        // The count is passed as a format argument into the dialog's description string.
        mStorageLimitReachedDialog.setMessage(getString(R.string.disk_memory_deletion_dialog_description,
                amountOfEditionsToDelete));
        mStorageLimitReachedDialog.setNegativeButton(R.string.cancel, dialogListener);
        mStorageLimitReachedDialog.setPositiveButton(R.string.ok, dialogListener);
        mStorageLimitReachedDialog.setOnDismissListener(dialogListener);
        mStorageLimitReachedDialog.show();
    }

    private void initShowStorageLimitDialogSwitch(View view) {
        Switch showStorageLimitDialogSwitch =
                (Switch) view.findViewById(R.id.settings_fragment_show_storage_limit_reached_dialog_switch);
        showStorageLimitDialogSwitch.setOnCheckedChangeListener(this);
        showStorageLimitDialogSwitch.setChecked(PreferencesHelper.shouldShowStorageLimitReachedDialog());
    }

    private void setVersionName(View view) {
        try {
            TextView version = (TextView) view.findViewById(R.id.setting_version_name);
            // Reads this app's own package info; flags 0 means only the basic fields such as
            // versionName are needed.
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version.setText(getResources().getString(R.string.version, pinfo.versionName));
            // The label gets both listeners: taps feed the debug-logging counter in onClick, and a
            // long press shows client information.
            version.setOnLongClickListener(this);
            version.setOnClickListener(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initBrandingAndi(View view) {
        ImageView andi = (ImageView) view.findViewById(R.id.andi);
        if (Branding.isDebug()) {
            // The cast requires the layout's image drawable to be an AnimationDrawable; in
            // non-debug builds the view is hidden and its drawable is never cast.
            AnimationDrawable animAndi = (AnimationDrawable) andi.getDrawable();
            animAndi.start();
        } else {
            andi.setVisibility(View.GONE);
        }
    }

    // #################### Listeners ####################
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // All switches share this listener, so the view id chooses which preference gets the new
        // state.
        if (compoundButton.getId() == R.id.wifi_download_switch) {
            PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
        } else if (compoundButton.getId() == R.id.hotzones_highlight_switch) {
            PreferencesHelper.setHotzonesHighlightingEnabled(isChecked);
        } else if (compoundButton.getId() == R.id.reader_background_color_switch) {
            PreferencesHelper.setReaderBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
        } else if (compoundButton.getId() == R.id.settings_fragment_show_storage_limit_reached_dialog_switch) {
            PreferencesHelper.setShowStorageLimitReachedDialog(isChecked);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is stored as the payment method index, marked as chosen, and in-app
        // billing is then set up again.
        PreferencesHelper.setPaymentMethod(position);
        PreferencesHelper.setPaymentMethodChosen(true);
        InAppBillingHelper.initInAppBillingHelper();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onLongClick(View v) {
        // Shows the public user id, package name and version code.
        toastLong(getClientInformationText());

        // Returning false leaves the long press unconsumed.
        return false;
    }

    // #################### Own methods ####################
    private String getClientInformationText() {
        StringBuilder text = new StringBuilder();
        text.append("Public Id: ").append(PreferencesHelper.getPublicUserId()).append("\nPackage Name: ")
                .append(mContext.getPackageName()).append("\nVersion Code: ").append(getVersionCode());
        return text.toString();
    }

    private String getVersionCode() {
        String versionCode;
        PackageInfo pinfo;
        try {
            pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
            // Falls back to "n.a." so the information toast still shows if the package lookup
            // fails.
            versionCode = "n.a.";
        }
        return versionCode;
    }

    @Override
    public void onClick(View v) {
        // The first tap starts the time window; the fourth tap inside that window turns on debug
        // logging. A tap after the window has passed resets the count to zero, so that tap is not
        // counted.
        mClickCount++;

        if (mClickCount == 4 && wasInTime()) {
            DebugLogger.setIsInDebugMode(true);
            Toaster.toastShort("DebugLogging enabled");
        } else if (mClickCount == 1) {
            mStartTime = System.currentTimeMillis();
        }
        // The result is ignored here; the call is made so a tap that arrives after the window
        // resets the counter. Taps at 0, 500, 900 and 1500 ms reach count 4 at 1500 ms, under
        // 2000, which enables logging; a fourth tap at 2100 ms resets the count instead.
        wasInTime();
    }

    private boolean wasInTime() {
        // Compares elapsed time since the first tap with the two-second window and clears the
        // counter whenever the window has passed.
        boolean wasInTime = (System.currentTimeMillis() - mStartTime) < DEBUG_CLICKS_INTERVAL_MILLIS ? true : false;
        if (wasInTime == false) {
            mClickCount = 0;
        }
        return wasInTime;
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the confirmation dialog is open, the seek bar's pending position is not saved; the
        // stored index stays as it was before the dialog.
        if (mEditionsCountSeekBar != null && !isStorageLimitReachedDialogShowing()) {
            PreferencesHelper.setEditionsCountSeekbarIndex(mEditionsCountSeekBar.getSelectedItemIndex());
        }
    }

    private boolean isStorageLimitReachedDialogShowing() {
        // False when the dialog has never been created.
        return mStorageLimitReachedDialog == null ? false : mStorageLimitReachedDialog.isShowing();
    }

    // #################### Getter & Setter ####################
    public boolean isEditionsCountSeekBarTouched() {
        // Needs onCreateView to have run, since the seek bar is only assigned there.
        return mEditionsCountSeekBar.isTouched();
    }

    public void resetEditionsCountSeekBar() {
        // Animates the seek bar back to the stored index, undoing an unsaved selection.
        mEditionsCountSeekBar.setProgressToIndexAnimated(PreferencesHelper.getEditionsCountSeekbarIndex());
    }

}
