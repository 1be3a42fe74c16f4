/*
 * Checked exception for a key missing from parsed JSON; the key appears quoted in the message.
 */
package com.zaltafen.pmx_client.exceptions.json;

public class DataNotInJsonException extends Exception {

    public DataNotInJsonException(String key) {
        super("No \"" + key + "\" in the JSON");
    }
}
