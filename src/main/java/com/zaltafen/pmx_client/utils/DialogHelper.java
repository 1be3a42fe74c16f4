/*
 * Builds alert dialogs through a chain of overloads, where the shorter ones fill in OK and cancel
 * labels and cancelable true, and all of them share createBuilder for the title and the positive
 * button. Each dialog is shown before it is returned, so callers get a live dialog they can
 * dismiss. One listener serves both buttons and tells them apart by its which argument,
 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.zaltafen.pmx_client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;

/**
 * Builds and shows the app's alert dialogs. Every button reports to the one click listener.
 */
public class DialogHelper {

    /**
     * OK / cancel dialog.
     */
    public static AlertDialog showAlertDialog(Context context, int titleResId, int messageResId,
                                              DialogInterface.OnClickListener listener) {
        // Passes OK and cancel as labels to the overload below.
        return showAlertDialog(context, titleResId, messageResId, R.string.ok, R.string.cancel, listener);
    }

    public static AlertDialog showAlertDialog(Context context, int titleResId, int messageResId,
                                              int positiveResId, int negativeResId,
                                              DialogInterface.OnClickListener listener) {
        // Cancelable by default, so back or a tap outside closes the dialog without calling the
        // button listener.
        return showAlertDialog(context, titleResId, messageResId, positiveResId, negativeResId, true, listener);
    }

    public static AlertDialog showAlertDialog(Context context, int titleResId, int messageResId,
                                              int positiveResId, int negativeResId, boolean cancelable,
                                              DialogInterface.OnClickListener listener) {
        // With cancelable false, the dialog stays open until a button is pressed.
        return createBuilder(context, titleResId, positiveResId, listener)
                .setMessage(messageResId)
                .setNegativeButton(negativeResId, listener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Dialog with a message and an OK button only.
     */
    public static AlertDialog showSingleAlertDialog(Context context, int titleResId, String message,
                                                    DialogInterface.OnClickListener listener) {
        // No negative button and no setCancelable call, so the builder's default applies and the
        // dialog can be dismissed without a click.
        return createBuilder(context, titleResId, R.string.ok, listener)
                .setMessage(message)
                .show();
    }

    /**
     * The check box stands below the buttons' question, e.g. "don't show again"; its changes go to
     * checkedChangeListener.
     */
    public static AlertDialog showDialogWithCheckBox(Context context, int titleResId, int messageResId,
                                                     int positiveResId, int negativeResId, int checkBoxTextResId,
                                                     DialogInterface.OnClickListener listener,
                                                     CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // The check box is built with the dialog's context and becomes its content view; its
        // changes reach checkedChangeListener at once, before any button is clicked, so the caller
        // keeps the state from there.
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(checkBoxTextResId);
        checkBox.setOnCheckedChangeListener(checkedChangeListener);

        return createBuilder(context, titleResId, positiveResId, listener)
                .setMessage(messageResId)
                .setNegativeButton(negativeResId, listener)
                .setView(checkBox)
                .show();
    }

    /**
     * Only the title and the positive button are common to every dialog; the callers add the
     * message, the negative button and any view.
     */
    private static AlertDialog.Builder createBuilder(Context context, int titleResId, int positiveResId,
                                                     DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setPositiveButton(positiveResId, listener);
    }
}
