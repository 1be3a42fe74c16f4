package com.zaltafen.pmx_client.listener;

/**
 * Callback for creating, migrating or updating the device account.
 */
public interface AccountCreationListener {

    /**
     * One callback covers creation, migration and update alike; failure carries no detail.
     */
    void onAccountCreatedOrUpdated();

    void onAccountCreationFailed();
}
