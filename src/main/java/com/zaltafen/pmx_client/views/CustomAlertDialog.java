/*
 * Dialog with the window title bar removed whose content comes from its own layout. setTitle and
 * setMessage fill the layout's text views. Each button setter forces its button visible and wires
 * its click, so a button only shows up after its setter has been called.
 */
package com.zaltafen.pmx_client.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * Alert dialog in the app's own layout: title, message and a negative and a positive button. A
 * button click reaches its listener first, then the dialog is dismissed.
 */
public class CustomAlertDialog extends Dialog {

    private TextView mTitle;
    private TextView mMessage;

    public CustomAlertDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, because the platform throws once
        // content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog_layout);
        mTitle = (TextView) findViewById(R.id.custom_alert_dialog_title);
        mMessage = (TextView) findViewById(R.id.custom_alert_dialog_message);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        initButton(R.id.custom_alert_dialog_positive_button, textId, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        initButton(R.id.custom_alert_dialog_negative_button, textId, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    private void initButton(int buttonId, int textId, final DialogInterface.OnClickListener listener, final int which) {
        Button button = (Button) findViewById(buttonId);
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, as the
                // DialogInterface contract defines. A null listener makes the click throw before
                // dismiss is reached.
                listener.onClick(CustomAlertDialog.this, which);
                dismiss();
            }
        });
    }
}
