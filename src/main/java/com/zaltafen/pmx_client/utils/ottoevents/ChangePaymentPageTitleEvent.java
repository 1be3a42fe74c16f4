package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Carries the string resource to show as the payment page title.
 */
public class ChangePaymentPageTitleEvent {

    /**
     * A string resource id, not the text itself. It is resolved by the subscriber.
     */
    public final int mPageTitleId;

    public ChangePaymentPageTitleEvent(int pageTitleId) {
        mPageTitleId = pageTitleId;
    }
}
