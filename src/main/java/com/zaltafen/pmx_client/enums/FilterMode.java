/*
 * Seven named filter modes; the enum holds no data or behaviour.
 */
package com.zaltafen.pmx_client.enums;

public enum FilterMode {

    ALL,
    DOWNLOADED,
    PURCHASED,
    BOOKMARKS,
    CATEGORIES,
    SEARCH_RESULTS,
    FILTERED
}
