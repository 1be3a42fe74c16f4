package com.zaltafen.pmx_client.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intents for sharing text and for sharing by e-mail.
 */
public class IntentHelper {

    public static Intent getBaseSendTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * A mailto intent, so only mail apps answer it; recipients may be empty.
     */
    public static Intent getEmailShareIntent(String recipients, String subject, String text) {
        // The recipients are percent-encoded as a whole, so '?' or '&' in them cannot start mailto
        // header fields. Empty recipients give just "mailto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(recipients)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
