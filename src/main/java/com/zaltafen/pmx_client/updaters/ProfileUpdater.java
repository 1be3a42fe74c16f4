/*
 * Plugs the profile request, its persist task and the base server URL into the BaseUpdater flow.
 * The response goes to PersistProfileResponseTask, and a failed store drops the ETag kept under
 * the base URL.
 */
package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.persistence.BasePersistJsonResponseTask;
import com.zaltafen.pmx_client.task.persistence.PersistProfileResponseTask;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;

/**
 * Loads the {@link Profile} and stores its categories, lists and API URLs
 */
public class ProfileUpdater extends BaseUpdater<Profile> {

    public ProfileUpdater(UpdateListener<Profile> updateListener) {
        super(updateListener);
    }

    @Override
    protected void sendRequest() {
        ServerHelper.sendProfileRequest(this);
    }

    @Override
    protected BasePersistJsonResponseTask<Profile> getPersistResponseTask() {
        return new PersistProfileResponseTask(this);
    }

    @Override
    protected String getRequestUrl() throws BaseServerUrlException {
        // Throws when no base URL is set; tryRemoveETag in BaseUpdater catches and logs that, and
        // onDatabaseUpdateFailed still follows.
        return ServerUrlHolder.getBaseServerUrl();
    }
}
