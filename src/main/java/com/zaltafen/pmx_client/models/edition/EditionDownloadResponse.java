package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the edition request: where the edition JSON can be loaded.
 */
public class EditionDownloadResponse {

    /**
     * Null when the answer carries no edition_json_url.
     */
    @SerializedName("edition_json_url")
    public String mEditionJsonUrl;
}
