package com.zaltafen.pmx_client.interfaces;

/**
 * A model parsed from JSON HAL whose URLs are taken from its "_links" after parsing.
 */
public interface JsonHalCompatible {

    /**
     * Call after Gson parsing; before that, the URL fields are not yet set.
     */
    void initUrlsFromJsonHalLinks();
}
