package com.zaltafen.pmx_client.models.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The account of this device as the server returns it after create, update, login, register and
 * logout.
 */
public class User {

    @SerializedName("auth_token")
    public String mAuthToken;

    @SerializedName("public_id")
    public String mPublicUserId;

    @SerializedName("email")
    public String mEmail;

    /**
     * A missing key leaves this false, Gson's default for a primitive boolean.
     */
    @SerializedName("anonymous")
    public boolean mIsAnonym;

    @SerializedName("subscriptions")
    public List<Subscription> mSubscriptions;

    /**
     * Gson fills only the fields, so this must run after parsing and before any subscription URL
     * is read. A missing list is skipped.
     */
    public void initSubscriptionUrlsFromJsonHalLinks() {
        if (mSubscriptions != null) {
            for (Subscription subscription : mSubscriptions) {
                subscription.initUrlsFromJsonHalLinks();
            }
        }
    }
}
