package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after a bookmark was deleted.
 */
public class BookmarkDeletedEvent {
}
