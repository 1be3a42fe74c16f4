package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted after a login or registration request succeeded.
 */
public class UserRequestSuccessEvent {
}
