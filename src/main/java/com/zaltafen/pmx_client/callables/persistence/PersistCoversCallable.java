/*
 * Syncs covers read from JSON into the database. For each cover it first stores a category–cover
 * relation, using the given category or one looked up by the cover's own category id. It then
 * copies local-only fields from the stored copy, or, if there is none, decides whether the cover
 * is new, before the base create or update. Old covers of the category are deleted unless the base
 * rule keeps them, their edition file exists, or they are promoted. Deleting a cover also drops
 * its relations and bookmarks. After the whole run the category is marked as having initialized
 * covers.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Class to persist a list of covers and its cat-cov relationship in the DB.
 * 
 */
public class PersistCoversCallable extends BasePersistDataCallable<Cover> {
	
	/**
	 * Null when built with the one-list constructor; the per-cover category lookup then applies.
	 * findOldDataObjectsAndDelete reads mCategory.mId, so that path needs a category.
	 */
	protected Category mCategory;
	
	// Fields ::::::::::::::::::::::::::::::::::
	private static final String LOG_TAG = PersistCoversCallable.class.getSimpleName();
	
	// Public constructors ::::::::::::::::::::::
	
	public PersistCoversCallable(List<Cover> coversFromJson) {
		super(coversFromJson);
	}
	
	public PersistCoversCallable(List<Cover> coversFromJson, Category category) {
		super(coversFromJson);
		mCategory = category;
	}
	
	// Public methods :::::::::::::::::::::::::::
	
	@Override
	public List<Cover> call() throws Exception {
		// The flag is set only after the base run returns; if super.call throws, the category
		// stays uninitialized.
		List<Cover> covers = super.call();
		updateCategoryIfNeeded();
		return covers;
	}
	
	private void updateCategoryIfNeeded() {
		// The category must be updated if it is a category of covers and is not initialized yet
		if (mCategory != null && !mCategory.mAreCoversInitialized) {
			mCategory.mAreCoversInitialized = true;
			DatabaseHelper.updateCategory(mCategory);
		}
	}
	
	@Override
	protected RuntimeExceptionDao<Cover, Integer> getDataObjectDao() {
		return DatabaseAdapter.getInstance().getCoversDao();
	}
	
	@Override
	protected void createOrUpdateData(Cover coverFromJson) {
		// A missing category is only logged and the cover is still saved.
		tryPersistCategoryCoverRelation(coverFromJson);
		trySetNonJsonFields(coverFromJson);
		
		super.createOrUpdateData(coverFromJson);
	}
	
	private void tryPersistCategoryCoverRelation(Cover coverFromJson) {
		try {
			persistCategoryCoverRelation(coverFromJson);
		} catch (CategoryNotFoundException e) {
			Log.e(LOG_TAG, ":: tryPersistCategoryCoverRelation ::", e);
		}
	}
	
	private void persistCategoryCoverRelation(Cover coverFromJson) throws CategoryNotFoundException {
		CategoryCoverRelation categoryCoverRelation = new CategoryCoverRelation(getCategory(coverFromJson),
				coverFromJson);
		
		DatabaseHelper.createOrUpdateCategoryCoverRelation(categoryCoverRelation);
	}
	
	private Category getCategory(Cover coverFromJson) throws CategoryNotFoundException {
		// The JSON category id is used only when no category was given.
		return mCategory == null ? DatabaseHelper.getCategory(coverFromJson.mCategoryIdFromJson) : mCategory;
	}
	
	private void trySetNonJsonFields(Cover coverFromJson) {
		try {
			setNonJsonFields(coverFromJson);
		} catch (CoverNotFoundException e) {
			// CoverNotFoundException means the cover is not stored yet.
			handleCoverNotInDatabase(coverFromJson);
		}
	}
	
	protected void handleCoverNotInDatabase(Cover coverFromJson) {
		coverFromJson.mIsNew = isNewCover();
	}
	
	protected boolean isNewCover() {
		// Covers are only shown as new if their category was already initialised
		// (covers of a category listed for the first time are not new)
		return mCategory != null && mCategory.mAreCoversInitialized;
	}
	
	protected void setNonJsonFields(Cover coverFromJson) throws CoverNotFoundException {
		// The lookup uses the edition id. Purchase state, edition URL, promotion and last-opened
		// date come from the stored copy, and a stored cover is never new.
		Cover coverFromDb = DatabaseHelper.getCover(coverFromJson.mEditionId);
		coverFromJson.mIsPurchased = coverFromDb.mIsPurchased;
		coverFromJson.mEditionJsonUrl = coverFromDb.mEditionJsonUrl;
		coverFromJson.setPromotionElement(coverFromDb);
		coverFromJson.mIsNew = false;
		coverFromJson.mLastOpenedDate = coverFromDb.mLastOpenedDate;
	}
	
	@Override
	protected void findOldDataObjectsAndDelete() {
		// Only covers already linked to this category are checked for deletion.
		List<Cover> oldDataObjects = DatabaseHelper.getCoversOfCategory(mCategory.mId);
		findOldDataObjectsAndDelete(oldDataObjects);
	}
	
	@Override
	protected boolean shouldKeepObjectFromDb(Cover coverFromDb, Cover coverFromJson) {
		// A stored cover is kept if the base rule keeps it, or if its downloaded edition still
		// exists on disk.
		return super.shouldKeepObjectFromDb(coverFromDb, coverFromJson)
				|| FileHelper.isExisting(FileHelper.getPathToEdition(coverFromDb.mEditionId))
				// Promoted covers are kept as well
				|| coverFromDb.isPromoted();
	}
	
	@Override
	protected void deleteDataObject(Cover cover) {
		tryDeleteCategoryCoverRelation(cover);
		// Relations and bookmarks for the edition are removed before the cover row.
		DatabaseHelper.deleteBookmarks(cover.mEditionId);
		super.deleteDataObject(cover);
	}
	
	// Private methods
	private void tryDeleteCategoryCoverRelation(Cover cover) {
		try {
			DatabaseHelper.deleteCategoryCoverRelation(cover);
		} catch (SQLException e) {
			// The SQLException is logged and the cover is deleted anyway.
			Log.e(LOG_TAG, ":: tryDeleteCategoryCoverRelation ::", e);
		}
	}
	
}
