package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

/**
 * Error body the server sends with a failed request, e.g. {"code": 401, "message": "..."}.
 */
public class ServerError {

    /**
     * Stays 0 when the body has no code.
     */
    @SerializedName("code")
    public int mCode;

    @SerializedName("message")
    public String mMessage;
}
