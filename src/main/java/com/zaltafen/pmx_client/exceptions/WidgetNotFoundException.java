/*
 * Checked exception for a missing widget, with or without its id in the message.
 */
package com.zaltafen.pmx_client.exceptions;

public class WidgetNotFoundException extends Exception {

    public WidgetNotFoundException() {
        super("Widget not found");
    }

    public WidgetNotFoundException(long widgetId) {
        super("Widget not found: " + widgetId);
    }
}
