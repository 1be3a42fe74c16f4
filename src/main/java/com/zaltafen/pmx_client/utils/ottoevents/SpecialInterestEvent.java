package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader to open the link of a special interest, in the external or the internal browser.
 */
public class SpecialInterestEvent {

    public final String mUri;
    /**
     * True opens mUri in the external browser, false opens it in the internal one.
     */
    public final boolean mIsExternalLink;

    public SpecialInterestEvent(String uri, boolean isExternalLink) {
        mUri = uri;
        mIsExternalLink = isExternalLink;
    }
}
