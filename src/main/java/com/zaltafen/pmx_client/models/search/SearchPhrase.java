package com.zaltafen.pmx_client.models.search;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the search request over all editions: {"query": "..."}.
 */
public class SearchPhrase {

    /**
     * The JSON key is "query", whatever the field is called.
     */
    @SerializedName("query")
    public String mPhrase;

    public SearchPhrase(String phrase) {
        mPhrase = phrase;
    }
}
