package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a search could not be finished.
 */
public class SearchFailedEvent {
}
