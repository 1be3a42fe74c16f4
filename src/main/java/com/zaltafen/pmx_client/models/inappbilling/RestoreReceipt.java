/*
 * Wraps a list of receipts into the object Gson serializes as the body of the restore request; the
 * list is kept as passed in.
 */
package com.zaltafen.pmx_client.models.inappbilling;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of the Google restore request: {"receipts": [...]}.
 */
public class RestoreReceipt {

    @SerializedName("receipts")
    public ArrayList<GoogleReceipt> mReceipts;

    public RestoreReceipt(ArrayList<GoogleReceipt> receipts) {
        mReceipts = receipts;
    }
}
