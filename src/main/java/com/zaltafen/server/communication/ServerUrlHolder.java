/*
 * Static store from which server URLs are assembled. Setters supply the base URL, delivery profile
 * id and token, and later the profile's link set. Each getter checks its own inputs and throws
 * instead of returning a partial URL. Profile URLs need all three branding values, link URLs need
 * the profile's links, and fixed paths and ping need only the base URL. The base URL must
 * therefore be set before any getter is called, and the links before any link-based getter.
 */
package com.zaltafen.server.communication;

import android.text.TextUtils;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

/**
 * Holds every server URL: profile and account URLs are built from the branding's base URL,
 * delivery profile id and token; the others are fixed paths under the base URL or come from
 * the profile's links ({@link ApiUrls}).
 */
public class ServerUrlHolder {

    /**
     * Being static, these values are shared by every caller until a setter replaces them.
     */
    private static String mBaseUrl;
    private static String mProfileId;
    private static String mProfileToken;
    /**
     * Holds the links delivered by the profile; it is null until setApiUrls is called.
     */
    private static ApiUrls mApiUrls;

    /* =============================================================== *
    *                             BRANDING
    * =============================================================== */
    /**
     * A missing trailing slash is added, so paths can be appended.
     */
    public static void setBaseUrl(String baseUrl) {
        // Null and empty pass through unchanged, so the URL getters keep throwing; a base ending
        // in "api" becomes "api/".
        mBaseUrl = TextUtils.isEmpty(baseUrl) || baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public static void setProfileToken(String profileToken) {
        mProfileToken = profileToken;
    }

    /* =============================================================== *
    *                         PROFILE / ACCOUNT
    * =============================================================== */
    public static String getBaseServerUrl() throws BaseServerUrlException {
        // An empty path gives base + "profiles/" + id + "?token=" + token.
        return getProfileUrl("");
    }

    public static String getAccountUrl() throws BaseServerUrlException {
        return getProfileUrl("/account");
    }

    private static String getProfileUrl(String path) throws BaseServerUrlException {
        if (TextUtils.isEmpty(mBaseUrl) || TextUtils.isEmpty(mProfileId) || TextUtils.isEmpty(mProfileToken)) {
            throw new BaseServerUrlException("Base URL, delivery profile id or token not set");
        }
        // For example, base "B/", id 7, token t and path "/account" give
        // "B/profiles/7/account?token=t"; the token always travels as a query parameter.
        return mBaseUrl + "profiles/" + mProfileId + path + "?token=" + mProfileToken;
    }

    /* =============================================================== *
    *                             API URLS
    * =============================================================== */
    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        // Null is rejected and nothing else writes mApiUrls, so once isApiUrlsSet is true it stays
        // true.
        if (apiUrls == null) {
            throw new ApiNotInitializedException("API URLs missing");
        }
        mApiUrls = apiUrls;
    }

    public static boolean isApiUrlsSet() {
        return mApiUrls != null;
    }

    public static String getVoucherUrl() throws ApiNotInitializedException {
        // While no links are set, null is passed on and getLinkUrl throws, naming the missing
        // link.
        return getLinkUrl(mApiUrls == null ? null : mApiUrls.mVouchersUrl, "vouchers");
    }

    public static String getSearchUrl() throws ApiNotInitializedException {
        return getLinkUrl(mApiUrls == null ? null : mApiUrls.mSearchUrl, "search");
    }

    public static String getPromotionUrl() throws ApiNotInitializedException {
        return getLinkUrl(mApiUrls == null ? null : mApiUrls.mPromotionUrl, "promotion");
    }

    public static String getGCMRegisterIdUrl() throws ApiNotInitializedException {
        return getLinkUrl(mApiUrls == null ? null : mApiUrls.mGCMRegisterIdUrl, "push_tokens");
    }

    /**
     * A single cover lives under the profile's covers link.
     */
    public static String getCoverUrl(long editionId) throws ApiNotInitializedException {
        // For example, edition 42 yields the covers link + "/42".
        return getLinkUrl(mApiUrls == null ? null : mApiUrls.mCoversUrl, "covers") + "/" + editionId;
    }

    private static String getLinkUrl(String url, String linkName) throws ApiNotInitializedException {
        // An empty link counts as missing, just like null.
        if (TextUtils.isEmpty(url)) {
            throw new ApiNotInitializedException("API not initialized: no " + linkName + " link from the profile yet");
        }
        return url;
    }

    /* =============================================================== *
    *                     FIXED PATHS UNDER BASE URL
    * =============================================================== */
    public static String getRegistrationUrl() throws ApiNotInitializedException {
        // Only the base URL is needed here, yet a missing one surfaces as
        // ApiNotInitializedException, unlike in getPingUrl.
        return getFixedUrl("users/register");
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        return getFixedUrl("users/login");
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        return getFixedUrl("users/logout");
    }

    public static String getGoogleRestoreUrl() throws ApiNotInitializedException {
        return getFixedUrl("restore/google");
    }

    public static String getAmazonRestoreUrl() throws ApiNotInitializedException {
        return getFixedUrl("restore/amazon");
    }

    public static String getGooglePurchaseUrl() throws ApiNotInitializedException {
        return getFixedUrl("receipts/google/purchase");
    }

    public static String getGoogleSubscriptionsUrl() throws ApiNotInitializedException {
        return getFixedUrl("receipts/google/subscription");
    }

    public static String getAmazonPurchaseUrl() throws ApiNotInitializedException {
        return getFixedUrl("receipts/amazon/purchase");
    }

    public static String getAmazonSubscriptionsUrl() throws ApiNotInitializedException {
        return getFixedUrl("receipts/amazon/subscription");
    }

    public static String getSMSPurchaseUrl() throws ApiNotInitializedException {
        return getFixedUrl("sms");
    }

    public static String getPingUrl() throws BaseServerUrlException {
        // Ping needs only the base URL, not the profile id or token.
        if (TextUtils.isEmpty(mBaseUrl)) {
            throw new BaseServerUrlException("Base URL not set");
        }
        return mBaseUrl + "ping";
    }

    private static String getFixedUrl(String path) throws ApiNotInitializedException {
        if (TextUtils.isEmpty(mBaseUrl)) {
            throw new ApiNotInitializedException("API not initialized: base URL not set");
        }
        // The paths have no leading slash and rely on the trailing slash added by setBaseUrl.
        return mBaseUrl + path;
    }
}
