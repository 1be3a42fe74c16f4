package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the reader toolbar to share the edition on Facebook.
 */
public class FacebookShareEvent {
}
