// Stand-in for Amazon's In-App Purchasing API v1 Offset (where a purchase updates request starts).
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String offset;

    private Offset(String offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return offset;
    }
}
