package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.models.AbstractDataObject;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Makes the stored objects of one kind match a list from JSON: stored objects that the list no
 * longer holds are deleted, then every object of the list is created or updated.
 */
public abstract class BasePersistDataCallable<T extends AbstractDataObject> implements Callable<List<T>> {

	protected List<T> mDataObjectsFromJson;

	public BasePersistDataCallable(List<T> dataObjectsFromJson) {
		mDataObjectsFromJson = dataObjectsFromJson;
	}

	/**
	 * One list at a time: the covers and the promotions updates run in parallel and both store
	 * covers, so a create of one could otherwise fail on the other's insert of the same cover.
	 */
	@Override
	public List<T> call() throws Exception {
		// The lock is the class, shared by every subclass, so lists of all kinds are written one
		// at a time.
		synchronized (BasePersistDataCallable.class) {
			// Deletion comes first; an empty JSON list deletes every stored object of this kind.
			findOldDataObjectsAndDelete();
			for (T dataObjectFromJson : mDataObjectsFromJson) {
				createOrUpdateData(dataObjectFromJson);
			}
			// The JSON list is returned as given, not read back from the database.
			return mDataObjectsFromJson;
		}
	}

	protected abstract RuntimeExceptionDao<T, Integer> getDataObjectDao();

	protected void createOrUpdateData(T dataObjectFromJson) {
		getDataObjectDao().createOrUpdate(dataObjectFromJson);
	}

	protected void deleteDataObject(T dataObjectFromDb) {
		getDataObjectDao().delete(dataObjectFromDb);
	}

	protected void findOldDataObjectsAndDelete() {
		findOldDataObjectsAndDelete(getDataObjectDao().queryForAll());
	}

	/**
	 * Each stored object is compared with every JSON object: n × m checks.
	 */
	protected void findOldDataObjectsAndDelete(List<T> oldDataObjects) {
		for (T dataObjectFromDb : oldDataObjects) {
			if (!isInJson(dataObjectFromDb)) {
				deleteDataObject(dataObjectFromDb);
			}
		}
	}

	private boolean isInJson(T dataObjectFromDb) {
		for (T dataObjectFromJson : mDataObjectsFromJson) {
			if (shouldKeepObjectFromDb(dataObjectFromDb, dataObjectFromJson)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A stored object is kept when the JSON holds an object with its id.
	 */
	protected boolean shouldKeepObjectFromDb(T dataObjectFromDb, T dataObjectFromJson) {
		return dataObjectFromDb.getId() == dataObjectFromJson.getId();
	}
}
