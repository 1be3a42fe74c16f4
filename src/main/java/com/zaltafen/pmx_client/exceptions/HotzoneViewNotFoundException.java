/*
 * Checked exception for a widget id that has no hotzone view.
 */
package com.zaltafen.pmx_client.exceptions;

public class HotzoneViewNotFoundException extends Exception {

    public HotzoneViewNotFoundException(long widgetId) {
        super("No hotzone view for widget " + widgetId);
    }
}
