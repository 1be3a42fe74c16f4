package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Asks the toolbar page list to scroll to the selected page.
 */
public class ScrollToPageEvent {
}
