package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the network connectivity changed.
 */
public class NetworkChangedEvent {
}
