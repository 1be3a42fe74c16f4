package com.zaltafen.pmx_client.enums;

/**
 * The tabs of the reader toolbar list; the name is kept in the instance state.
 */
public enum ToolbarAdapterType {

    /**
     * The constant's name is what gets stored, so renaming a constant changes the stored value.
     */
    PAGE,
    SEARCH,
    BOOKMARK,
    IMAGE,
    SHARING
}
