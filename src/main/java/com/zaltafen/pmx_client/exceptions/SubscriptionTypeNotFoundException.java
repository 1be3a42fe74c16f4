/*
 * Checked exception for a subscription type id that could not be found, with the id in the
 * message.
 */
package com.zaltafen.pmx_client.exceptions;

public class SubscriptionTypeNotFoundException extends Exception {

    public SubscriptionTypeNotFoundException(long subscriptionTypeId) {
        super("Subscription type not found: " + subscriptionTypeId);
    }
}
