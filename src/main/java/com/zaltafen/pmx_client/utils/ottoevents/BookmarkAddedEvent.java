package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after a bookmark was added to the current edition.
 */
public class BookmarkAddedEvent {
}
