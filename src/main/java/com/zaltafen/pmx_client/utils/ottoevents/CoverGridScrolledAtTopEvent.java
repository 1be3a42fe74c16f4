package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the covers grid was scrolled back to its top.
 */
public class CoverGridScrolledAtTopEvent {
}
