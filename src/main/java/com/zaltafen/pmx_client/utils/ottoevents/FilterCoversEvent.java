/*
 * Bus event that pairs a RequestFilter with the category kept by SendFilteredRequestEvent. Both
 * are final once built.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.RequestFilter;
import com.zaltafen.pmx_client.models.profile.Category;

public class FilterCoversEvent extends SendFilteredRequestEvent {

    public final RequestFilter mRequestFilter;

    public FilterCoversEvent(Category category, RequestFilter requestFilter) {
        super(category);
        mRequestFilter = requestFilter;
    }
}
