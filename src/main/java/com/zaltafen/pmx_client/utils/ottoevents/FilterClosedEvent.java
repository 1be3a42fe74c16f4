package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after the filter overlay was closed.
 */
public class FilterClosedEvent {
}
