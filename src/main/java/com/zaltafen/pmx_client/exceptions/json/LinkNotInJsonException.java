package com.zaltafen.pmx_client.exceptions.json;

/**
 * A missing entry of "_links"; a kind of missing JSON data.
 */
public class LinkNotInJsonException extends DataNotInJsonException {

    /**
     * Example: key "self" gives the message No "_links/self" in the JSON.
     */
    public LinkNotInJsonException(String key) {
        super("_links/" + key);
    }
}
