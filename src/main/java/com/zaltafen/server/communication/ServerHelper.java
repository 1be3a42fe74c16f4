/*
 * Starts all server calls for the client from static methods, and keeps the shared user agent,
 * auth token, preview flag and the last two edition request tasks. Each send method gets its URL
 * from ServerUrlHolder or from the caller, passes it to printUrlIfDebug, wraps a GetRequest,
 * PostRequest or GetRequestWithoutDefaultHeaders in a RequestTask with the caller's listener, and
 * runs it through Utils.executeBackgroundTask. POST bodies go in as the single element of the
 * parameter array, and GET calls pass an empty array. instantiate must run first so that ETagCache
 * is set up and getUserAgent returns a value rather than null.
 */
package com.zaltafen.server.communication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.requests.GetRequest;
import com.zaltafen.server.communication.requests.GetRequestWithoutDefaultHeaders;
import com.zaltafen.server.communication.requests.PostRequest;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.RequestTask;
import com.zaltafen.server.communication.tools.Utils;

import java.io.Reader;
import java.util.Locale;

public class ServerHelper {

    private static final String LOG_TAG = ServerHelper.class.getSimpleName();

    /**
     * These two values become the environment field of the user agent; one of them is chosen by
     * which generator method runs.
     */
    private static final String USER_AGENT_ENVIRONMENT_ANDROID = "Android";
    private static final String USER_AGENT_ENVIRONMENT_AMAZON = "Android-Amazon";


    //user token for authorized server requests
    private static String mAuthToken;

    //String, that contains information about app, environment and users device
    private static String mUserAgent;

    //last started edition requests, used to check whether they are still running
    private static RequestTask<String, Reader> mEditionJsonRequestTask;
    /**
     * Only the most recently started task of each kind is kept, so the running checks see just the
     * latest request.
     */
    private static RequestTask<String, Reader> mEditionUrlRequestTask;

    /**
     * This flag is only stored and returned here.
     */
    private static boolean mIsPreviewApp = false;

    /* =============================================================== *
    *                         INSTANTIATION
    * =============================================================== */
    public static void instantiate(Context applicationContext) {
        // ETagCache is set up here; the search methods later remove entries from it.
        ETagCache.instantiate(applicationContext);

        // This always sets the standard environment, so a later call to instantiate undoes
        // setAmazonSpecificUserAgent.
        mUserAgent = generateUserAgent(applicationContext, USER_AGENT_ENVIRONMENT_ANDROID);
    }

    /* =============================================================== *
    *                            USER AGENT
    * =============================================================== */
    /**
     * Generates user agent that contains information about app, environment and users device
     *
     * @param applicationContext - current app context
     */
    private static String generateUserAgent(Context applicationContext, String userAgentEnvironment) {
        // The result has the form "package versionName-versionCode (model, environment release,
        // locale)", for example "pkg 1.0-5 (Model, Android X, en_US)".
        StringBuilder userAgent = new StringBuilder();

        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            userAgent.append(pInfo.packageName).append(" ")
                    .append(pInfo.versionName)
                    .append("-").append(pInfo.versionCode)
                    .append(" (").append(android.os.Build.MODEL)
                    .append(", ").append(userAgentEnvironment)
                    .append(" ").append(android.os.Build.VERSION.RELEASE)
                    .append(", ").append(Locale.getDefault())
                    .append(")");

        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws before anything is appended, so on this path the method
            // returns an empty string.
            e.printStackTrace();
        }

        return userAgent.toString();
    }

    /**
     * Regenerates the user agent with the Amazon environment.
     *
     * @param applicationContext - current app context
     */
    public static void setAmazonSpecificUserAgent(Context applicationContext) {
        // This must run after instantiate, because instantiate overwrites mUserAgent with the
        // Android value.
        mUserAgent = generateUserAgent(applicationContext, USER_AGENT_ENVIRONMENT_AMAZON);
    }

    /* =============================================================== *
    *                              AUTH_TOKEN
    * =============================================================== */
    public static String getAuthToken() {
        // This stays null until setAuthToken is called; the ping only goes out when it is
        // non-empty.
        return mAuthToken;
    }

    public static void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /* =============================================================== *
    *                             USER AGENT
    * =============================================================== */
    public static String getUserAgent() {
        return mUserAgent;
    }


    /* =============================================================== *
    *                         ACCOUNT RELATED
    * =============================================================== */
    public static void sendCreateAccountRequest(String deviceInformationJson, RequestListener<Reader> listener) {
        // Create and update post to the same account URL and differ only in the JSON body.
        String createAccountUrl = tryGetAccountUrl();

        printUrlIfDebug("::sendCreateAccountRequest:: " + createAccountUrl);

        RequestTask<String, Reader> deviceRequest = new RequestTask<>(new PostRequest(createAccountUrl), listener);
        Utils.executeBackgroundTask(deviceRequest, new String[]{deviceInformationJson});
    }

    public static void sendUpdateAccountRequest(String deviceInformationJson, RequestListener<Reader> listener) {
        String updateAccountUrl = tryGetAccountUrl();

        printUrlIfDebug("::sendUpdateAccountRequest:: " + updateAccountUrl);

        RequestTask<String, Reader> deviceRequest = new RequestTask<>(new PostRequest(updateAccountUrl), listener);
        Utils.executeBackgroundTask(deviceRequest, new String[]{deviceInformationJson});
    }

    public static void sendProfileRequest(RequestListener<Reader> listener) {
        String profileUrl = tryGetBaseServerUrl();

        printUrlIfDebug("::sendProfileRequest:: " + profileUrl);

        // The profile is fetched with a GET on the base server URL itself, with no request body.
        RequestTask<String, Reader> profileRequest = new RequestTask<>(new GetRequest(profileUrl), listener);
        Utils.executeBackgroundTask(profileRequest, new String[0]);
    }

    /**
     * A missing base URL does not reach callers: the exception is logged and an empty URL is
     * returned, and the request is still started with it.
     */
    private static String tryGetBaseServerUrl() {
        String baseServerUrl;

        try {
            baseServerUrl = ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);

            baseServerUrl = "";
        }
        return baseServerUrl;
    }

    /**
     * This works like tryGetBaseServerUrl: on BaseServerUrlException it logs and returns an empty
     * string, so sendCreateAccountRequest and sendUpdateAccountRequest still go ahead.
     */
    private static String tryGetAccountUrl() {
        String accountUrl;

        try {
            accountUrl = ServerUrlHolder.getAccountUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);

            accountUrl = "";
        }
        return accountUrl;
    }

    /* =============================================================== *
    *                               REGISTER / LOGIN
    * =============================================================== */
    public static void sendRegisterUserRequest(String userInfoJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        // From here on, the URL getters may throw ApiNotInitializedException to the caller before
        // any task is created or started.
        String registrationUrl = ServerUrlHolder.getRegistrationUrl();

        printUrlIfDebug("::sendRegisterUserRequest:: " + registrationUrl);

        RequestTask<String, Reader> registerRequest = new RequestTask<>(new PostRequest(registrationUrl), listener);
        Utils.executeBackgroundTask(registerRequest, new String[]{userInfoJson});
    }

    public static void sendLoginUserRequest(String loginInfoJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String loginUrl = ServerUrlHolder.getLoginUrl();

        printUrlIfDebug("::sendLoginUserRequest:: " + loginUrl);

        RequestTask<String, Reader> loginRequest = new RequestTask<>(new PostRequest(loginUrl), listener);
        Utils.executeBackgroundTask(loginRequest, new String[]{loginInfoJson});
    }

    public static void sendLogoutUserRequest(String logoutInfoJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String logoutUrl = ServerUrlHolder.getLogoutUrl();

        printUrlIfDebug("::sendLogoutUserRequest:: " + logoutUrl);

        RequestTask<String, Reader> logoutRequest = new RequestTask<>(new PostRequest(logoutUrl), listener);
        Utils.executeBackgroundTask(logoutRequest, new String[]{logoutInfoJson});
    }

    /* =============================================================== *
    *                                 RESTORE
    * =============================================================== */
    public static void sendGoogleRestoreRequest(String restoreJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        // The two restore calls differ only in the URL taken from ServerUrlHolder.
        String googleRestoreUrl = ServerUrlHolder.getGoogleRestoreUrl();

        printUrlIfDebug("::sendGoogleRestoreRequest:: " + googleRestoreUrl);

        RequestTask<String, Reader> restoreRequest = new RequestTask<>(new PostRequest(googleRestoreUrl), listener);
        Utils.executeBackgroundTask(restoreRequest, new String[]{restoreJson});
    }

    public static void sendAmazonRestoreRequest(String restoreJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String amazonRestoreUrl = ServerUrlHolder.getAmazonRestoreUrl();

        printUrlIfDebug("::sendAmazonRestoreRequest:: " + amazonRestoreUrl);

        RequestTask<String, Reader> restoreRequest = new RequestTask<>(new PostRequest(amazonRestoreUrl), listener);
        Utils.executeBackgroundTask(restoreRequest, new String[]{restoreJson});
    }

    /* =============================================================== *
    *                            GCM / PUSH NOTIFICATIONS
    * =============================================================== */
    public static void sendGCMRegistrationIdRequest(String registrationJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String gcmRegistrationIdUrl = ServerUrlHolder.getGCMRegisterIdUrl();
        printUrlIfDebug("::sendGCMRegistrationIdRequest:: " + gcmRegistrationIdUrl);

        RequestTask<String, Reader> registerRequest = new RequestTask<>(new PostRequest(gcmRegistrationIdUrl), listener);
        Utils.executeBackgroundTask(registerRequest, new String[]{registrationJson});
    }

    /* =============================================================== *
    *                               PURCHASES
    * =============================================================== */
    public static void sendGoogleCoverReceiptToServer(String receiptJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        // The four purchase methods share one pattern: a store-specific URL, and the receipt or
        // response JSON sent as the POST body.
        String googlePurchaseUrl = ServerUrlHolder.getGooglePurchaseUrl();

        printUrlIfDebug("::sendGoogleCoverReceiptToServer:: " + googlePurchaseUrl);

        RequestTask<String, Reader> cartRequest = new RequestTask<>(new PostRequest(googlePurchaseUrl), listener);
        Utils.executeBackgroundTask(cartRequest, new String[]{receiptJson});
    }

    public static void sendGoogleSubscriptionReceiptToServer(String receiptJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String googleSubscriptionsUrl = ServerUrlHolder.getGoogleSubscriptionsUrl();

        printUrlIfDebug("::sendGoogleSubscriptionReceiptToServer:: " + googleSubscriptionsUrl);

        RequestTask<String, Reader> subscriptionRequest = new RequestTask<>(new PostRequest(googleSubscriptionsUrl), listener);
        Utils.executeBackgroundTask(subscriptionRequest, new String[]{receiptJson});
    }

    public static void sendAmazonCoverPurchaseResponseToServer(String purchaseResponseJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String amazonPurchaseUrl = ServerUrlHolder.getAmazonPurchaseUrl();

        printUrlIfDebug("::sendAmazonCoverPurchaseResponseToServer:: " + amazonPurchaseUrl);

        RequestTask<String, Reader> purchaseRequest = new RequestTask<>(new PostRequest(amazonPurchaseUrl), listener);
        Utils.executeBackgroundTask(purchaseRequest, new String[]{purchaseResponseJson});
    }

    public static void sendAmazonSubscriptionPurchaseResponseToServer(String subscriptionJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String amazonSubscriptionsUrl = ServerUrlHolder.getAmazonSubscriptionsUrl();

        printUrlIfDebug("::sendAmazonSubscriptionPurchaseResponseToServer:: " + amazonSubscriptionsUrl);

        RequestTask<String, Reader> subscriptionRequest = new RequestTask<>(new PostRequest(amazonSubscriptionsUrl), listener);
        Utils.executeBackgroundTask(subscriptionRequest, new String[]{subscriptionJson});
    }

    /* =============================================================== *
    *                                DOWNLOAD
    * =============================================================== */
    public static void sendEditionRequestUrlRequest(String editionRequestUrl, RequestListener<Reader> listener) {
        printUrlIfDebug("::sendEditionRequestUrlRequest:: " + editionRequestUrl);

        // Each call replaces the stored task, so isEditionUrlRequestRunning only checks the most
        // recent edition URL request.
        mEditionUrlRequestTask = new RequestTask<>(new GetRequest(editionRequestUrl), listener);
        Utils.executeBackgroundTask(mEditionUrlRequestTask, new String[0]);
    }

    public static boolean isEditionUrlRequestRunning(String editionRequestUrl) {
        return isRequestRunning(mEditionUrlRequestTask, editionRequestUrl);
    }

    private static boolean isRequestRunning(RequestTask<String, Reader> runningTask, String requestUrl) {
        // All three checks must pass; because of short-circuiting, requestUrl is only compared,
        // and a null requestUrl only fails, when a task exists and is still running.
        return runningTask != null &&
                runningTask.isRunning() &&
                requestUrl.equals(runningTask.getRequestUrl());
    }

    public static void sendEditionJsonRequest(String editionJsonUrl, RequestListener<Reader> listener) {
        printUrlIfDebug("::sendEditionJsonRequest:: " + editionJsonUrl);

        //sent without the default headers
        mEditionJsonRequestTask = new RequestTask<>(new GetRequestWithoutDefaultHeaders(editionJsonUrl), listener);
        Utils.executeBackgroundTask(mEditionJsonRequestTask, new String[0]);
    }

    public static boolean isEditionJsonRequestRunning(String editionJsonUrl) {
        return isRequestRunning(mEditionJsonRequestTask, editionJsonUrl);
    }

    //usual GET request
    public static void sendSimpleGetRequest(String url, RequestListener<Reader> listener) {
        printUrlIfDebug("::sendSimpleGetRequest:: " + url);

        // Unlike the edition methods, these general requests are not stored, so nothing can check
        // whether they are still running.
        RequestTask<String, Reader> downloadRequest = new RequestTask<>(new GetRequest(url), listener);
        Utils.executeBackgroundTask(downloadRequest, new String[0]);
    }

    //usual POST request
    public static void sendSimplePostRequest(String url, RequestListener<Reader> listener) {
        printUrlIfDebug("::sendSimplePostRequest:: " + url);

        // The POST is sent with no body, since the parameter array is empty.
        RequestTask<String, Reader> downloadRequest = new RequestTask<>(new PostRequest(url), listener);
        Utils.executeBackgroundTask(downloadRequest, new String[0]);
    }

    /* =============================================================== *
    *                               SEARCH
    * =============================================================== */
    public static void sendVoucherRequest(String voucherJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String voucherUrl = ServerUrlHolder.getVoucherUrl();

        printUrlIfDebug("::sendVoucherRequest:: " + voucherUrl);

        RequestTask<String, Reader> voucherRequest = new RequestTask<>(new PostRequest(voucherUrl), listener);
        Utils.executeBackgroundTask(voucherRequest, new String[]{voucherJson});
    }

    public static void sendSearchRequest(String searchJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String searchUrl = ServerUrlHolder.getSearchUrl();

        printUrlIfDebug("::sendSearchRequest:: " + searchUrl);

        // Any ETag the cache holds for the search URL is removed before each search is sent.
        ETagCache.removeETag(searchUrl);

        RequestTask<String, Reader> searchRequest = new RequestTask<>(new PostRequest(searchUrl), listener);
        Utils.executeBackgroundTask(searchRequest, new String[]{searchJson});
    }

    public static void sendFilteredSearchRequest(String filteredSearchJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        // This posts to the same search URL as sendSearchRequest; only the JSON body differs.
        String searchUrl = ServerUrlHolder.getSearchUrl();

        printUrlIfDebug("::sendFilteredSearchRequest:: " + searchUrl);

        ETagCache.removeETag(searchUrl);

        RequestTask<String, Reader> searchRequest = new RequestTask<>(new PostRequest(searchUrl), listener);
        Utils.executeBackgroundTask(searchRequest, new String[]{filteredSearchJson});
    }

    /* =============================================================== *
    *                                PING
    * =============================================================== */
    public static void sendPingInformationToServerIfAuthTokenAvailable(String pingInformationJson)
            throws BaseServerUrlException {
        // When no auth token is set (null or ""), nothing is sent and no URL lookup happens.
        if (!TextUtils.isEmpty(mAuthToken)) {
            sendPingInformationToServer(pingInformationJson);
        }
    }

    private static void sendPingInformationToServer(String pingInformationJson) throws BaseServerUrlException {
        // Unlike most send methods, this one throws BaseServerUrlException directly to the caller.
        String pingUrl = ServerUrlHolder.getPingUrl();

        printUrlIfDebug("::sendPingInformationToServer:: " + pingUrl);

        // No listener is passed, so the caller never gets the ping result.
        RequestTask<String, Reader> pingRequest = new RequestTask<>(new PostRequest(pingUrl));
        Utils.executeBackgroundTask(pingRequest, new String[]{pingInformationJson});
    }

    /* =============================================================== *
    *                                PROMOTION
    * =============================================================== */
    public static void sendPromotionRequest(RequestListener<Reader> listener) throws ApiNotInitializedException {
        String promotionUrl = ServerUrlHolder.getPromotionUrl();

        printUrlIfDebug("::sendPromotionRequest:: " + promotionUrl);

        RequestTask<String, Reader> promotionRequest = new RequestTask<>(new GetRequest(promotionUrl), listener);
        Utils.executeBackgroundTask(promotionRequest, new String[0]);
    }

    /* =============================================================== *
    *                                 SMS
    * =============================================================== */
    public static void sendSMSPurchaseRequest(String requestJson, RequestListener<Reader> listener) throws ApiNotInitializedException {
        String smsUrl = ServerUrlHolder.getSMSPurchaseUrl();

        printUrlIfDebug("::sendSMSPurchaseRequest:: " + smsUrl);

        RequestTask<String, Reader> smsRequest = new RequestTask<>(new PostRequest(smsUrl), listener);
        Utils.executeBackgroundTask(smsRequest, new String[]{requestJson});
    }

    /* =============================================================== *
    *                                 COVER
    * =============================================================== */
    public static void sendCoverRequest(long editionId, RequestListener<Reader> listener) throws ApiNotInitializedException {
        // The cover URL is built from the edition id by ServerUrlHolder.
        String coverUrl = ServerUrlHolder.getCoverUrl(editionId);

        printUrlIfDebug("::sendCoverRequest:: " + coverUrl);

        RequestTask<String, Reader> coverRequest = new RequestTask<>(new GetRequest(coverUrl), listener);
        Utils.executeBackgroundTask(coverRequest, new String[0]);
    }

    /* =============================================================== *
    *                               DEBUG
    * =============================================================== */
    public static void printUrlIfDebug(String url) {
        // Whether anything is printed depends on DebugLogger; every send method routes its URL
        // through here.
        DebugLogger.d(url);
    }

    public static void setIsPreviewApp(boolean isPreviewApp) {
        mIsPreviewApp = isPreviewApp;
    }

    public static boolean isPreviewApp() {
        return mIsPreviewApp;
    }
}
