/*
 * Keeps the stored subscription types in step with the server's list. Stale types are deleted by
 * the base class. Each remaining type is then created or updated, and its category ids are written
 * right after it.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;

import java.util.List;

/**
 * Class to persist the subscription types of the profile and the ids of their categories in the DB.
 */
public class PersistSubscriptionTypesCallable extends BasePersistDataCallable<SubscriptionType> {

	public PersistSubscriptionTypesCallable(List<SubscriptionType> subscriptionTypesFromJson) {
		super(subscriptionTypesFromJson);
	}

	@Override
	protected RuntimeExceptionDao<SubscriptionType, Integer> getDataObjectDao() {
		return DatabaseAdapter.getInstance().getSubscriptionTypesDao();
	}

	@Override
	protected void createOrUpdateData(SubscriptionType subscriptionTypeFromJson) {
		super.createOrUpdateData(subscriptionTypeFromJson);
		// Runs after the type is stored, once per type, so the category ids are written against a
		// type that already exists in the database.
		DatabaseHelper.updateCategoryIdsOfSubscriptionType(subscriptionTypeFromJson);
	}
}
