package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * Persists the result of a filter: covers missing from the result are only marked as not filtered,
 * never deleted.
 */
public class PersistFilteredCoversCallable extends
		PersistCoversCallable {
	
	// Public constructors ::::::::::::::::::::::
	
	public PersistFilteredCoversCallable(List<Cover> coversFromJson, Category category) {
		super(coversFromJson, category);
	}
	
	// Protected methods :::::::::::::::::::::::::::
	
	@Override
	protected boolean isNewCover() {
		// Covers that come from a filter are never marked as new.
		return false;
	}
	
	@Override
	protected boolean shouldKeepObjectFromDb(Cover coverFromDb, Cover coverFromJson) {
		// if the image from db and from json are the same, then it must be kept;
		return coverFromDb.getId() == coverFromJson.getId();
	}
	
	@Override
	protected void deleteDataObject(Cover cover) {
		DatabaseHelper.updateCoverNotFiltered(cover);
		// The cover is not removed, only marked as not filtered
	}
	
}
