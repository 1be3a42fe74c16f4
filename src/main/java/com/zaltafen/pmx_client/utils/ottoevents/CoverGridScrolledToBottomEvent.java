package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the covers grid was scrolled down, away from its top.
 */
public class CoverGridScrolledToBottomEvent {
}
