package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.User;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerHelper;

import java.util.List;

/**
 * Class to persist the account sent by the server: its auth token, which is sent with every
 * request from now on, its public id and its subscriptions.
 */
public class PersistUserCallable extends BasePersistDataCallable<Subscription> {

	private User mUser;

	public PersistUserCallable(User user) {
		// The synced list is the user's subscriptions; the user object itself is not stored
		// through this DAO.
		super(user.mSubscriptions);
		mUser = user;
	}

	@Override
	public List<Subscription> call() throws Exception {
		// This runs before the lock and before the subscriptions are stored, so the token and id
		// stay set even when storing the subscriptions fails.
		PreferencesHelper.setAuthToken(mUser.mAuthToken);
		ServerHelper.setAuthToken(mUser.mAuthToken);
		PreferencesHelper.setPublicUserId(mUser.mPublicUserId);
		return super.call();
	}

	@Override
	protected RuntimeExceptionDao<Subscription, Integer> getDataObjectDao() {
		return DatabaseAdapter.getInstance().getSubscriptionsDao();
	}
}
