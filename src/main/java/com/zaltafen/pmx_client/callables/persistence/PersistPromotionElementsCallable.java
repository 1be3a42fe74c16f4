/*
 * Keeps the stored promotion elements in step with the server's list and links covers to them.
 * Each element is stored, then its source and destination covers are saved with a reference to it,
 * either as the stored row updated or as the JSON cover when none is stored. Before a stale
 * element is deleted, every cover pointing to it is unlinked, so no cover keeps a reference to a
 * deleted row.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

/**
 * Class to persist the promotion elements in the DB. The covers they show or open are stored as
 * promoted covers, so the covers sync keeps them.
 */
public class PersistPromotionElementsCallable extends BasePersistDataCallable<PromotionElement> {

	private static final String LOG_TAG = PersistPromotionElementsCallable.class.getSimpleName();

	public PersistPromotionElementsCallable(List<PromotionElement> promotionElementsFromJson) {
		super(promotionElementsFromJson);
	}

	@Override
	protected RuntimeExceptionDao<PromotionElement, Integer> getDataObjectDao() {
		return DatabaseAdapter.getInstance().getPromotionElementsDao();
	}

	@Override
	protected void createOrUpdateData(PromotionElement promotionElementFromJson) {
		// The element is stored first, so the covers saved next can reference a stored row.
		super.createOrUpdateData(promotionElementFromJson);
		tryPersistPromotedCovers(promotionElementFromJson);
	}

	/**
	 * A missing cover is logged and skipped; the element itself stays stored.
	 */
	private void tryPersistPromotedCovers(PromotionElement promotionElement) {
		try {
			persistPromotedCovers(promotionElement);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryPersistPromotedCovers ::", e);
		}
	}

	private void persistPromotedCovers(PromotionElement promotionElement) throws CoverNotFoundException {
		// Each side is optional, and an element can have both covers, one or neither.
		if (promotionElement.hasSourceCover()) {
			persistPromotedCover(promotionElement.getSourceCover(), promotionElement);
		}
		if (promotionElement.hasDestinationCover()) {
			persistPromotedCover(promotionElement.getDestinationCover(), promotionElement);
		}
	}

	/**
	 * A stored cover keeps its local fields and only gets the promotion element.
	 */
	private void persistPromotedCover(Cover coverFromJson, PromotionElement promotionElement) {
		Cover cover;
		try {
			// A stored cover is found by edition id and kept with its local fields, as the method
			// comment says.
			cover = DatabaseHelper.getCover(coverFromJson.mEditionId);
		} catch (CoverNotFoundException e) {
			cover = coverFromJson;
			// A new cover gets its URLs from its HAL links before it is saved for the first time.
			cover.initUrlsFromJsonHalLinks();
		}
		cover.setPromotionElement(promotionElement);
		DatabaseHelper.createOrUpdateCover(cover);
	}

	@Override
	protected void deleteDataObject(PromotionElement promotionElementFromDb) {
		// Covers are found by the promotion element's id column and unlinked one by one before the
		// element row is removed.
		for (Cover cover : DatabaseAdapter.getInstance().getCoversDao()
				.queryForEq(Cover.DB_COLUMN_PROMOTION_ELEMENT_ID, promotionElementFromDb.mId)) {
			cover.setPromotionElement((PromotionElement) null);
			DatabaseHelper.updateCover(cover);
		}
		super.deleteDataObject(promotionElementFromDb);
	}
}
