package com.zaltafen.server.communication.tools;

/**
 * URLs taken from the profile's HAL links; stored as JSON in the app's preferences.
 */
public class ApiUrls {
    /**
     * Plain public fields with no defaults; each stays null until set.
     */
    public String mProfileIconUrl;
    public String mVouchersUrl;
    public String mGCMRegisterIdUrl;
    public String mSearchUrl;
    public String mPromotionUrl;
    public String mCoversUrl;
}
