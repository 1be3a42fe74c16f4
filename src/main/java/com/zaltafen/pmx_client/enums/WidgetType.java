package com.zaltafen.pmx_client.enums;

/**
 * Widget types with the "type" string that the edition JSON and the widgets table hold.
 */
public enum WidgetType {

    TEXT("text"),
    IMAGE("image"),
    IMAGE_CLIPPING("image_clipping"),
    VIDEO("video"),
    AUDIO("audio"),
    CLASSIC("classic"),
    MAPS("maps"),
    GALLERY("gallery"),
    GAME("game"),
    PAGE("page"),
    URL_EXTERN("url_extern"),
    URL_INTERN("url_intern"),
    FACEBOOK("facebook"),
    TWITTER("twitter"),
    YOUTUBE("youtube"),
    EMAIL("email"),
    DEEP_LINK("deep_link"),
    /**
     * Its key is empty, so an empty type string also maps to NOT_AVAILABLE.
     */
    NOT_AVAILABLE("");

    public final String mKey;

    WidgetType(String key) {
        mKey = key;
    }

    /**
     * A null or unknown type string gives NOT_AVAILABLE.
     */
    public static WidgetType fromKey(String key) {
        // Linear scan over a fresh copy of values() on each call.
        for (WidgetType type : values()) {
            // mKey is never null, so a null key matches nothing and falls through.
            if (type.mKey.equals(key)) {
                return type;
            }
        }
        return NOT_AVAILABLE;
    }
}
