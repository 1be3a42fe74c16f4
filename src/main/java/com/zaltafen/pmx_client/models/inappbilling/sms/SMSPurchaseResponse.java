package com.zaltafen.pmx_client.models.inappbilling.sms;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to an SMS purchase request: the keyword to text and the number to text it to.
 */
public class SMSPurchaseResponse {

    /**
     * Both fields stay null when the server omits them.
     */
    @SerializedName("phone_number")
    public String mPhoneNumber;

    @SerializedName("keyword")
    public String mKeyword;
}
