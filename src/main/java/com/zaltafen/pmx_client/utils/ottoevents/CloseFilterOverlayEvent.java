package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the filter overlay to close itself with its animation.
 */
public class CloseFilterOverlayEvent {
}
