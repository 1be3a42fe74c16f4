/*
 * Persists covers like PersistCoversCallable, with two differences: a cover missing from the
 * database is never marked as new, and the old-cover search is skipped, so no stored cover is
 * deleted and no category is needed for that step.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PersistNextCoversCallable extends PersistCoversCallable {
	
	public PersistNextCoversCallable(List<Cover> dataObjectsFromJson) {
		super(dataObjectsFromJson);
	}
	
	public PersistNextCoversCallable(List<Cover> coversFromJson, Category category) {
		super(coversFromJson, category);
	}
	
	@Override
	protected void handleCoverNotInDatabase(Cover coverFromJson) {
		coverFromJson.mIsNew = false;
	}
	
	@Override
	protected void findOldDataObjectsAndDelete() {
		// Do nothing
	}
	
}
