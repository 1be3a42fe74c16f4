/*
 * Checked exception for a widget id that has no widget icon.
 */
package com.zaltafen.pmx_client.exceptions;

public class WidgetIconNotFoundException extends Exception {

    public WidgetIconNotFoundException(long widgetId) {
        super("No widget icon for widget " + widgetId);
    }
}
