/*
 * Keeps the stored external links of the profile in step with the server's list. The base class
 * deletes links whose ids the list lacks and then creates or updates each one; this class only
 * supplies the DAO.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.ExternalLink;

import java.util.List;

/**
 * Class to persist the external links of the profile in the DB.
 */
public class PersistExternalLinksCallable extends BasePersistDataCallable<ExternalLink> {

	public PersistExternalLinksCallable(List<ExternalLink> externalLinksFromJson) {
		super(externalLinksFromJson);
	}

	@Override
	protected RuntimeExceptionDao<ExternalLink, Integer> getDataObjectDao() {
		// The DAO comes from the shared DatabaseAdapter singleton on each call.
		return DatabaseAdapter.getInstance().getExternalLinksDao();
	}
}
