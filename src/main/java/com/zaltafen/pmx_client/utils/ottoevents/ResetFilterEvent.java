/*
 * Bus event with no data; only its type carries meaning.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ResetFilterEvent {

    public ResetFilterEvent() {
    }
}
