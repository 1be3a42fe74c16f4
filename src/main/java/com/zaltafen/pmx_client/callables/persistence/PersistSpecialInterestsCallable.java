/*
 * Keeps the stored special interests of the profile in step with the server's list. The base class
 * deletes interests whose ids the list lacks and creates or updates the rest; this class only
 * names the DAO.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.List;

/**
 * Class to persist the special interests of the profile in the DB.
 */
public class PersistSpecialInterestsCallable extends BasePersistDataCallable<SpecialInterest> {

	public PersistSpecialInterestsCallable(List<SpecialInterest> specialInterestsFromJson) {
		super(specialInterestsFromJson);
	}

	@Override
	protected RuntimeExceptionDao<SpecialInterest, Integer> getDataObjectDao() {
		// Taken from the shared DatabaseAdapter on each call.
		return DatabaseAdapter.getInstance().getSpecialInterestsDao();
	}
}
