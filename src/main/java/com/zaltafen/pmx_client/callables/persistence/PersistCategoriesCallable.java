/*
 * Syncs categories read from JSON into the database through the base persistence callable. It
 * supplies the categories DAO and stores each category through DatabaseHelper. When a stored
 * category is deleted, its category–cover relations are removed first. The category whose id
 * equals CATEGORY_ID_ALL is never deleted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;

import java.sql.SQLException;
import java.util.List;

/**
 * Class to persist a list of categories in the DB.
 * 
 */
public class PersistCategoriesCallable extends BasePersistDataCallable<Category> {
	
	// Fields ::::::::::::::::::::::::::::::::::
	
	private static final String LOG_TAG = PersistCategoriesCallable.class.getSimpleName();
	
	// Public constructors ::::::::::::::::::::::
	
	public PersistCategoriesCallable(List<Category> dataObjectsFromJson) {
		super(dataObjectsFromJson);
	}
	
	// Protected methods :::::::::::::::::::::::::::
	
	@Override
	protected RuntimeExceptionDao<Category, Integer> getDataObjectDao() {
		// DAO for categories that the base persistence logic works with.
		return DatabaseAdapter.getInstance().getCategoriesDao();
	}
	
	@Override
	protected void createOrUpdateData(Category categoryFromJson) {
		// Stored through DatabaseHelper rather than through the base class's default create or
		// update.
		DatabaseHelper.createOrUpdateCategory(categoryFromJson);
	}
	
	@Override
	protected void deleteDataObject(Category categoryFromDb) {
		// The category with id 0 is never deleted
		if (categoryFromDb.mId != Category.CATEGORY_ID_ALL) {
			// A failure while removing the relations is only logged, and the category row is still
			// deleted afterwards.
			tryDeleteCategoryCoverRelation(categoryFromDb);
			super.deleteDataObject(categoryFromDb);
		}
	}
	
	// Private methods
	private void tryDeleteCategoryCoverRelation(Category categoryFromDb) {
		try {
			DatabaseHelper.deleteCategoryCoverRelation(categoryFromDb);
		} catch (SQLException e) {
			// The SQLException is logged and swallowed, not rethrown.
			Log.e(LOG_TAG, ":: tryDeleteCategoryCoverRelation ::", e);
		}
	}
	
}
