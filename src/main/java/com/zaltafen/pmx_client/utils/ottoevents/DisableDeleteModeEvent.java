package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when the kiosk left delete mode.
 */
public class DisableDeleteModeEvent {
}
